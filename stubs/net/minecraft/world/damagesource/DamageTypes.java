// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla damage types the mod names. */
public class DamageTypes {
    public static final ResourceKey<DamageType> f_268440_ = key("thorns"); // THORNS
    public static final ResourceKey<DamageType> f_268464_ = key("player_attack"); // PLAYER_ATTACK

    static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path));
    }
}
