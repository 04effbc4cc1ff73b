package com.taldania.marrelics.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Sound events under "marrelics"; each id names its entry in assets/marrelics/sounds.json.
 */
public class ModSounds {
    /**
     * The namespace must match assets/marrelics/sounds.json; J01StartTest counts 4 entries under
     * it.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "marrelics");

    public static final RegistryObject<SoundEvent> DAMONS_WRATH = sound("damons_wrath");
    public static final RegistryObject<SoundEvent> CHALICE_GULP = sound("chalice_gulp");
    public static final RegistryObject<SoundEvent> RIME_FREEZE = sound("rime_freeze");
    public static final RegistryObject<SoundEvent> RIME_SHATTER = sound("rime_shatter");

    // Variable range: the sound fades with distance as vanilla sounds do.
    private static RegistryObject<SoundEvent> sound(String id) {
        // The name passed on is the same id, so renaming it also renames the sounds.json key.
        return SOUNDS.register(id, () -> SoundEvent.m_262824_(new ResourceLocation("marrelics", id)));
    }
}
