// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** A count of an item with an optional NBT tag. */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null); // EMPTY

    // What an empty stack holds.
    private static final Item AIR = new Item(new Item.Properties());

    @Nullable private final Item item;
    private int count;
    @Nullable private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** Reads a stack written by {@link #m_41739_}; empty when the id is unknown. */
    public static ItemStack m_41712_(CompoundTag nbt) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(nbt.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, nbt.m_128451_("Count"));
        if (nbt.m_128441_("tag")) stack.tag = nbt.m_128469_("tag").m_6426_();
        return stack;
    }

    /** Writes id, Count and tag into the given compound and returns it. */
    public CompoundTag m_41739_(CompoundTag nbt) {
        ResourceLocation id = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        nbt.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Count is written as an int, unlike Minecraft 1.20.1, which writes it as a byte.
        nbt.m_128405_("Count", count);
        if (tag != null) nbt.m_128365_("tag", tag.m_6426_());
        return nbt;
    }

    public boolean m_41619_() { return item == null || count <= 0; } // isEmpty
    public Item m_41720_() { return m_41619_() ? AIR : item; } // getItem

    // host: getTooltipLines: the item's own lines (appendHoverText), then Forge's ItemTooltipEvent.
    public List<Component> m_41651_(@Nullable Player player, TooltipFlag flag) {
        // Only the item's lines and the event, unlike Minecraft, which first adds the hover name.
        List<Component> lines = new ArrayList<>();
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    public boolean m_150930_(Item other) { return m_41720_() == other; } // is
    public void m_41764_(int count) { this.count = count; } // setCount
    public void m_41774_(int n) { count -= n; } // shrink

    public ItemStack m_41777_() { // copy
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    @Nullable public CompoundTag m_41783_() { return tag; } // getTag

    public CompoundTag m_41784_() { // getOrCreateTag
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41749_(String key) { // removeTagKey
        if (tag != null) {
            tag.m_128473_(key);
        }
    }

    /** Forge: whether the stack works as an elytra for the entity. */
    public boolean canElytraFly(LivingEntity entity) {
        // Ignores durability, unlike Forge's ElytraItem, which refuses an elytra one use from
        // breaking.
        return m_41720_() instanceof ElytraItem;
    }

    @Override public String toString() { return count + " " + (item == null ? "air" : item) + (tag == null ? "" : " " + tag); }
}
