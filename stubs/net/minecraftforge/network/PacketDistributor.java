// SKELETON: stand-in not written yet.
package net.minecraftforge.network;

public class PacketDistributor {
    public static class TargetPoint {
    }
}
