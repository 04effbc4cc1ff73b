/*
 * Registers the loot modifier codec that lets data files name the seth_blade modifier type under
 * marrelics.
 */
package com.taldania.marrelics.registry;

import com.mojang.serialization.Codec;
import com.taldania.marrelics.loot.SethBladeLootModifier;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModLootModifiers {

    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "marrelics");

    /**
     * CODEC is passed as the supplier argument itself, so it must already be typed as a supplier
     * of the codec.
     */
    public static final RegistryObject<Codec<SethBladeLootModifier>> SETH_BLADE =
            LOOT_MODIFIERS.register("seth_blade", SethBladeLootModifier.CODEC);

}
