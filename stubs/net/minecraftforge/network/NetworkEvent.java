// SKELETON: stand-in not written yet.
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
    }
}
