/*
 * Queues the mod's status effects in one deferred register, each built from its class's
 * no-argument constructor when the register fires. Most entries are registered unconditionally.
 * primordial_cold depends on RelicRollout, which is checked once during class initialization, so
 * the result of that check is fixed for the life of the class.
 */
package com.taldania.marrelics.registry;

import com.taldania.marrelics.effects.ArcaneSuppressionEffect;
import com.taldania.marrelics.effects.BleedingEffect;
import com.taldania.marrelics.effects.BloodWrathEffect;
import com.taldania.marrelics.effects.FalseReflectionEffect;
import com.taldania.marrelics.effects.InscribedEffect;
import com.taldania.marrelics.effects.MirrorVanishEffect;
import com.taldania.marrelics.effects.PrimordialColdEffect;
import com.taldania.marrelics.effects.ShadowVoidEffect;
import com.taldania.marrelics.effects.ShadowlessEffect;
import com.taldania.marrelics.util.RelicRollout;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEffects {
    /**
     * Every handle below belongs to this register under the marrelics namespace. A handle's get()
     * works only after the register has run.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "marrelics");

    /**
     * Method references serve as suppliers, so each effect instance is created at registration,
     * not when this field is assigned.
     */
    public static final RegistryObject<MobEffect> ARCANE_SUPPRESSION = EFFECTS.register(
            "arcane_suppression",
            ArcaneSuppressionEffect::new
    );

    public static final RegistryObject<MobEffect> BLOOD_WRATH = EFFECTS.register(
            "blood_wrath",
            BloodWrathEffect::new
    );

    public static final RegistryObject<MobEffect> SHADOW_VOID = EFFECTS.register(
            "shadow_void",
            ShadowVoidEffect::new
    );

    public static final RegistryObject<MobEffect> SHADOWLESS = EFFECTS.register(
            "shadowless",
            ShadowlessEffect::new
    );

    public static final RegistryObject<MobEffect> FALSE_REFLECTION = EFFECTS.register(
            "false_reflection",
            FalseReflectionEffect::new
    );

    public static final RegistryObject<MobEffect> MIRROR_VANISH = EFFECTS.register(
            "mirror_vanish",
            MirrorVanishEffect::new
    );

    public static final RegistryObject<MobEffect> INSCRIBED = EFFECTS.register(
            "inscribed",
            InscribedEffect::new
    );

    /**
     * Every entry from ARCANE_SUPPRESSION to here follows one form: an id string, then a
     * constructor reference. Adding an effect means adding a field in that form.
     */
    public static final RegistryObject<MobEffect> BLEEDING = EFFECTS.register(
            "bleeding",
            BleedingEffect::new
    );

    // Registered only once the rime giant bracer is released; otherwise an unbound handle.
    public static final RegistryObject<MobEffect> PRIMORDIAL_COLD = RelicRollout.isReleased("rime_giant_bracer")
            ? EFFECTS.register("primordial_cold", PrimordialColdEffect::new)
            : RegistryObject.create(new ResourceLocation("marrelics", "primordial_cold"), ForgeRegistries.MOB_EFFECTS);
}
