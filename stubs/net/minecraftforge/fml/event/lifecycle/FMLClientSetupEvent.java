// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

/** Posted on the mod bus after common setup, on the client only: client setup. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
    // host: posted by the loader.
    public FMLClientSetupEvent() {
    }
}
