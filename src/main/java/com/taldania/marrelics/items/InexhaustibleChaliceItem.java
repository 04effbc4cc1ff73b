/*
 * Defines a wearable relic whose use action is handed to a pluggable IDrinkHandler, and which
 * works only when the vampirism mod is loaded and the handler is set. A chalice_full tag on each
 * stack tracks whether it is full. m_6883_ sets that tag on a fresh stack and refills it once the
 * level's time reaches a stored refill time. It then copies the state into CustomModelData so the
 * stack can show a full or empty model. Static getters read the blood_feast and blood_wrath stats
 * with lower bounds and fall back to fixed numbers for other items.
 */
package com.taldania.marrelics.items;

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
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class InexhaustibleChaliceItem extends RelicItem implements ICurioItem {

    public static final String ABILITY_BLOOD_FEAST = "blood_feast";
    public static final String ABILITY_BLOOD_WRATH = "blood_wrath";

    /**
     * This static hook is shared by every chalice stack and stays null until assigned. While it is
     * null, use returns m_19100_ with the stack unchanged.
     */
    public static IDrinkHandler drinkHandler = null;

    @Override
    public RelicData constructDefaultRelicData() {
        // blood_amount starts at 2 and gains 0.889 per upgrade, about 10 after nine. Cooldown
        // starts between 500 and 600 seconds and loses 22.22 per upgrade, 200 less after nine.
        // blood_wrath needs relic level 5 and has max level 4. Over three upgrades its wrath_level
        // climbs from 1 to 4 and its duration from 10 to 21.25. The loot builder has no entries.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_BLOOD_FEAST)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .stat(StatData.builder("blood_amount")
                                        .initialValue(2.0D, 2.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.889D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(600.0D, 500.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -22.22D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_BLOOD_WRATH)
                                .maxLevel(4)
                                .requiredLevel(5)
                                .icon((player, itemStack, s) -> s)
                                .stat(StatData.builder("wrath_level")
                                        .initialValue(1.0D, 1.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(10.0D, 10.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 3.75D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 9, 50))
                .loot(LootData.builder().build())
                .build();
    }

    /**
     * The handler gets the stack, player and level of the use, and its result is returned as is,
     * so it alone decides what happens to the stack.
     */
    public interface IDrinkHandler {
        InteractionResultHolder<ItemStack> handleDrink(ItemStack stack, Player player, Level level);
    }

    /**
     * Checks run mod first, then handler. Both failures return m_19100_ with the stack unchanged.
     * The missing-mod message is sent only when m_5776_ on the level is false.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (!ModList.get().isLoaded("vampirism")) {
            if (!level.m_5776_()) {
                player.m_5661_(
                        Component.m_237115_("message.marrelics.inexhaustible_chalice.requires_vampirism"), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }

        if (drinkHandler == null) {
            return InteractionResultHolder.m_19100_(stack);
        }

        return drinkHandler.handleDrink(stack, player, level);
    }

    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType castType, CastStage stage) {
    }

    /**
     * Only players are processed after the super call.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        super.m_6883_(stack, level, entity, slot, isSelected);

        if (!(entity instanceof Player)) return;

        CompoundTag tag = stack.m_41784_();

        // A stack without the key is marked full, so a new chalice starts full.
        if (!tag.m_128441_("chalice_full")) {
            tag.m_128379_("chalice_full", true);
        }

        // An empty chalice refills once level time reaches chalice_refill_time. With a refill time
        // of 12000, the first call at time 12000 or later sets it full.
        if (!level.m_5776_() && !tag.m_128471_("chalice_full")) {
            long refillTime = tag.m_128454_("chalice_refill_time");
            if (level.m_46467_() >= refillTime) {
                tag.m_128379_("chalice_full", true);
            }
        }

        // Full maps to model data 0 and empty to 1. The tag is written only when the stored value
        // differs, so calls with no change leave it alone.
        int modelData = tag.m_128471_("chalice_full") ? 0 : 1;
        if (tag.m_128451_("CustomModelData") != modelData) {
            tag.m_128405_("CustomModelData", modelData);
        }
    }

    /**
     * The stat is rounded and never falls below 2: 9.001 gives 9, and any other item gives 2.
     */
    public static int getBloodAmount(ItemStack stack) {
        if (stack.m_41720_() instanceof InexhaustibleChaliceItem item) {
            int value = (int) Math.round(item.getAbilityValue(stack, ABILITY_BLOOD_FEAST, "blood_amount"));
            return Math.max(2, value);
        }
        return 2;
    }

    /**
     * The cooldown is rounded to whole seconds, so 577.78 gives 578.
     */
    public static int getCooldownSeconds(ItemStack stack) {
        if (stack.m_41720_() instanceof InexhaustibleChaliceItem item) {
            return (int) Math.round(item.getAbilityValue(stack, ABILITY_BLOOD_FEAST, "cooldown"));
        }
        return 600;
    }

    /**
     * This reads only the tag and, unlike the getters, does not check the item type.
     */
    public static boolean isFull(ItemStack stack) {
        return stack.m_41784_().m_128471_("chalice_full");
    }

    public static int getRelicLevel(ItemStack stack) {
        if (stack.m_41720_() instanceof InexhaustibleChaliceItem item) {
            return item.getLevel(stack);
        }
        return 0;
    }

    /**
     * The result is rounded and at least 1, so 3.0 gives 3.
     */
    public static int getWrathLevel(ItemStack stack) {
        if (stack.m_41720_() instanceof InexhaustibleChaliceItem item) {
            return Math.max(1, (int) Math.round(item.getAbilityValue(stack, ABILITY_BLOOD_WRATH, "wrath_level")));
        }
        return 1;
    }

    /**
     * The result is rounded and at least 10, so 21.25 gives 21.
     */
    public static int getWrathDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof InexhaustibleChaliceItem item) {
            return Math.max(10, (int) Math.round(item.getAbilityValue(stack, ABILITY_BLOOD_WRATH, "duration")));
        }
        return 10;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /**
     * Returning false keeps use-to-equip off, so using the chalice reaches the drink path in
     * m_7203_ instead of putting it on.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return false;
    }
}
