// SKELETON: stand-in not written yet.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
