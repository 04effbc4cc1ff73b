// SKELETON: stand-in not written yet.
package net.minecraft.server.level;

public class ServerBossEvent {
}
