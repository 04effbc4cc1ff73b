// SKELETON: stand-in not written yet.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
