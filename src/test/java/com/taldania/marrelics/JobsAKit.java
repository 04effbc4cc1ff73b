package com.taldania.marrelics;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.network.packets.abilities.SpellCastPacket;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.RegistryObject;

import top.theillusivec4.curios.api.CuriosApi;

/** What the J05-J11 tests share: relic stacks with fixed stats, equipping, casting, messages and a foe. */
final class JobsAKit {
    /** A plain hostile mob of 20 health. */
    static final class Foe extends Monster {
        @SuppressWarnings("unchecked")
        Foe(EntityType<?> type, Level level) {
            super((EntityType<? extends Monster>) type, level);
        }
    }

    static final EntityType<Foe> FOE = EntityType.Builder.<Foe>m_20704_(Foe::new, MobCategory.MISC)
            .m_20699_(0.6F, 1.95F).m_20712_("foe");

    private JobsAKit() {
    }

    /** A relic stack at the given level. */
    static ItemStack relic(RegistryObject<Item> item, int level) {
        ItemStack stack = new ItemStack(item.get());
        ((IRelicItem) item.get()).setLevel(stack, level);
        return stack;
    }

    /** Fixes a stat's rolled initial value (relic tag abilities.<ability>.stats.<stat>), no points spent. */
    static ItemStack stat(ItemStack stack, String ability, String stat, double value) {
        CompoundTag relic = stack.m_41784_().m_128469_("relic");
        CompoundTag abilities = relic.m_128469_("abilities");
        CompoundTag entry = abilities.m_128469_(ability);
        CompoundTag stats = entry.m_128469_("stats");
        stats.m_128347_(stat, value);
        entry.m_128365_("stats", stats);
        abilities.m_128365_(ability, entry);
        relic.m_128365_("abilities", abilities);
        stack.m_41784_().m_128365_("relic", relic);
        return stack;
    }

    static void equip(LivingEntity entity, String slot, ItemStack stack) {
        CuriosApi.getCuriosInventory(entity).resolve().orElseThrow().setEquippedCurio(slot, 0, stack);
    }

    /** Casts the ability as the Relics client packet does. */
    static void cast(ServerPlayer player, Item relic, String ability) {
        new SpellCastPacket(relic, ability).handle(() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player));
    }

    /** The translation key of the last message the player received. */
    static String lastKey(Player player) {
        List<Player.Message> messages = player.receivedMessages();
        return ((MutableComponent) messages.get(messages.size() - 1).text()).key();
    }

    /** A hostile mob added to the level at (x, 0, z); the player looks along +z from (0.5, 0, 0.5). */
    static Foe foe(ServerLevel level, double x, double z) {
        Foe foe = FOE.m_20615_(level);
        foe.m_6034_(x, 0.0D, z);
        level.m_7967_(foe);
        return foe;
    }
}
