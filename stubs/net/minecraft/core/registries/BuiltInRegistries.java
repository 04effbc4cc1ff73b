// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core.registries;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** The registries fixed at start-up. */
public class BuiltInRegistries {
    /** MOB_EFFECT: answers from Forge's MOB_EFFECTS registry, which holds what the mod loading registered. */
    public static final Registry<MobEffect> f_256974_ = new Registry<>() {
        @Nullable public ResourceLocation m_7981_(MobEffect value) { return ForgeRegistries.MOB_EFFECTS.getKey(value); }
        // Lookup by key always gives empty here; vanilla returns the registered effect's holder.
        public Optional<Holder.Reference<MobEffect>> m_254902_(ResourceKey<MobEffect> key) { return Optional.empty(); }
        public ResourceKey<? extends Registry<MobEffect>> m_123023_() { return Registries.f_256929_; }
    };
    // Used by the stand-ins: the block registry (Blocks registers into it; NbtUtils and levels read it).
    public static final MappedRegistry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_, null); // BLOCK
}
