// SKELETON: stand-in not written yet.
package it.hurts.sskirillss.relics.items.relics.base.data.cast;

public class CastData {
}
