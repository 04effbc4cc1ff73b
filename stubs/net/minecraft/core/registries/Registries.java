// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/** The keys of the registries. */
public class Registries {
    public static final ResourceKey<Registry<Block>> f_256747_ = create("block");
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = create("entity_type");
    public static final ResourceKey<Registry<DamageType>> f_268580_ = create("damage_type");
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = create("creative_mode_tab");
    // Used by the stand-ins: the mob effect and biome registries.
    public static final ResourceKey<Registry<MobEffect>> f_256929_ = create("mob_effect");
    public static final ResourceKey<Registry<Biome>> f_256952_ = create("worldgen/biome");
    // Used by the Curios stand-in: the item registry, for the slot tags.
    public static final ResourceKey<Registry<Item>> f_256913_ = create("item");

    private static <T> ResourceKey<Registry<T>> create(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }
}
