/*
 * Drives the Heart of Monster curio on the server. While it is worn and the player lacks
 * SHADOW_VOID, every tenth tick keeps a max-health attribute modifier in step with the item's
 * bonus, then heals a share of max health and turns the HP actually restored into relic
 * experience. Every incoming heal is scaled by a multiplier chosen from the current health
 * percentage. Equip and unequip add and remove the same modifier directly, and the handlers share
 * the last applied bonus through the player's persistent data.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.items.HeartOfMonsterItem;
import com.taldania.marrelics.registry.ModEffects;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.event.CurioUnequipEvent;

@Mod.EventBusSubscriber(modid = "marrelics")
public class HeartOfMonsterEventHandler {
    
    // Уникальный UUID для модификатора здоровья
    private static final UUID HEALTH_MODIFIER_UUID = UUID.fromString("a8b91c4d-1234-5678-9abc-def012345678");
    /**
     * Holds the below-1 remainder of healed HP between runs; only whole points are paid out as
     * experience.
     */
    private static final String ACCUMULATED_EXP_TAG = "HeartOfMonsterAccumulatedExp";
    /**
     * Records the bonus last put on the modifier, so the tick handler rebuilds it only when the
     * item's bonus changes; equip writes it and unequip deletes it.
     */
    private static final String LAST_HEALTH_BONUS_TAG = "HeartOfMonsterLastHealthBonus";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Only the server's end-of-tick pass goes on, so health, attribute and experience change
        // on one side only.
        if (player.m_9236_().f_46443_ || event.phase != TickEvent.Phase.END) return;
        // Throttled: runs only every 10 ticks (0.5 seconds)
        if (player.f_19797_ % 10 != 0) return;

        // While SHADOW_VOID is present nothing below runs, but a modifier already applied stays in
        // place.
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        ItemStack heartStack = findHeartOfMonster(player);
        if (heartStack.m_41619_()) return;

        if (heartStack.m_41720_() instanceof HeartOfMonsterItem) {
            double currentHealthBonus = HeartOfMonsterItem.getHealthBonus(heartStack);
            double lastHealthBonus = player.getPersistentData().m_128459_(LAST_HEALTH_BONUS_TAG);

            // The 0.01 tolerance stops float noise from rebuilding the modifier every run; a
            // missing stored value reads as 0, so any nonzero bonus triggers an update.
            if (Math.abs(currentHealthBonus - lastHealthBonus) > 0.01) {
                player.getPersistentData().m_128347_(LAST_HEALTH_BONUS_TAG, currentHealthBonus);

                AttributeInstance healthAttribute = player.m_21051_(Attributes.f_22276_);
                if (healthAttribute != null) {
                    // The old modifier must be removed first, because an attribute rejects a
                    // second modifier with an id it already holds.
                    healthAttribute.m_22120_(HEALTH_MODIFIER_UUID);

                    AttributeModifier modifier = new AttributeModifier(HEALTH_MODIFIER_UUID, "Heart of Monster Health Bonus", currentHealthBonus, AttributeModifier.Operation.ADDITION);
                    healthAttribute.m_22125_(modifier);
                }
            }
        }

        // Regenerate a share of max health every 10 ticks
        double maxHealth = player.m_21233_();
        double currentHealth = player.m_21223_();
        if (currentHealth >= maxHealth) return;

        float healthBefore = player.m_21223_();
        double regenPercent = HeartOfMonsterItem.getRegenerationPercent(heartStack);
        // E.g. 20 max HP and a percent of 0.05 give 20 * 0.05 / 2 = 0.5 HP per run, or 1.0 HP per
        // second at two runs a second.
        float healAmount = (float)(maxHealth * regenPercent / 2.0);

        // This heal also passes through onLivingHeal, so the applied amount is already scaled and
        // clamped at max health; that is why the gain is measured afterwards.
        player.m_5634_(healAmount);

        // XP is earned only for HP restored above — not for overheal
        float healthAfter = player.m_21223_();
        float actualHealed = healthAfter - healthBefore;
        if (actualHealed > 0f && heartStack.m_41720_() instanceof IRelicItem relic) {
            // Accumulate fractional XP so small per-tick amounts aren't lost
            float accumulated = player.getPersistentData().m_128457_(ACCUMULATED_EXP_TAG) + actualHealed;
            // E.g. a stored 0.7 plus 0.5 healed gives 1.2, so 1 experience is spread and 0.2 is
            // written back.
            int expToAdd = (int) accumulated;
            accumulated -= expToAdd;
            player.getPersistentData().m_128350_(ACCUMULATED_EXP_TAG, accumulated);
            if (expToAdd > 0) {
                relic.spreadExperience(player, heartStack, expToAdd);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        // Unlike the tick handler, this runs on either side and for every heal source.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        ItemStack heartStack = findHeartOfMonster(player);
        if (heartStack.m_41619_()) return;

        // Scale all incoming healing by the multiplier for the current health percentage
        double healthPercent = player.m_21223_() / player.m_21233_() * 100.0;
        double multiplier = HeartOfMonsterItem.getTotalHealingMultiplier(heartStack, healthPercent);
        float originalAmount = event.getAmount();
        float newAmount = (float) (originalAmount * multiplier);
        event.setAmount(newAmount);
    }

    @SubscribeEvent
    public static void onCurioEquip(CurioEquipEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(event.getStack().m_41720_() instanceof HeartOfMonsterItem)) return;
        ItemStack stack = event.getStack();
        double healthBonus = HeartOfMonsterItem.getHealthBonus(stack);
        // Storing the bonus here stops the next tick from seeing a change and rebuilding the same
        // modifier.
        player.getPersistentData().m_128347_(LAST_HEALTH_BONUS_TAG, healthBonus);
        AttributeInstance healthAttribute = player.m_21051_(Attributes.f_22276_);
        if (healthAttribute != null) {
            AttributeModifier modifier = new AttributeModifier(HEALTH_MODIFIER_UUID, "Heart of Monster Health Bonus", healthBonus, AttributeModifier.Operation.ADDITION);
            healthAttribute.m_22120_(HEALTH_MODIFIER_UUID);
            healthAttribute.m_22125_(modifier);
        }
    }

    @SubscribeEvent
    public static void onCurioUnequip(CurioUnequipEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(event.getStack().m_41720_() instanceof HeartOfMonsterItem)) return;
        AttributeInstance healthAttribute = player.m_21051_(Attributes.f_22276_);
        if (healthAttribute != null) healthAttribute.m_22120_(HEALTH_MODIFIER_UUID);
        player.getPersistentData().m_128473_(LAST_HEALTH_BONUS_TAG);
    }

    /**
     * Returns the first worn HeartOfMonsterItem curio, or the empty stack when none is worn or
     * there is no curios inventory, so callers test for emptiness, never null.
     */
    private static ItemStack findHeartOfMonster(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(handler -> handler.findFirstCurio((stack) -> stack.m_41720_() instanceof HeartOfMonsterItem))
                .map(SlotResult::stack)
                .orElse(ItemStack.f_41583_);
    }
}
