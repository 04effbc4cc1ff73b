// Stand-in for Werewolves (not served here): only the members this mod calls.
package de.teamlapen.werewolves.core;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Werewolves' effects, registered in the effect registry when this class loads. */
public class ModEffects {
    /** Bleeding. */
    public static final RegistryObject<MobEffect> BLEEDING = register("bleeding",
            new MobEffect(MobEffectCategory.HARMFUL, 0x8B0000) {});

    private static RegistryObject<MobEffect> register(String name, MobEffect effect) {
        ResourceLocation id = new ResourceLocation("werewolves", name);
        ForgeRegistries.MOB_EFFECTS.register(id, effect);
        return RegistryObject.create(id, ForgeRegistries.MOB_EFFECTS);
    }
}
