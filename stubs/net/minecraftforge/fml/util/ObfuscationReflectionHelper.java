// SKELETON: stand-in not written yet.
package net.minecraftforge.fml.util;

public class ObfuscationReflectionHelper {
}
