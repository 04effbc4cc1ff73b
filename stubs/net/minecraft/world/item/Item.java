// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** An item type. Forge's IForgeItem defaults the mod uses are written here directly. */
public class Item implements ItemLike {
    // The ids of the main-hand attack damage and attack speed modifiers.
    protected static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID f_41375_ = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");

    /**
     * Ignores the properties, unlike Minecraft, which reads stack size, durability and more from
     * them.
     */
    public Item(Item.Properties properties) {
    }

    public Item m_5456_() { return this; }

    /** A stack of one of this item. */
    public ItemStack m_7968_() { return new ItemStack(this); }

    /** Right click with the item: passes by default. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** Called each tick for a stack in an entity's inventory. */
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    /** hurtEnemy: a melee hit on the target with this item; false when the item does nothing. */
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    /** Adds tooltip lines. */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** canFitInsideContainerItems: whether the stack may go into bundles and shulker boxes. */
    public boolean m_142095_() {
        return true;
    }

    /** Forge: the attribute modifiers of a stack in a slot (none for a plain item). */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return ImmutableMultimap.of();
    }

    /** Forge: whether a player may drop the stack. */
    public boolean onDroppedByPlayer(ItemStack item, Player player) {
        return true;
    }

    /** The item's registry path, as vanilla prints it. */
    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    /** Settings given to an item's constructor. */
    public static class Properties {
        public Properties() {
        }
    }
}
