package com.taldania.marrelics;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.taldania.marrelics.example.ExampleHost;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.network.packets.abilities.SpellCastPacket;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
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

/**
 * What the tests share: a test mob, other players, relic stacks with fixed stats, wearing and
 * casting relics, received messages, melee hits, optional mods marked loaded, and frames read back.
 * The host lays a floor at y = -1 under x, z in -48..48, so mobs and players at y = 0 stay put. A
 * packet sent to the client reaches its client state on the next client tick.
 */
final class TestKit {
    /** A zombie-sized hostile mob (not neutral: it hunts summons on sight) of 20 health and no goals. */
    static final class Foe extends Monster {
        /**
         * The factory hands over EntityType<?>, and Monster needs a type of a Monster subclass,
         * hence the unchecked cast.
         */
        @SuppressWarnings("unchecked")
        Foe(EntityType<?> type, Level level) {
            super((EntityType<? extends Monster>) type, level);
        }
    }

    /** The type of {@link Foe} (not in the registries). */
    static final EntityType<Foe> FOE = EntityType.Builder.<Foe>m_20704_(Foe::new, MobCategory.MISC)
            .m_20699_(0.6F, 1.95F).m_20712_("test_foe");

    private TestKit() {
    }

    /** A foe added to the level at (x, 0, z); the player stands at (0.5, 0, 0.5) looking along +z. */
    static Foe foe(ServerLevel level, double x, double z) {
        // FOE is not looked up in any registry; it is built in this class and used directly.
        Foe foe = FOE.m_20615_(level);
        foe.m_6034_(x, 0.0D, z);
        level.m_7967_(foe);
        return foe;
    }

    /** Another player logged in at (x, 0, z). */
    static ServerPlayer player(ExampleHost.Game game, String name, double x, double z) {
        // The UUID comes from the name's bytes, so the same name gives the same id on every run,
        // and two players with one name collide.
        ServerPlayer other = new ServerPlayer(game.server(), game.level(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        other.m_6034_(x, 0, z);
        game.server().m_6846_().placeNewPlayer(other);
        return other;
    }

    /** A relic stack at the given level. */
    static ItemStack relic(Item relic, int level) {
        ItemStack stack = new ItemStack(relic);
        ((IRelicItem) relic).setLevel(stack, level);
        return stack;
    }

    /** Fixes a stat's rolled value (relic tag abilities.<ability>.stats.<stat>), no points spent; returns the stack. */
    static ItemStack stat(ItemStack stack, String ability, String stat, double value) {
        // Each tag on the path relic.abilities.<ability>.stats is written back into its parent,
        // innermost first, so the path is stored even if it did not exist before.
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

    /** Puts the stack in the first slot of the named curio slot type (the empty stack takes it off). */
    static void equip(LivingEntity wearer, String slot, ItemStack stack) {
        // Only slot index 0 is used. orElseThrow fails for a wearer without a curios inventory.
        CuriosApi.getCuriosInventory(wearer).resolve().orElseThrow().setEquippedCurio(slot, 0, stack);
    }

    /** Wears the relic at the given level in the named curio slot; returns the worn stack. */
    static ItemStack wear(LivingEntity wearer, String slot, Item relic, int level) {
        equip(wearer, slot, relic(relic, level));
        // Returns the first stack of that item in any slot. This is the one just equipped unless
        // the relic is also worn elsewhere.
        return CuriosApi.getCuriosInventory(wearer).resolve().flatMap(curios -> curios.findFirstCurio(relic))
                .map(SlotResult::stack).orElseThrow();
    }

    /** Casts the ability as the game does: the client's cast packet handled on the server. */
    static void cast(ServerPlayer caster, Item relic, String ability) {
        // The packet's server-side handling runs directly, with the caster as sender, without
        // going through the network.
        new SpellCastPacket(relic, ability).handle(() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, caster));
    }

    /** The translation keys of the messages the player received, oldest first. */
    static List<String> messageKeys(Player player) {
        // Each message text is cast to MutableComponent, and any other kind of text throws.
        return player.receivedMessages().stream().map(m -> ((MutableComponent) m.text()).key()).toList();
    }

    /** The translation key of the last message the player received. */
    static String lastKey(Player player) {
        List<String> keys = messageKeys(player);
        // Fails for a player who has received no messages.
        return keys.get(keys.size() - 1);
    }

    /** The player's own melee swing (a player attack) on the victim, hurt cooldown over; true when it landed. */
    static boolean swing(Player player, LivingEntity victim, float amount) {
        // Cleared before the blow, so several hits in the same tick are not ignored.
        victim.f_19802_ = 0;
        return victim.m_6469_(player.m_269291_().m_269075_(player), amount);
    }

    /** A melee hit dealt as a mob attack (also by a player) on the victim, hurt cooldown over; true when it landed. */
    static boolean hit(LivingEntity attacker, LivingEntity victim, float amount) {
        victim.f_19802_ = 0;
        return victim.m_6469_(victim.m_269291_().m_269333_(attacker), amount);
    }

    /** Runs the body with the mods marked loaded, and marks them unloaded after (the JVM is shared). */
    static void withMods(Runnable body, String... modIds) {
        // The mods are marked before the body and unmarked in finally, so a failing body never
        // leaves them marked for later tests.
        for (String id : modIds) ModList.get().setLoaded(id, true);
        try {
            body.run();
        } finally {
            for (String id : modIds) ModList.get().setLoaded(id, false);
        }
    }

    /** Draws one frame (from behind the player when thirdPerson) and returns what it drew. */
    static Map<String, Integer> frame(Minecraft mc, boolean thirdPerson) {
        // The camera goes back to first person even if the frame throws, so later frames always
        // start from first person.
        mc.f_91066_.setCameraType(thirdPerson ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
        try {
            mc.renderFrame(0.5F);
        } finally {
            mc.f_91066_.setCameraType(CameraType.FIRST_PERSON);
        }
        return drawn(mc);
    }

    /** Vertices per render type (its name, with its texture) written or drawn since the frame began. */
    static Map<String, Integer> drawn(Minecraft mc) {
        Map<String, Integer> drawn = new LinkedHashMap<>();
        // Vertices still held in the buffer source and those already drawn are summed per name, so
        // a type found in both counts both.
        for (Map.Entry<RenderType, BufferBuilder> e : mc.m_91269_().m_110104_().recorded().entrySet())
            drawn.merge(e.getKey().toString(), e.getValue().vertices().size(), Integer::sum);
        for (Map.Entry<RenderType, List<BufferBuilder.Vertex>> e : RenderType.drawn().entrySet())
            drawn.merge(e.getKey().toString(), e.getValue().size(), Integer::sum);
        return drawn;
    }

    /** Vertices drawn in render types whose name contains the given text (e.g. a texture file). */
    static int count(Map<String, Integer> drawn, String name) {
        // This is a plain substring match: "glow" counts both "marrelics_ground_glow" and
        // "marrelics_arcane_glow".
        return drawn.entrySet().stream().filter(e -> e.getKey().contains(name)).mapToInt(Map.Entry::getValue).sum();
    }
}
