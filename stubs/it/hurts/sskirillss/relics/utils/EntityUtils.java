// SKELETON: stand-in not written yet.
package it.hurts.sskirillss.relics.utils;

public class EntityUtils {
}
