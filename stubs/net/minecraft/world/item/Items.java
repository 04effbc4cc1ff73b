// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla items the mod names. */
public class Items {
    public static final Item f_42110_ = register("emerald_block", new Item(new Item.Properties())); // EMERALD_BLOCK
    /**
     * A plain Item here, unlike Minecraft's ShieldItem.
     */
    public static final Item f_42740_ = register("shield", new Item(new Item.Properties())); // SHIELD
    public static final Item f_42741_ = register("elytra", new ElytraItem(new Item.Properties())); // ELYTRA
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties())); // TOTEM_OF_UNDYING

    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), item);
        return item;
    }
}
