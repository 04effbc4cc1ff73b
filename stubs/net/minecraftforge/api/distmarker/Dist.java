// SKELETON: stand-in not written yet.
package net.minecraftforge.api.distmarker;

public class Dist {
}
