// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/** Forge's common tags. */
public class Tags {
    public static class EntityTypes {
        /** forge:bosses */
        public static final TagKey<EntityType<?>> BOSSES =
                TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses"));
    }
}
