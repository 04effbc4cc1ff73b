// SKELETON: stand-in not written yet.
package it.hurts.sskirillss.relics.items.relics.base.data.cast.misc;

public class CastType {
}
