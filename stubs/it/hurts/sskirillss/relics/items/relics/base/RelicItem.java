// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base;

import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Base of the relic items: a single item that can be worn as a curio. Ability cooldowns count
 * down by one each server tick the stack is ticked, worn in a curio slot (curioTick) or carried in
 * the inventory (the inventory tick, m_6883_).
 */
public abstract class RelicItem extends Item implements IRelicItem, ICurioItem {
    private RelicData relicData;

    public RelicItem() {
        super(new Item.Properties());
    }

    @Override
    public RelicData getRelicData() {
        if (relicData == null) {
            relicData = constructDefaultRelicData();
        }
        return relicData;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        if (!level.m_5776_()) {
            tickCooldowns(stack);
        }
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        if (!slotContext.entity().m_9236_().m_5776_()) {
            tickCooldowns(stack);
        }
    }

    private void tickCooldowns(ItemStack stack) {
        AbilitiesData abilities = getAbilitiesData();
        if (abilities == null) return;
        for (String ability : abilities.getAbilities().keySet()) {
            int cooldown = getAbilityCooldown(stack, ability);
            if (cooldown > 0) {
                setAbilityCooldown(stack, ability, cooldown - 1);
            }
        }
    }
}
