// SKELETON: stand-in not written yet.
package net.minecraft.server;

public class MinecraftServer {
}
