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
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/** What the compat tests (J34-J37) share: an optional mod marked loaded, relics, a mob, casts. */
final class CompatKit {
    /** A hostile mob of 20 health and no goals. */
    static final class Grunt extends Monster {
        @SuppressWarnings("unchecked")
        Grunt(EntityType<?> type, Level level) {
            super((EntityType<? extends Monster>) type, level);
        }
    }

    static final EntityType<Grunt> GRUNT = EntityType.Builder.<Grunt>m_20704_(Grunt::new, MobCategory.MISC)
            .m_20699_(0.6F, 1.95F).m_20712_("compat_grunt");

    private CompatKit() {
    }

    /** Runs the body with the mods marked loaded, and marks them unloaded after (the JVM is shared). */
    static void withMods(Runnable body, String... modIds) {
        for (String id : modIds) ModList.get().setLoaded(id, true);
        try {
            body.run();
        } finally {
            for (String id : modIds) ModList.get().setLoaded(id, false);
        }
    }

    static Grunt grunt(ServerLevel level, double x, double z) {
        Grunt grunt = GRUNT.m_20615_(level);
        grunt.m_6034_(x, 0.0D, z);
        level.m_7967_(grunt);
        return grunt;
    }

    /** A relic stack at the given level. */
    static ItemStack relic(Item relic, int level) {
        ItemStack stack = new ItemStack(relic);
        ((IRelicItem) relic).setLevel(stack, level);
        return stack;
    }

    /** Fixes a stat's rolled value (relic tag abilities.<ability>.stats.<stat>), no points spent. */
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

    /** Wears the stack in the named curio slot; returns the worn stack. */
    static ItemStack wear(LivingEntity wearer, String slot, ItemStack stack) {
        CuriosApi.getCuriosInventory(wearer).ifPresent(curios -> curios.setEquippedCurio(slot, 0, stack));
        return CuriosApi.getCuriosInventory(wearer).resolve().flatMap(curios -> curios.findFirstCurio(stack.m_41720_()))
                .map(SlotResult::stack).orElseThrow();
    }

    /** Casts the ability as the game does: the client's cast packet handled on the server. */
    static void cast(ServerPlayer caster, Item relic, String ability) {
        new SpellCastPacket(relic, ability).handle(() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, caster));
    }

    static List<String> messageKeys(Player player) {
        return player.receivedMessages().stream().map(m -> ((MutableComponent) m.text()).key()).toList();
    }

    /** The player's own melee swing on the victim, with the victim's hurt cooldown over. */
    static boolean swing(Player player, LivingEntity victim, float amount) {
        victim.f_19802_ = 0;
        return victim.m_6469_(player.m_269291_().m_269075_(player), amount);
    }

    /** A mob's melee hit on the victim, hurt cooldown over. */
    static boolean maul(LivingEntity attacker, LivingEntity victim, float amount) {
        victim.f_19802_ = 0;
        return victim.m_6469_(victim.m_269291_().m_269333_(attacker), amount);
    }
}
