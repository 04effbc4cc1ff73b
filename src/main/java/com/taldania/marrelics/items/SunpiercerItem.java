/*
 * Defines a relic blade that gains experience only from boss kills, deals damage that grows with
 * points in its single ability, and stays bound to its holder. A thread-local flag, raised only
 * around the boss-kill award, is the one path by which experience is accepted. Each server tick a
 * player carries the blade, SunpiercerBinding stamps an instance id and binds it to that player.
 * On the bearer's death it is pulled from the drops and left in the world as a stuck entity.
 * Blades waiting in SunpiercerRecoverySavedData are handed back on later player ticks once free
 * slots exist.
 */
package com.taldania.marrelics.items;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.taldania.marrelics.entity.SunpiercerStuckEntity;
import com.taldania.marrelics.util.BossUtils;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.StatData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc.UpgradeOperation;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;
import it.hurts.sskirillss.relics.utils.MathUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class SunpiercerItem extends RelicItem {
    
    /**
     * Ability id shared by the relic data, getAttributeModifiers and getTotalDamage, so all three
     * read the same point count.
     */
    public static final String ABILITY_SLAYER = "slayer";
    
    /**
     * Damage is BASE_DAMAGE + BONUS_BASE + points * BONUS_PER_POINT; with no points it is 35.
     */
    private static final double BASE_DAMAGE = 5.0;
    private static final double BONUS_BASE = 30.0;
    private static final double BONUS_PER_POINT = 30.0;
    
    /**
     * Per-thread gate read by addExperience; it is false unless onBossKilled has raised it for the
     * current call.
     */
    private static final ThreadLocal<Boolean> BOSS_KILL_XP = ThreadLocal.withInitial(() -> false);
    
    public static void setBossKillXP(boolean value) {
        BOSS_KILL_XP.set(value);
    }
    
    @Override
    public boolean addExperience(LivingEntity entity, ItemStack stack, int experience) {
        // Any experience offered while the gate is down is refused and reported as not added.
        if (BOSS_KILL_XP.get()) {
            return super.addExperience(entity, stack, experience);
        }
        return false;
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // One ability with up to 20 levels whose bonus_damage stat starts at BONUS_BASE and rises
        // by BONUS_PER_POINT per upgrade, shown rounded to whole numbers.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_SLAYER)
                                .maxLevel(20)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("bonus_damage")
                                        .initialValue(BONUS_BASE, BONUS_PER_POINT)
                                        .upgradeModifier(UpgradeOperation.ADD, BONUS_PER_POINT)
                                        .formatValue((v) -> MathUtils.round(v, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(10, 20, 0))
                .loot(LootData.builder()
                        .build())
                .build();
    }
    
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> multimap = HashMultimap.create();
        
        // Modifiers are only produced for the main hand; any other slot gets an empty map.
        if (slot == EquipmentSlot.MAINHAND) {
            int abilityPoints = getAbilityPoints(stack, ABILITY_SLAYER);
            // With 3 points this gives 5 + 30 + 3 * 30 = 125, added to the first attribute, while
            // -2.8 is added to the second.
            double totalDamage = BASE_DAMAGE + BONUS_BASE + (abilityPoints * BONUS_PER_POINT);
            
            multimap.put(Attributes.f_22281_,
                    new AttributeModifier(f_41374_, "Weapon modifier", totalDamage, AttributeModifier.Operation.ADDITION));
            multimap.put(Attributes.f_22283_,
                    new AttributeModifier(f_41375_, "Weapon modifier", -2.8, AttributeModifier.Operation.ADDITION));
        }
        
        return multimap;
    }
    
    /**
     * Sums 10 * 2^i over levels minLevel up to but not including maxLevel; for example (2, 4)
     * gives 40 + 80 = 120, and an empty range gives 0.
     */
    public int getExperienceBetweenLevels(int minLevel, int maxLevel) {
        int total = 0;
        for (int i = minLevel; i < maxLevel; i++) {
            total += 10 * (1 << i);
        }
        return total;
    }
    
    /**
     * Total cost from level 0, so level 3 needs 10 + 20 + 40 = 70.
     */
    public int getTotalExperienceForLevel(int level) {
        int total = 0;
        for (int i = 0; i < level; i++) {
            total += 10 * (1 << i);
        }
        return total;
    }
    
    public int getExperienceLeftForLevel(ItemStack stack, int level) {
        int current = getExperience(stack);
        int needed = getTotalExperienceForLevel(level);
        // Clamped at 0, so a stack already past the level reports nothing left rather than a
        // negative amount.
        return Math.max(0, needed - current);
    }
    
    public static double getTotalDamage(ItemStack stack) {
        // Uses the same formula as getAttributeModifiers; a stack of another item falls back to
        // the zero-point value of 35.
        if (stack.m_41720_() instanceof SunpiercerItem item) {
            int abilityPoints = item.getAbilityPoints(stack, ABILITY_SLAYER);
            return BASE_DAMAGE + BONUS_BASE + (abilityPoints * BONUS_PER_POINT);
        }
        return BASE_DAMAGE + BONUS_BASE;
    }
    
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // A blank line separates the warning from the lines added by the parent tooltip.
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.marrelics.sunpiercer.curse_warning")
                .m_130940_(ChatFormatting.RED));
    }
    
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        
        // Stops when the level's f_46443_ flag is set, so the binding below only runs in the other
        // case.
        if (level.f_46443_) {
            return;
        }
        
        if (entity instanceof Player player) {
            // The instance id is ensured before binding so the binding applies to an identified
            // stack.
            SunpiercerBinding.ensureInstanceUuid(stack);
            SunpiercerBinding.bindToPlayer(stack, player);
        }
    }
    
    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        if (!player.m_9236_().f_46443_) {
            player.m_5661_(Component.m_237115_("message.marrelics.sunpiercer.cannot_drop"), true);
        }
        // Returning false keeps the blade from being thrown; the message is sent only when
        // f_46443_ is clear.
        return false;
    }
    
    @Override
    public boolean m_142095_() {
        return false;
    }

    /** The blade's world hooks, registered on the Forge bus. */
    @Mod.EventBusSubscriber(modid = "marrelics")
    public static final class Events {

        private Events() {
        }

        /** A boss slain with the Sunpiercer in the main hand grants it the boss's max health as experience. */
        @SubscribeEvent
        public static void onBossKilled(LivingDeathEvent event) {
            LivingEntity boss = event.getEntity();
            if (boss.m_9236_().f_46443_ || !BossUtils.isBoss(boss)) return;
            if (!(event.getSource().m_7639_() instanceof Player killer)) return;
            ItemStack blade = killer.m_21205_();
            if (!(blade.m_41720_() instanceof SunpiercerItem item)) return;
            // The gate is raised just for this call, and the finally block lowers it even if
            // addExperience throws, so no later call on this thread inherits it.
            setBossKillXP(true);
            try {
                // The boss's max health, converted to an int by Mth, is the experience amount.
                item.addExperience(killer, blade, Mth.m_14167_(boss.m_21233_()));
            } finally {
                setBossKillXP(false);
            }
        }

        /**
         * A dying bearer drops no Sunpiercer: it is stuck in the ground where they fell, still bound to
         * them, for anyone to claim; unclaimed, it goes back to them through the recovery queue.
         */
        @SubscribeEvent
        public static void onBearerDrops(LivingDropsEvent event) {
            if (!(event.getEntity() instanceof Player bearer) || !(bearer.m_9236_() instanceof ServerLevel level)) return;
            // Each Sunpiercer drop is removed and replaced by a stuck entity at the bearer's
            // coordinates; other drops stay.
            event.getDrops().removeIf(drop -> {
                if (!SunpiercerBinding.isSunpiercer(drop.m_32055_())) return false;
                level.m_7967_(new SunpiercerStuckEntity(level, bearer.m_20185_(), bearer.m_20186_(), bearer.m_20189_(),
                        drop.m_32055_().m_41777_(), bearer.m_146908_()));
                return true;
            });
        }

        /** Queued blades are put back into a living bearer's free slots. */
        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
            // Runs once per tick at the END phase, and only for a living server player.
            if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !player.m_6084_()) return;
            SunpiercerRecoverySavedData recovery = SunpiercerRecoverySavedData.get(player.m_284548_());
            // The hasItems check skips tryReturnItems, which otherwise marks the data dirty on
            // every call even when nothing is queued.
            if (recovery.hasItems(player.m_20148_())) recovery.tryReturnItems(player);
        }
    }
}
