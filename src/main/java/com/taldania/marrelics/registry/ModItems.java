/*
 * Registers each relic on a deferred register, but only if RelicRollout releases its id; every
 * field goes through relic(), which returns either the queued entry or an unbound handle for the
 * same id, so other code can always refer to the field. Because RegistryObject.get() fails on a
 * handle that was never bound, code that touches a held-back relic has to check isPresent() first.
 * Items only reach the game registry once ITEMS is attached to the mod event bus; the fields just
 * queue them.
 */
package com.taldania.marrelics.registry;

import com.taldania.marrelics.items.ApostleOfDecayItem;
import com.taldania.marrelics.items.ArmletOfPainItem;
import com.taldania.marrelics.items.BloodGrimoireItem;
import com.taldania.marrelics.items.BloodRapierItem;
import com.taldania.marrelics.items.CrimsonShieldItem;
import com.taldania.marrelics.items.DamonsBlessingItem;
import com.taldania.marrelics.items.DeadLightLanternItem;
import com.taldania.marrelics.items.DemonicCrownItem;
import com.taldania.marrelics.items.HeartOfMonsterItem;
import com.taldania.marrelics.items.IchorVesselItem;
import com.taldania.marrelics.items.IllusionCapeItem;
import com.taldania.marrelics.items.ImmuneBarItem;
import com.taldania.marrelics.items.InexhaustibleChaliceItem;
import com.taldania.marrelics.items.LastDaySpoolItem;
import com.taldania.marrelics.items.LastPackVertebraItem;
import com.taldania.marrelics.items.ManaBreakItem;
import com.taldania.marrelics.items.ManaFluxVeilItem;
import com.taldania.marrelics.items.NotYetDeadRingItem;
import com.taldania.marrelics.items.OblivionScepterItem;
import com.taldania.marrelics.items.PrismOfRetributionItem;
import com.taldania.marrelics.items.RimeGiantBracerItem;
import com.taldania.marrelics.items.SaltedShivItem;
import com.taldania.marrelics.items.SethBladeItem;
import com.taldania.marrelics.items.ShadeBladeItem;
import com.taldania.marrelics.items.ShieldRingItem;
import com.taldania.marrelics.items.SunpiercerItem;
import com.taldania.marrelics.items.WarHelmetItem;
import com.taldania.marrelics.util.RelicRollout;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's items under "marrelics", one per relic, in the creative tab's order. Each id is the
 * field name in lower case and has to stay stable across saves.
 */
public class ModItems {
    /**
     * Static fields initialise from top to bottom, so ITEMS has to stay above every relic field;
     * moved below them, relic() would call register on a null field while the class loads.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "marrelics");

    /**
     * Each id is passed as a literal rather than taken from the field, so renaming a field leaves
     * its id, and so saved stacks, unchanged. The release check also runs only once, when this
     * class loads.
     */
    public static final RegistryObject<Item> BLOOD_SHIELD_RING = relic("blood_shield_ring", ShieldRingItem::new);
    public static final RegistryObject<Item> APOSTLE_OF_DECAY = relic("apostle_of_decay", ApostleOfDecayItem::new);
    public static final RegistryObject<Item> HEART_OF_MONSTER = relic("heart_of_monster", HeartOfMonsterItem::new);
    public static final RegistryObject<Item> SALTED_SHIV = relic("salted_shiv", SaltedShivItem::new);
    public static final RegistryObject<Item> BLOOD_RAPIER = relic("blood_rapier", BloodRapierItem::new);
    public static final RegistryObject<Item> WAR_HELMET = relic("war_helmet", WarHelmetItem::new);
    public static final RegistryObject<Item> DEMONIC_CROWN = relic("demonic_crown", DemonicCrownItem::new);
    /**
     * This id is written without an underscore, so any lookup by id has to use exactly
     * bloodgrimoire.
     */
    public static final RegistryObject<Item> BLOODGRIMOIRE = relic("bloodgrimoire", BloodGrimoireItem::new);
    public static final RegistryObject<Item> SETH_BLADE = relic("seth_blade", SethBladeItem::new);
    public static final RegistryObject<Item> MANA_FLUX_VEIL = relic("mana_flux_veil", ManaFluxVeilItem::new);
    public static final RegistryObject<Item> CRIMSON_SHIELD = relic("crimson_shield", CrimsonShieldItem::new);
    public static final RegistryObject<Item> ILLUSION_CAPE = relic("illusion_cape", IllusionCapeItem::new);
    public static final RegistryObject<Item> MANA_BREAK = relic("mana_break", ManaBreakItem::new);
    public static final RegistryObject<Item> INEXHAUSTIBLE_CHALICE = relic("inexhaustible_chalice", InexhaustibleChaliceItem::new);
    public static final RegistryObject<Item> IMMUNE_BAR = relic("immune_bar", ImmuneBarItem::new);
    public static final RegistryObject<Item> DAMONS_BLESSING = relic("damons_blessing", DamonsBlessingItem::new);
    public static final RegistryObject<Item> SUNPIERCER = relic("sunpiercer", SunpiercerItem::new);
    public static final RegistryObject<Item> SHADE_BLADE = relic("shade_blade", ShadeBladeItem::new);
    public static final RegistryObject<Item> PRISM_OF_RETRIBUTION = relic("prism_of_retribution", PrismOfRetributionItem::new);
    public static final RegistryObject<Item> DEAD_LIGHT_LANTERN = relic("dead_light_lantern", DeadLightLanternItem::new);
    public static final RegistryObject<Item> ICHOR_VESSEL = relic("ichor_vessel", IchorVesselItem::new);
    public static final RegistryObject<Item> OBLIVION_SCEPTER = relic("oblivion_scepter", OblivionScepterItem::new);
    public static final RegistryObject<Item> LAST_PACK_VERTEBRA = relic("last_pack_vertebra", LastPackVertebraItem::new);
    public static final RegistryObject<Item> NOT_YET_DEAD_RING = relic("not_yet_dead_ring", NotYetDeadRingItem::new);
    public static final RegistryObject<Item> LAST_DAY_SPOOL = relic("last_day_spool", LastDaySpoolItem::new);
    /**
     * The start test expects this handle to stay unbound, and the registry to have no
     * last_day_spool, so these two relics are held back by RelicRollout at present.
     */
    public static final RegistryObject<Item> ARMLET_OF_PAIN = relic("armlet_of_pain", ArmletOfPainItem::new);
    /**
     * The start test expects this handle to be bound, and counts 24 registered items, so releasing
     * or holding back a relic here also changes those expected numbers.
     */
    public static final RegistryObject<Item> RIME_GIANT_BRACER = relic("rime_giant_bracer", RimeGiantBracerItem::new);

    /**
     * A relic held back by RelicRollout is not registered and gets an unbound handle, as
     * ModEffects.PRIMORDIAL_COLD does, so isPresent() stays false for it.
     */
    private static RegistryObject<Item> relic(String id, Supplier<Item> item) {
        // For example, if isReleased("armlet_of_pain") returns false, this returns a handle to
        // marrelics:armlet_of_pain that nothing registers, and the Supplier is never called, so
        // the item object is never built.
        return RelicRollout.isReleased(id)
                ? ITEMS.register(id, item)
                : RegistryObject.create(new ResourceLocation("marrelics", id), ForgeRegistries.ITEMS);
    }
}
