package com.taldania.marrelics;

import com.mojang.authlib.GameProfile;
import com.taldania.marrelics.example.ExampleHost;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.network.packets.abilities.SpellCastPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/** What the J12-J19 tests share: a floor, other players, wearing and casting relics, melee hits. */
final class JobsBSupport {
    private JobsBSupport() {
    }

    /** A sandstone floor at y = -1 under x, z in -20..20, so the entities standing at y = 0 stay there. */
    static void floor(ServerLevel level) {
        for (int x = -20; x <= 20; x++)
            for (int z = -20; z <= 20; z++)
                level.m_7731_(new BlockPos(x, -1, z), Blocks.f_50062_.m_49966_(), 3);
    }

    /** Another player logged in at (x, 0, z). */
    static ServerPlayer player(ExampleHost.Game game, String name, double x, double z) {
        ServerPlayer other = new ServerPlayer(game.server(), game.level(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        other.m_6034_(x, 0, z);
        game.server().m_6846_().placeNewPlayer(other);
        return other;
    }

    /** A plain hostile mob type (not in the registries), for victims that are not players. */
    static final EntityType<EnderMan> FOE = EntityType.Builder.<EnderMan>m_20704_(EnderMan::new, MobCategory.MISC)
            .m_20699_(0.6F, 2.9F).m_20712_("test_foe");

    /** A hostile mob added to the level at (x, 0, z). */
    static EnderMan foe(ServerLevel level, double x, double z) {
        EnderMan mob = FOE.m_20615_(level);
        mob.m_6034_(x, 0, z);
        level.m_7967_(mob);
        return mob;
    }

    /** Wears the relic at the given level in the named curio slot; returns the worn stack. */
    static ItemStack wear(LivingEntity wearer, String slot, Item relic, int level) {
        ItemStack stack = new ItemStack(relic);
        ((IRelicItem) relic).setLevel(stack, level);
        CuriosApi.getCuriosInventory(wearer).ifPresent(curios -> curios.setEquippedCurio(slot, 0, stack));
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

    /** A melee hit of the attacker on the victim, with the hurt cooldown over; true when it landed. */
    static boolean hit(LivingEntity victim, LivingEntity attacker, float amount) {
        victim.f_19802_ = 0;
        return victim.m_6469_(victim.m_269291_().m_269333_(attacker), amount);
    }
}
