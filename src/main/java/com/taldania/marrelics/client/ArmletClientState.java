/*
 * At the end of each client tick, decides for every player in the level whether their equipped
 * armlet is switched on and records the game tick when burning began. glow and isBurning read that
 * record. Starting and stopping burning spawn a flare or a gutter only for players who were
 * already present on the previous processed tick, so newly loaded players start quietly. While
 * burning, sparks trickle from the forearm if the player is near the camera. The forearm point
 * comes from ArmletOfPainVisuals when it has one, otherwise from the body rotation.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.client.render.ArmletOfPainVisuals;
import com.taldania.marrelics.items.ArmletOfPainItem;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModParticles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Tracks which players have a switched-on armlet and spawns the
 * forearm sparks around them.
 */
@Mod.EventBusSubscriber(
        modid = "marrelics",
        value = Dist.CLIENT
)
public final class ArmletClientState {
    /**
     * Game tick when each player's burning began, possibly backdated 20 ticks so the glow is
     * already full.
     */
    private static final Map<UUID, Long> BURNING_SINCE = new HashMap<>();
    /**
     * Players present on the last processed tick, used to tell a real switch-on from a player who
     * has just come into view.
     */
    private static final Set<UUID> KNOWN = new HashSet<>();

    /** Sparks only trickle within 48 blocks of the camera. */
    private static final double SPARK_RANGE_SQR = 48 * 48;

    private ArmletClientState() {
    }

    /** 0→1 over the first second of burning. */
    public static float glow(Player player, float partialTicks) {
        Long since = BURNING_SINCE.get(player.m_20148_());
        if (since == null) {
            return 0f;
        }
        double age = player.m_9236_().m_46467_() + partialTicks - since;
        // Example: 10 ticks after the start with partialTicks 0 gives 0.5; a backdated start gives
        // 1 at once.
        return (float) Mth.m_14008_(age / 20.0, 0.0, 1.0);
    }

    public static boolean isBurning(Player player) {
        return BURNING_SINCE.containsKey(player.m_20148_());
    }

    public static ItemStack findArmlet(Player player) {
        // If the armlet item isn't registered, the empty stack is returned and the Curios lookup
        // is skipped.
        if (!ModItems.ARMLET_OF_PAIN.isPresent()) {
            return ItemStack.f_41583_;
        }
        // Returns the first matching curio's stack, or the empty stack when the player has no
        // curios inventory or no armlet.
        return CuriosApi.getCuriosInventory(player)
                .<ICuriosItemHandler>resolve()
                .flatMap(curios -> curios.findFirstCurio(ModItems.ARMLET_OF_PAIN.get()))
                .<ItemStack>map(SlotResult::stack)
                .orElse(ItemStack.f_41583_);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the end phase is handled, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Without a level all state is dropped, so the next world starts with no known players
            // and no flares on its first tick.
            clearAll();
            return;
        }
        // While paused, nothing changes, including KNOWN.
        if (minecraft.m_91104_()) {
            return;
        }
        long now = level.m_46467_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();

        Set<UUID> present = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            UUID id = player.m_20148_();
            present.add(id);
            // Burning requires the player checks below and an equipped armlet that is switched on;
            // an empty stack from findArmlet is passed in the same way.
            boolean burning = player.m_6084_()
                    && !player.m_5833_()
                    && ArmletOfPainItem.isSwitchedOn(findArmlet(player));
            boolean known = KNOWN.contains(id);
            Long since = BURNING_SINCE.get(id);

            if (burning) {
                if (since == null) {
                    // The startup flare needs the player to have been
                    // present last tick. Newly-appeared players (just
                    // loaded, or just entered tracking range) start
                    // silently at full glow, or they would re-flare on
                    // every approach.
                    since = known ? now : now - 20L;
                    BURNING_SINCE.put(id, since);
                    if (known) {
                        flare(level, player);
                    }
                }
                // The trickle is distance-gated; the startup flare is not.
                if (player.m_20238_(camera) < SPARK_RANGE_SQR) {
                    trickle(minecraft, level, player, now - since);
                }
            } else if (since != null) {
                BURNING_SINCE.remove(id);
                // Going dark shows a gutter only for players seen last tick.
                if (known) {
                    gutter(level, player);
                }
            }
        }
        // KNOWN becomes this tick's players, and records for players who left are dropped, so a
        // returning player counts as new and starts silently.
        KNOWN.clear();
        KNOWN.addAll(present);
        BURNING_SINCE.keySet().retainAll(present);
    }

    public static void clearAll() {
        BURNING_SINCE.clear();
        KNOWN.clear();
    }

    /** Last recorded arm position if there is one, otherwise an estimate from the body rotation. */
    private static Vec3 forearm(Player player) {
        // Asks for the position recorded for this player at the current game tick.
        Vec3 seen = ArmletOfPainVisuals.lastSeen(player.m_20148_(), player.m_9236_().m_46467_());
        if (seen != null) {
            return seen;
        }
        // Fallback: 0.36 blocks to the side of the main arm along the body yaw, at 0.62 height
        // when crouching and 0.82 otherwise.
        double yaw = Math.toRadians(player.f_20883_);
        double side = player.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;
        double height = player.m_6047_() ? 0.62 : 0.82;
        return player.m_20182_().m_82520_(
                Math.cos(yaw) * 0.36 * side,
                height,
                Math.sin(yaw) * 0.36 * side);
    }

    private static void trickle(Minecraft minecraft, ClientLevel level, Player player, long age) {
        RandomSource random = level.f_46441_;
        // During the first 20 ticks two sparks spawn each tick; after that there is a 45% chance
        // of one.
        int count = age < 20 ? 2 : (random.m_188501_() < 0.45f ? 1 : 0);
        if (player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
            // Own sparks in first person are thinned out so they don't crowd the camera.
            count = random.m_188501_() < 0.3f ? Math.min(count, 1) : 0;
        }
        Vec3 at = forearm(player);
        for (int i = 0; i < count; i++) {
            level.m_7106_(
                    ModParticles.ARMLET_SPARK.get(),
                    at.f_82479_ + (random.m_188500_() - 0.5) * 0.25,
                    at.f_82480_ + (random.m_188500_() - 0.5) * 0.3,
                    at.f_82481_ + (random.m_188500_() - 0.5) * 0.25,
                    (random.m_188500_() - 0.5) * 0.02,
                    0.02 + random.m_188500_() * 0.03,
                    (random.m_188500_() - 0.5) * 0.02);
        }
    }

    /**
     * An 18-spark burst fanning out horizontally at random angles, mostly rising since the
     * vertical speed is biased upward.
     */
    private static void flare(ClientLevel level, Player player) {
        RandomSource random = level.f_46441_;
        Vec3 at = forearm(player);
        for (int i = 0; i < 18; i++) {
            double angle = random.m_188500_() * Math.PI * 2;
            double speed = 0.08 + random.m_188500_() * 0.08;
            level.m_7106_(
                    ModParticles.ARMLET_SPARK.get(),
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    Math.cos(angle) * speed,
                    (random.m_188500_() - 0.3) * 0.1,
                    Math.sin(angle) * speed);
        }
    }

    /**
     * Eight sparks scattered around the forearm, all moving downward.
     */
    private static void gutter(ClientLevel level, Player player) {
        RandomSource random = level.f_46441_;
        Vec3 at = forearm(player);
        for (int i = 0; i < 8; i++) {
            level.m_7106_(
                    ModParticles.ARMLET_SPARK.get(),
                    at.f_82479_ + (random.m_188500_() - 0.5) * 0.2,
                    at.f_82480_ + (random.m_188500_() - 0.5) * 0.2,
                    at.f_82481_ + (random.m_188500_() - 0.5) * 0.2,
                    (random.m_188500_() - 0.5) * 0.04,
                    -0.02 - random.m_188500_() * 0.03,
                    (random.m_188500_() - 0.5) * 0.04);
        }
    }
}
