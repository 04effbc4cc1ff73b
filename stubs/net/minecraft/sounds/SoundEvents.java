// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the mod plays (ids here are the field names: the real ids are not needed). */
public class SoundEvents {
    public static final SoundEvent f_11677_ = register("f_11677_");
    public static final SoundEvent f_11699_ = register("f_11699_");
    public static final SoundEvent f_11713_ = register("f_11713_");
    public static final SoundEvent f_11714_ = register("f_11714_");
    public static final SoundEvent f_11736_ = register("f_11736_");
    public static final SoundEvent f_11738_ = register("f_11738_");
    public static final SoundEvent f_11739_ = register("f_11739_");
    public static final SoundEvent f_11852_ = register("f_11852_");
    public static final SoundEvent f_11862_ = register("f_11862_");
    public static final SoundEvent f_11868_ = register("f_11868_");
    public static final SoundEvent f_11874_ = register("f_11874_");
    public static final SoundEvent f_11880_ = register("f_11880_");
    public static final SoundEvent f_11887_ = register("f_11887_");
    public static final SoundEvent f_11894_ = register("f_11894_");
    public static final SoundEvent f_11917_ = register("f_11917_");
    public static final SoundEvent f_11936_ = register("f_11936_");
    public static final SoundEvent f_11937_ = register("f_11937_");
    public static final SoundEvent f_11983_ = register("f_11983_");
    public static final SoundEvent f_12018_ = register("f_12018_");
    public static final SoundEvent f_12052_ = register("f_12052_");
    public static final SoundEvent f_12054_ = register("f_12054_");
    public static final SoundEvent f_12313_ = register("f_12313_");
    public static final SoundEvent f_12314_ = register("f_12314_");
    public static final SoundEvent f_12322_ = register("f_12322_");
    public static final SoundEvent f_12323_ = register("f_12323_");
    public static final SoundEvent f_12346_ = register("f_12346_");
    public static final SoundEvent f_12376_ = register("f_12376_");
    public static final SoundEvent f_12404_ = register("f_12404_");
    public static final SoundEvent f_12513_ = register("f_12513_");
    public static final SoundEvent f_12554_ = register("f_12554_");
    public static final SoundEvent f_12555_ = register("f_12555_");
    public static final SoundEvent f_12556_ = register("f_12556_");
    public static final SoundEvent f_12563_ = register("f_12563_");
    public static final SoundEvent f_12619_ = register("f_12619_");
    public static final SoundEvent f_12620_ = register("f_12620_");
    public static final SoundEvent f_144050_ = register("f_144050_");
    public static final SoundEvent f_144212_ = register("f_144212_");
    public static final SoundEvent f_144242_ = register("f_144242_");
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_215740_ = register("f_215740_");
    public static final SoundEvent f_215762_ = register("f_215762_");
    public static final SoundEvent f_215771_ = register("f_215771_");
    public static final SoundEvent f_215774_ = register("f_215774_");

    /**
     * Only wraps the id in a SoundEvent, whereas Minecraft's register also adds each sound to the
     * built-in sound event registry, so none of these sounds is in a registry here.
     */
    private static SoundEvent register(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }
}
