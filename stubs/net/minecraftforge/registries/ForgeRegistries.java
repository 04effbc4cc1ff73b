// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.loot.IGlobalLootModifier;

/** The game's registries (declared in the order their register events are posted). */
public class ForgeRegistries {
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(id("sound_event"));
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>(id("mob_effect"));
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(id("entity_type"));
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(id("item"));
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = new ForgeRegistry<>(id("particle_type"));
    /** Vanilla-only in Forge (no ForgeRegistries field); reached through its ResourceKey. */
    static final ForgeRegistry<Object> CREATIVE_MODE_TABS = new ForgeRegistry<>(id("creative_mode_tab"));
    /** Forge's own registry of loot modifier codecs; reached through Keys. */
    static final ForgeRegistry<Object> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
            new ForgeRegistry<>(new ResourceLocation("forge", "global_loot_modifier_serializers"));

    private static ResourceLocation id(String path) {
        return new ResourceLocation("minecraft", path);
    }

    /** Keys of the registries that have no IForgeRegistry field. */
    public static final class Keys {
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.m_135788_(ForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.name());
    }
}
