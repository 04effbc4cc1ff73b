// SKELETON: stand-in not written yet.
package net.minecraftforge.client;

public class ForgeHooksClient {
}
