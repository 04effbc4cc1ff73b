// SKELETON: stand-in not written yet.
package net.minecraftforge.fml;

public class ModList {
}
