/*
 * Declares the mod's particle types as fields of one DeferredRegister tied to the particle-type
 * registry under the "marrelics" namespace. Each field is a RegistryObject handle that resolves
 * only after PARTICLES has been registered with an event bus and registration has run, so reading
 * a handle's value before then fails. Every registered type is a SimpleParticleType built with
 * false, which leaves it subject to the client's normal particle limits. The one conditional entry
 * asks RelicRollout, and since "armlet_of_pain" is in that class's held-back set, ARMLET_SPARK
 * currently only names marrelics:armlet_spark and no type for it is added here.
 */
package com.taldania.marrelics.registry;

import com.taldania.marrelics.util.RelicRollout;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModParticles {

    /**
     * Static fields initialise in declaration order, so PARTICLES must stay above every entry that
     * calls register on it; moved below them, those calls would hit a null field. Each name passed
     * to register must be unique within this register, because Forge rejects a repeated name.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "marrelics");

    /**
     * The supplier is stored and called only when the registry event fires, so the particle type
     * object is created then and not during class loading, while the handle's id, marrelics:light,
     * is fixed from the start.
     */
    public static final RegistryObject<SimpleParticleType> LIGHT =
            PARTICLES.register("light", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SHADOW_WISP =
            PARTICLES.register("shadow_wisp", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SHADOW_EMBER =
            PARTICLES.register("shadow_ember", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> MIRROR_SHARD =
            PARTICLES.register("mirror_shard", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> MIRROR_GLINT =
            PARTICLES.register("mirror_glint", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> BLOOD_TRANSMUTE =
            PARTICLES.register("blood_transmute", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ICHOR_DROP =
            PARTICLES.register("ichor_drop", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ICHOR_MOTE =
            PARTICLES.register("ichor_mote", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ICHOR_BURST =
            PARTICLES.register("ichor_burst", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> BLOOD_DROP =
            PARTICLES.register("blood_drop", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ARCANE_MOTE =
            PARTICLES.register("arcane_mote", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ARCANE_SHARD =
            PARTICLES.register("arcane_shard", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ECLIPSE_RUNE =
            PARTICLES.register("eclipse_rune", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ARCANE_RIFT =
            PARTICLES.register("arcane_rift", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> BLOOD_MIST =
            PARTICLES.register("blood_mist", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CHRONO_SPARK =
            PARTICLES.register("chrono_spark", () -> new SimpleParticleType(false));
    // Only registered once the armlet is released; otherwise an unbound reference by name.
    public static final RegistryObject<SimpleParticleType> ARMLET_SPARK =
            RelicRollout.isReleased("armlet_of_pain")
                    ? PARTICLES.register("armlet_spark", () -> new SimpleParticleType(false))
                    : RegistryObject.create(
                            new ResourceLocation("marrelics", "armlet_spark"),
                            ForgeRegistries.PARTICLE_TYPES);
    /**
     * Unlike the armlet entry above, this and every following entry is registered unconditionally.
     */
    public static final RegistryObject<SimpleParticleType> ILLUSION_CAPE_SPARK =
            PARTICLES.register("illusion_cape_spark", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ILLUSION_CAPE_EMBER =
            PARTICLES.register("illusion_cape_ember", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> DEMONIC_CROWN_EMBER =
            PARTICLES.register("demonic_crown_ember", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> APOSTLE_DRIP =
            PARTICLES.register("apostle_drip", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> APOSTLE_SPORE =
            PARTICLES.register("apostle_spore", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> PRISM_SPARKLE =
            PARTICLES.register("prism_sparkle", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> DEAD_LIGHT_MOTE =
            PARTICLES.register("dead_light_mote", () -> new SimpleParticleType(false));

    /**
     * Each string becomes the path of a marrelics id, so "rime_flake" resolves to
     * marrelics:rime_flake.
     */
    public static final RegistryObject<SimpleParticleType> RIME_FLAKE =
            PARTICLES.register("rime_flake", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> RIME_SHARD =
            PARTICLES.register("rime_shard", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> RIME_GLINT =
            PARTICLES.register("rime_glint", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> RIME_TRAIL =
            PARTICLES.register("rime_trail", () -> new SimpleParticleType(false));
}
