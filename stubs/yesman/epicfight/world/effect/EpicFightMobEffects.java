// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Epic Fight's effects, registered in the effect registry when this class loads. */
public class EpicFightMobEffects {
    /** Cannot be stunned (looked up by the mod through reflection). */
    public static final RegistryObject<MobEffect> STUN_IMMUNITY = register("stun_immunity",
            new MobEffect(MobEffectCategory.BENEFICIAL, 0xD6A300) {});

    private static RegistryObject<MobEffect> register(String name, MobEffect effect) {
        ResourceLocation id = new ResourceLocation("epicfight", name);
        ForgeRegistries.MOB_EFFECTS.register(id, effect);
        return RegistryObject.create(id, ForgeRegistries.MOB_EFFECTS);
    }
}
