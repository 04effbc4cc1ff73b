package com.taldania.marrelics;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.network.packets.abilities.SpellCastPacket;

import java.util.List;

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

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * What the J20-J27 tests share: a plain mob, relic stacks, wearing, casting and hitting. A packet
 * sent to the client reaches its client state two client ticks later here: the channel queues the
 * handler, and the handler's enqueueWork queues its work once more.
 */
final class JobsCKit {
    /** A hostile mob of 20 health and no goals. */
    static final class Brute extends Monster {
        @SuppressWarnings("unchecked")
        Brute(EntityType<?> type, Level level) {
            super((EntityType<? extends Monster>) type, level);
        }
    }

    static final EntityType<Brute> BRUTE = EntityType.Builder.<Brute>m_20704_(Brute::new, MobCategory.MISC)
            .m_20699_(0.6F, 1.95F).m_20712_("brute");

    private JobsCKit() {
    }

    /** A mob added to the level at (x, 0, z). */
    static Brute brute(ServerLevel level, double x, double z) {
        Brute brute = BRUTE.m_20615_(level);
        brute.m_6034_(x, 0.0D, z);
        level.m_7967_(brute);
        return brute;
    }

    /** A relic stack at the given level. */
    static ItemStack relic(Item relic, int level) {
        ItemStack stack = new ItemStack(relic);
        ((IRelicItem) relic).setLevel(stack, level);
        return stack;
    }

    /** Wears the relic at the given level in the named curio slot; returns the worn stack. */
    static ItemStack wear(LivingEntity wearer, String slot, Item relic, int level) {
        CuriosApi.getCuriosInventory(wearer).ifPresent(curios -> curios.setEquippedCurio(slot, 0, relic(relic, level)));
        return CuriosApi.getCuriosInventory(wearer).resolve().flatMap(curios -> curios.findFirstCurio(relic))
                .map(SlotResult::stack).orElseThrow();
    }

    /** Casts the ability as the game does: the client's cast packet handled on the server. */
    static void cast(ServerPlayer caster, Item relic, String ability) {
        new SpellCastPacket(relic, ability).handle(() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, caster));
    }

    /** The translation keys of the messages the player received, oldest first. */
    static List<String> messageKeys(Player player) {
        return player.receivedMessages().stream().map(m -> ((MutableComponent) m.text()).key()).toList();
    }

    /** The player's own melee swing on the victim, with the victim's hurt cooldown over. */
    static boolean swing(Player player, LivingEntity victim, float amount) {
        victim.f_19802_ = 0;
        return victim.m_6469_(player.m_269291_().m_269075_(player), amount);
    }

    /** A melee hit of a mob (or another player, as a mob attack) on the victim, hurt cooldown over. */
    static boolean maul(LivingEntity attacker, LivingEntity victim, float amount) {
        victim.f_19802_ = 0;
        return victim.m_6469_(victim.m_269291_().m_269333_(attacker), amount);
    }
}
