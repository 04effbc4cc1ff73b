// SKELETON: stand-in not written yet.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
