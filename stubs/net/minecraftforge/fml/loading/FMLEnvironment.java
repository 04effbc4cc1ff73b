// SKELETON: stand-in not written yet.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
