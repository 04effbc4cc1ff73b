/*
 * Defines a wearable relic with one instantaneous ability that marks the player as spell-immune
 * for a number of seconds set by a stat. When it is cast, it may charge mana, starts the ability
 * cooldown, and plays a sound and a ring of particles. The cast path first runs its guard checks
 * in a fixed order. It then writes an active flag and an end time into the player's persistent
 * data and tells the client through ModNetwork. Three static getters read the ability stats from a
 * stack and fall back to fixed numbers when the stack holds another item.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.compat.IronSpellsCompat;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModEffects;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.CastData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastStage;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastType;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.StatData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc.UpgradeOperation;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.misc.LootCollections;
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Иммунитет от магического урона
 */
public class ImmuneBarItem extends RelicItem implements ICurioItem {
    
    /**
     * The ability id serves as the key for building the data, for every stat lookup and for the
     * cooldown, so all of these must use the same string.
     */
    public static final String ABILITY_SPELL_IMMUNE = "spell_immune";
    
    /**
     * The two string loot entries are regular expressions over irons_spellbooks chest loot tables,
     * each with chance 0.025, added alongside the ANTHROPOGENIC collection.
     */
    @Override
    public RelicData constructDefaultRelicData() {
        // Each stat starts from its initialValue pair and changes by its ADD modifier per upgrade.
        // Nine upgrades add about 35 to magic_resistance and 4.0 seconds to duration. They take
        // about 70 seconds off cooldown, so a 150 s start ends near 80 s.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_SPELL_IMMUNE)
                                .maxLevel(10)
                                .icon((player, itemStack, s) -> s)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .stat(StatData.builder("magic_resistance")
                                        .initialValue(30.0D, 40.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 3.889D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(3.0D, 6.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.4444D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(150.0D, 140.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -7.778D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 10, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.ANTHROPOGENIC)
                        .entry("irons_spellbooks:chests/(catacombs|citadel|evoker_fort|ice_spider_den|impaled_icebreaker|mangrove_hut|mountain_tower|pyromancer_tower|battleground)[\\w_/]*", 0.025F)
                        .entry("irons_spellbooks:chests/(priest_house|sewer_loot)", 0.025F)
                        .build())
                .build();
    }

    /**
     * Only the END stage of spell_immune goes on. The SHADOW_VOID check comes first, so that
     * effect blocks every ability name passed here. Every early return happens before any mana,
     * state or cooldown change, so a refused cast costs nothing.
     */
    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType castType, CastStage stage) {
        // Под эффектом SHADOW_VOID способность использовать нельзя
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }
        
        if (!ABILITY_SPELL_IMMUNE.equals(ability)) return;
        if (stage != CastStage.END) return;
        
        if (player.m_9236_().f_46443_) return;
        
        // Иммунитет уже активен - повторно не включаем
        if (player.getPersistentData().m_128471_("immune_bar_active")) {
            return;
        }
        
        // The cost is charged only when irons_spellbooks is loaded. Without that mod the cast is
        // free and skips the mana check. The refusal message shows the cost as the int 25.
        double manaCost = 25.0;
        
        if (ModList.get().isLoaded("irons_spellbooks")) {
            float mana = IronSpellsCompat.getPlayerMana(player);
            // A player with 24.9 mana is refused with a red message and nothing else changes.
            if (mana < manaCost) {
                player.m_5661_(
                        Component.m_237110_("message.marrelics.immune_bar.no_mana", new Object[]{(int)manaCost})
                                .m_130940_(ChatFormatting.RED), 
                        true);
                return;
            }
            // Mana is spent after the check passes and before any state is written, so no path
            // writes state without paying.
            IronSpellsCompat.spendMana(player, (float)manaCost);
        }
        
        double duration = getDuration(stack);
        
        // This method never clears the flag. While it stays set, later casts return at the guard
        // above with no cost and no new cooldown.
        player.getPersistentData().m_128379_("immune_bar_active", true);
        // The end time is the level's m_46467_ value plus the duration at 20 ticks per second,
        // truncated: 4.0 s adds 80 and 3.47 s adds 69.
        player.getPersistentData().m_128356_("immune_bar_end_time", player.m_9236_().m_46467_() + (long)(duration * 20));
        
        // Устанавливаем кд через систему Relics
        double cooldown = getCooldown(stack);
        // Cooldown seconds become ticks the same way, so 150 s gives 3000.
        addAbilityCooldown(stack, ABILITY_SPELL_IMMUNE, (int)(cooldown * 20));
        
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 1.0F, 1.5F);
            
            // Частицы
            for (int i = 0; i < 30; i++) {
                // Thirty points 12 degrees apart form a ring of radius 1.5 around the player, 1.0
                // above its m_20186_ coordinate, and each point emits 2 particles.
                double angle = (Math.PI * 2 * i) / 30;
                double px = player.m_20185_() + Math.cos(angle) * 1.5;
                double pz = player.m_20189_() + Math.sin(angle) * 1.5;
                serverLevel.m_8767_(ParticleTypes.f_123810_,
                        px, player.m_20186_() + 1.0, pz, 2, 0.1, 0.3, 0.1, 0.05);
            }
        }
        
        if (player instanceof ServerPlayer serverPlayer) {
            // The state packet goes only to a ServerPlayer and carries that player's own m_20148_
            // id with true.
            ModNetwork.sendImmuneBarState(serverPlayer, serverPlayer.m_20148_(), true);
        }
        
        player.m_5661_(
                Component.m_237115_("message.marrelics.immune_bar.activated"), 
                true);
    }
    
    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }
    
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /**
     * For any other item each getter returns the first initialValue number of its stat: 30 here, 3
     * for duration and 150 for cooldown.
     */
    public static double getMagicResistance(ItemStack stack) {
        if (stack.m_41720_() instanceof ImmuneBarItem item) {
            return item.getAbilityValue(stack, ABILITY_SPELL_IMMUNE, "magic_resistance");
        }

        return 30.0D;
    }

    public static double getDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof ImmuneBarItem item) {
            return item.getAbilityValue(stack, ABILITY_SPELL_IMMUNE, "duration");
        }

        return 3.0D;
    }

    public static double getCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof ImmuneBarItem item) {
            return item.getAbilityValue(stack, ABILITY_SPELL_IMMUNE, "cooldown");
        }
        return 150.0D;
    }
}
