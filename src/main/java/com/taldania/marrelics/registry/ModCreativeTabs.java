/*
 * Builds the one creative tab for the marrelics namespace and fills it with relic items. Each
 * relic goes through a release check, so unreleased relics stay out. The tab is queued in
 * CREATIVE_TABS and is built by its supplier only when that register runs. The contents callback
 * then calls accept once per relic, in a fixed order.
 */
package com.taldania.marrelics.registry;

import com.taldania.marrelics.util.RelicRollout;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModCreativeTabs {
    /**
     * The tab below is registered as marrelics:mar_relics, an id made from this namespace and the
     * name passed to register.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(
            Registries.f_279569_, "marrelics"
    );

    /**
     * The icon lambda resolves PRISM_OF_RETRIBUTION only when it is called, not while this field
     * initializes, so the item need not exist yet when the class loads.
     */
    public static final RegistryObject<CreativeModeTab> MAR_RELICS_TAB = CREATIVE_TABS.register("mar_relics", () ->
            CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("creativemodetab.marrelics"))
                    .m_257737_(() -> ModItems.PRISM_OF_RETRIBUTION.get().m_7968_())
                    .m_257501_((params, output) -> {
                        // Items reach output in call order, so moving a line here moves that relic
                        // in the tab. A relic left out of this list never appears, whether
                        // released or not.
                        accept(output, ModItems.BLOOD_SHIELD_RING);
                        accept(output, ModItems.APOSTLE_OF_DECAY);
                        accept(output, ModItems.HEART_OF_MONSTER);
                        accept(output, ModItems.SALTED_SHIV);
                        accept(output, ModItems.BLOOD_RAPIER);
                        accept(output, ModItems.WAR_HELMET);
                        accept(output, ModItems.DEMONIC_CROWN);
                        accept(output, ModItems.BLOODGRIMOIRE);
                        accept(output, ModItems.SETH_BLADE);
                        accept(output, ModItems.MANA_FLUX_VEIL);
                        accept(output, ModItems.CRIMSON_SHIELD);
                        accept(output, ModItems.ILLUSION_CAPE);
                        accept(output, ModItems.MANA_BREAK);
                        accept(output, ModItems.INEXHAUSTIBLE_CHALICE);
                        accept(output, ModItems.IMMUNE_BAR);
                        accept(output, ModItems.DAMONS_BLESSING);
                        accept(output, ModItems.SUNPIERCER);
                        accept(output, ModItems.SHADE_BLADE);
                        accept(output, ModItems.PRISM_OF_RETRIBUTION);
                        accept(output, ModItems.DEAD_LIGHT_LANTERN);
                        accept(output, ModItems.ICHOR_VESSEL);
                        accept(output, ModItems.OBLIVION_SCEPTER);
                        accept(output, ModItems.LAST_PACK_VERTEBRA);

                        accept(output, ModItems.NOT_YET_DEAD_RING);
                        accept(output, ModItems.LAST_DAY_SPOOL);
                        accept(output, ModItems.ARMLET_OF_PAIN);
                        accept(output, ModItems.RIME_GIANT_BRACER);
                    })
                    .m_257652_()
    );

    // Only relics that are already released show up in the tab.
    private static void accept(CreativeModeTab.Output output, RegistryObject<Item> relic) {
        // relic.get() is reached only when the check passes, so a relic that is not released is
        // never resolved or added.
        if (RelicRollout.isReleased(relic)) {
            output.m_246326_(relic.get());
        }
    }
}
