// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.common.capability;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.storage.loot.LootContext;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The curio behaviour of a worn stack whose item is an ICurioItem. Curios asks it each tick and
 * for the loot, piglin, enderman and powdered-snow questions; the items of this mod give none of
 * those bonuses, so those answers are the no-bonus ones.
 */
public class ItemizedCurioCapability {
    private final ICurioItem curioItem;
    private final ItemStack stack;

    // host: made by the Curios stand-in for each worn ICurioItem stack it ticks.
    public ItemizedCurioCapability(ICurioItem curioItem, ItemStack stack) {
        this.curioItem = curioItem;
        this.stack = stack;
    }

    public void curioTick(SlotContext slotContext) {
        curioItem.curioTick(slotContext, stack);
    }

    /**
     * Fixed at 0 here whatever the item says, and the three checks below are fixed at false;
     * Curios asks the wrapped ICurioItem for each.
     */
    public int getFortuneLevel(SlotContext slotContext, LootContext lootContext) {
        return 0;
    }

    public int getLootingLevel(SlotContext slotContext, DamageSource source, LivingEntity target, int baseLooting) {
        return 0;
    }

    public boolean makesPiglinsNeutral(SlotContext slotContext) {
        return false;
    }

    public boolean isEnderMask(SlotContext slotContext, EnderMan enderMan) {
        return false;
    }

    public boolean canWalkOnPowderedSnow(SlotContext slotContext) {
        return false;
    }
}
