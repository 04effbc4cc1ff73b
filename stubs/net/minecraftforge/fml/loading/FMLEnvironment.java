// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/**
 * dist is fixed to CLIENT here; Forge sets it from the launch side.
 */
public class FMLEnvironment {
    /** The physical side: the integrated client, as in single player. */
    public static final Dist dist = Dist.CLIENT;
}
