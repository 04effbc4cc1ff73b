// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla blocks the mod names (and air, which fills every unset position). */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(true, false)); // AIR
    public static final Block f_50375_ = register("barrier", new Block(false, true)); // BARRIER
    public static final Block f_49992_ = register("sand", new Block(false, true)); // SAND
    public static final Block f_49993_ = register("red_sand", new Block(false, true)); // RED_SAND
    public static final Block f_50062_ = register("sandstone", new Block(false, true)); // SANDSTONE
    public static final Block f_50394_ = register("red_sandstone", new Block(false, true)); // RED_SANDSTONE
    public static final Block f_50471_ = register("smooth_sandstone", new Block(false, true)); // SMOOTH_SANDSTONE
    public static final Block f_50064_ = register("cut_sandstone", new Block(false, true)); // CUT_SANDSTONE

    private static Block register(String id, Block block) {
        BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
