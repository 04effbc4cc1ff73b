// SKELETON: stand-in not written yet.
package net.minecraft.client;

public class Minecraft {
}
