// SKELETON: stand-in not written yet.
package net.minecraftforge.registries;

public class ForgeRegistries {
    public static class Keys {
    }
}
