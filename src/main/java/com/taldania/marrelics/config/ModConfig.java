/*
 * Declares the common settings: relic loot, the serverbound payload limit, the Blade of Seth
 * absence timer and mob targeting of summons. All live in one marrelics section of a single
 * ForgeConfigSpec built in the static initializer. Other code reads them through the static
 * fields, as VampirismChaliceCompat and ModConfigs do with the loot settings.
 */
package com.taldania.marrelics.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public static final ForgeConfigSpec SPEC;

    /**
     * Read both by the Vampirism chest hook and by ModConfigs.applyLootRules, so this one switch
     * governs the relics placed by this mod and those placed by the Relics framework.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_RELIC_LOOT;

    /**
     * A plain constant, not a config value. It is the default for both chance settings below, so
     * changing it moves those defaults but not values already saved in a config file.
     */
    public static final double BASE_RELIC_LOOT_CHANCE = 0.025;

    /**
     * A probability per matching chest table. Forge replaces any saved value outside 0 to 1 with
     * the default.
     */
    public static final ForgeConfigSpec.DoubleValue CHALICE_LOOT_CHANCE;

    /**
     * It shares the 0 to 1 range and the 0.025 default of the chalice setting.
     */
    public static final ForgeConfigSpec.DoubleValue SUNPIERCER_LOOT_CHANCE;

    /**
     * Defaults to true, so the higher limit applies unless a config turns it off.
     */
    public static final ForgeConfigSpec.BooleanValue RAISE_SERVERBOUND_PAYLOAD_LIMIT;

    /**
     * Ranges from 0 to 3650 days with a default of 3. At 24000 ticks a day, the default is 72000
     * ticks of uptime.
     */
    public static final ForgeConfigSpec.IntValue SETH_BLADE_ABANDON_DAYS;

    /**
     * Defaults to true. Code that reads it decides which half applies when, as its comment
     * describes.
     */
    public static final ForgeConfigSpec.BooleanValue MOBS_TARGET_SUMMONS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Paired with the pop below, so all six values sit under marrelics.
        builder.push("marrelics");

        ENABLE_RELIC_LOOT = builder
                .comment("Enable relic spawning in dungeon chests. Off stops every relic at once.",
                        "",
                        "To tune ONE relic instead, edit config/marrelics/relics/<relic>.yaml and change",
                        "the numbers under lootData.entries: each line is a loot table (a regular",
                        "expression) and the chance a relic is added to it. 0.025 is what every relic in",
                        "the base Relics mod uses, and what all of ours use too. Raise it to 0.1 to make",
                        "one relic four times as common, set it to 0 to switch that relic off alone.",
                        "The file is regenerated with the defaults if deleted.",
                        "",
                        "Two relics are placed by this mod rather than by the Relics framework and so",
                        "have no lootData block of their own — their chances are the two settings below.")
                .define("enableRelicLoot", true);

        CHALICE_LOOT_CHANCE = builder
                .comment("Chance the Inexhaustible Chalice is added to a Vampirism structure chest.",
                        "Needs Vampirism installed; the chalice does not generate at all without it.",
                        "0 switches it off, 1 puts one in every such chest.")
                .defineInRange("chaliceLootChance", BASE_RELIC_LOOT_CHANCE, 0.0, 1.0);

        SUNPIERCER_LOOT_CHANCE = builder
                .comment("Chance the Sunpiercer is added to a Twilight Forest boss reward or vault chest.",
                        "Needs Twilight Forest installed. Without it the Sunpiercer is still obtainable",
                        "from the Wandering Trader, which this setting does not affect.")
                .defineInRange("sunpiercerLootChance", BASE_RELIC_LOOT_CHANCE, 0.0, 1.0);

        RAISE_SERVERBOUND_PAYLOAD_LIMIT = builder
                .comment("Accept serverbound custom payloads up to 1048576 bytes instead of vanilla's 32767.",
                        "Only matters on the server / LAN host, which is the side that decodes them.",
                        "Large modpacks (Epic Fight with several animation add-ons, for example) make the",
                        "client answer login with a reply past 32767 bytes, and vanilla kicks it with",
                        "\"Payload may not be larger than 32767 bytes\" without naming the channel.",
                        "1048576 is the limit vanilla already accepts for packets it sends the other way.",
                        "Turn off to restore vanilla behaviour.")
                .define("raiseServerboundPayloadLimit", true);

        SETH_BLADE_ABANDON_DAYS = builder
                .comment("Days a player may stay logged out while carrying the Blade of Seth before the",
                        "world takes it back and drives it into a desert for somebody else to find.",
                        "Counted in Minecraft days (24000 ticks) of server uptime, not in real days:",
                        "time a server spends switched off does not count against anyone.",
                        "The copy in the absent player's inventory crumbles the moment they log back in.",
                        "Set to 0 to let a player keep it indefinitely, which is the old behaviour.")
                .defineInRange("sethBladeAbandonDays", 3, 0, 3650);

        MOBS_TARGET_SUMMONS = builder
                .comment("Let mobs attack a player's illusions and shadows.",
                        "Off restores the old behaviour, where nothing hostile knew what a summon was:",
                        "mobs walked past them to reach their owner and the summons hit them for free.",
                        "Two halves. At a distance, mobs that hunt on sight gain a goal that finds",
                        "summons the same way they find players; mobs that only fight when provoked",
                        "— endermen, zombified piglins — are left as they are. And once a summon",
                        "actually lands a blow, whoever it hit turns on it for a few seconds, whatever",
                        "it was doing before; every further blow starts those seconds again.",
                        "The distance half applies to mobs as they load, so it takes effect on the",
                        "next restart. Retaliation takes effect at once.")
                .define("mobsTargetSummons", true);

        builder.pop();

        SPEC = builder.build();
    }
}
