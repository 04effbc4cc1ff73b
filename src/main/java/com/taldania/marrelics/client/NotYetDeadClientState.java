/*
 * Keeps short-lived client-side visual state for the "not yet dead" effect. onVisual receives
 * server visual packets and records dashes, ghost strikes, dodge windows and freezes, keyed by
 * owner UUID or entity id and stamped with the level's current tick. It also spawns CHRONO_SPARK
 * bursts. tick() ages those records, emits follow-up particles and afterimages, and drops expired
 * entries. Render code reads the state through ghosts(), afterimages(), dashLunge, isDodging,
 * getDodgeFade, flash and isFrozen, and clearAll() resets every map, list and the held look
 * together.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.client.render.NotYetDeadEpicFight;
import com.taldania.marrelics.network.packet.NotYetDeadVisualS2CPacket;
import com.taldania.marrelics.registry.ModParticles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class NotYetDeadClientState {

    public static final ResourceLocation WHITE =
            new ResourceLocation("marrelics", "textures/misc/white.png");

    /**
     * Length of a dodge window: onVisual sets the end tick to now + 12, and the fade and flash
     * curves are measured against this length.
     */
    public static final int DODGE_TICKS = 12;
    /**
     * The flash covers only the first 4 of the 12 dodge ticks.
     */
    public static final int FLASH_TICKS = 4;
    public static final int GHOST_TICKS = 12;
    /**
     * tick() spawns impact sparks when a ghost's age equals 6 and removes the ghost once its age
     * exceeds GHOST_TICKS.
     */
    public static final int GHOST_IMPACT_TICK = 6;
    public static final int REPLAY_LEAD_TICKS = 6;
    /**
     * Read once at class load; every call into NotYetDeadEpicFight is guarded by it.
     */
    private static final boolean EPIC_FIGHT = ModList.get().isLoaded("epicfight");

    public static final float GHOST_RED = 0.70F;
    public static final float GHOST_GREEN = 0.45F;
    public static final float GHOST_BLUE = 1.00F;
    public static final float GHOST_ALPHA = 0.22F;

    public static final float GLOW_RED = 0.55F;
    public static final float GLOW_GREEN = 0.20F;
    public static final float GLOW_BLUE = 1.00F;
    public static final float GLOW_ALPHA = 0.22F;

    /**
     * tick() keeps an afterimage while now - start <= 7, so each one survives eight tick stamps.
     */
    public static final int AFTERIMAGE_TICKS = 7;

    /**
     * A dash plays from age 0 to age 10 and is removed on the tick its age reaches 10, after the
     * arrival gate.
     */
    private static final int DASH_TICKS = 10;

    private record Dash(long start, Vec3 from, Vec3 dir) {}

    public record Ghost(long start, UUID owner, int targetId, Vec3 pos, float yaw,
                        ItemStack weapon, boolean leftHanded) {}

    /**
     * epicFightPose is typed as Object so this record needs no Epic Fight types; it stays null
     * when that mod is not loaded.
     */
    public record Afterimage(long start, UUID owner, Vec3 pos, float yaw, float lunge,
                                    float limbSwing, float limbSwingAmount, @Nullable Object epicFightPose) {}

    /**
     * One dash per owner, so a new dash packet replaces any dash still running.
     */
    private static final Map<UUID, Dash> DASHES = new HashMap<>();
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    private static final List<Afterimage> AFTERIMAGES = new ArrayList<>();
    /**
     * Owner to exclusive end tick of the dodge window.
     */
    private static final Map<UUID, Long> DODGES = new HashMap<>();
    /**
     * Entity id to exclusive end tick of the freeze; entries are cleared lazily by tick().
     */
    private static final Map<Integer, Long> FROZEN = new HashMap<>();

    /**
     * Pair of floats captured from the local player when it is frozen, kept until releaseLook or
     * clearAll.
     */
    @Nullable
    private static float[] heldLook;

    private NotYetDeadClientState() {}

    public static void onVisual(NotYetDeadVisualS2CPacket msg) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets arriving with no level loaded are dropped, since every record needs the level's
        // tick stamp.
        if (level == null) {
            return;
        }
        long now = level.m_46467_();

        switch (msg.kind()) {
            // dash: opening gate at the start point
            case 0 -> {
                Vec3 from = new Vec3(msg.x(), msg.y(), msg.z());
                Vec3 dir = new Vec3(msg.dirX(), msg.dirY(), msg.dirZ());
                DASHES.put(msg.owner(), new Dash(now, from, dir));
                Player self = level.m_46003_(msg.owner());
                // Falls back to a 1.8 height when the owner is not loaded on this client.
                double height = self != null ? self.m_20206_() : 1.8D;
                // The opening ring sits at mid-height with radius 0.42 × height; for a height of
                // 1.8 that is about 0.76 blocks, carrying 30 sparks.
                spawnGate(level, from.m_82520_(0.0D, height * 0.5D, 0.0D), dir, height * 0.42, 30, 0.035);
            }
            // ghost strike beside the target; dirX picks the side
            case 1 -> {
                Entity target = level.m_6815_(msg.targetId());
                Player owner = level.m_46003_(msg.owner());
                if (target == null || owner == null) {
                    return;
                }
                // Only the sign of dirX is used, and a zero counts as the positive side.
                double side = msg.dirX() < 0.0F ? -1.0D : 1.0D;
                GHOSTS.add(ghostBeside(now, owner, target, side));
            }
            // dodge
            case 2 -> {
                // A repeated dodge overwrites the end tick, restarting the full 12-tick window.
                DODGES.put(msg.owner(), now + DODGE_TICKS);
                Player player = level.m_46003_(msg.owner());
                // Uses the player's live position when loaded, otherwise the coordinates carried
                // in the packet.
                Vec3 feet = player != null ? player.m_20182_() : new Vec3(msg.x(), msg.y(), msg.z());
                double height = player != null ? player.m_20206_() : 1.8D;
                rain(level, feet, height, 18);
            }
            // freeze; x carries the duration in ticks
            case 3 -> {
                // x is truncated to whole ticks; for example x = 20.0 freezes the target until now
                // + 20.
                FROZEN.put(msg.targetId(), now + (long) msg.x());
                LocalPlayer local = Minecraft.m_91087_().f_91074_;
                // Captures only when this client's own player is the target and nothing is held
                // yet, so a second freeze keeps the first captured pair.
                if (local != null && local.m_19879_() == msg.targetId() && heldLook == null) {
                    heldLook = new float[]{local.m_146908_(), local.m_146909_()};
                }
            }
            default -> {}
        }
    }

    public static void tick() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level, all state is dropped so nothing carries over into the next level.
        if (level == null) {
            clearAll();
            return;
        }
        long now = level.m_46467_();
        if (EPIC_FIGHT) {
            // Runs before the dash loop, so afterimages captured below see this tick's recorded
            // poses.
            NotYetDeadEpicFight.recordPoses(level, now);
        }

        // The predicate both emits particles and decides removal; returning true drops the dash.
        DASHES.entrySet().removeIf(entry -> {
            Dash dash = entry.getValue();
            long age = now - dash.start();
            Player self = level.m_46003_(entry.getKey());
            if (self == null || age > DASH_TICKS) {
                return true;
            }
            double height = self.m_20206_();
            Vec3 gate = dash.from().m_82520_(0.0D, height * 0.5D, 0.0D);
            // Ages 2 and 4 add larger rings (0.48 and 0.54 × height), so the gate appears to
            // widen.
            if (age == 2L) {
                spawnGate(level, gate, dash.dir(), height * 0.48, 30, 0.03);
            }
            if (age == 4L) {
                spawnGate(level, gate, dash.dir(), height * 0.54, 30, 0.025);
            }
            // The arrival ring is placed 0.35 blocks behind the player's current centre along the
            // horizontal dash direction. The dash then ends without a streak or afterimage on this
            // tick.
            if (age == DASH_TICKS) {
                Vec3 arrival = self.m_20182_().m_82520_(0.0D, height * 0.5D, 0.0D)
                        .m_82546_(horizontal(dash.dir()).m_82490_(0.35D));
                spawnGate(level, arrival, dash.dir(), height * 0.45, 26, 0.02);
                return true;
            }
            // Every surviving age from 0 to 9 leaves a spark streak and one afterimage.
            streak(level, self, dash.dir());
            leaveAfterimage(now, self);
            return false;
        });
        AFTERIMAGES.removeIf(image -> now - image.start() > AFTERIMAGE_TICKS);

        GHOSTS.removeIf(ghost -> {
            long age = now - ghost.start();
            // Impact particles fire only if a tick lands exactly on age 6; a skipped tick misses
            // them.
            if (age == GHOST_IMPACT_TICK) {
                Entity target = level.m_6815_(ghost.targetId());
                if (target != null) {
                    scatter(level, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0),
                            10, 0.22);
                }
            }
            return age > GHOST_TICKS;
        });

        // End ticks are exclusive, matching the < test in isDodging and isFrozen.
        DODGES.entrySet().removeIf(entry -> now >= entry.getValue());
        FROZEN.entrySet().removeIf(entry -> now >= entry.getValue());
    }

    /**
     * Returns the live list, so callers see the additions and removals made by tick().
     */
    public static List<Ghost> ghosts() {
        return GHOSTS;
    }

    public static List<Afterimage> afterimages() {
        return AFTERIMAGES;
    }

    /**
     * Stores the owner's current dash lunge and limb values so the renderer can replay a frozen
     * copy.
     */
    private static void leaveAfterimage(long now, Player self) {
        Object pose = null;
        if (EPIC_FIGHT) {
            pose = NotYetDeadEpicFight.capturePose(self);
        }
        AFTERIMAGES.add(new Afterimage(now, self.m_20148_(), self.m_20182_(), self.f_20883_,
                dashLunge(self.m_20148_()),
                self.f_267362_.m_267756_(),
                Math.min(self.f_267362_.m_267731_(), 1.0F),
                pose));
    }

    /**
     * A power of zero or less returns at once and leaves the model's parts untouched. Otherwise
     * each listed part value is overwritten, most of them scaled linearly by power.
     */
    public static void applyLunge(HumanoidModel<?> model, float power) {
        if (power <= 0.0F) {
            return;
        }
        float k = power;
        model.f_102810_.f_104203_ = 0.34F * k;
        model.f_102808_.f_104201_ = 2.9F * k;
        model.f_102811_.f_104201_ = 2.0F + 0.8F * k;
        model.f_102812_.f_104201_ = 2.0F + 0.8F * k;
        model.f_102813_.f_104202_ = 2.7F * k;
        model.f_102814_.f_104202_ = 2.7F * k;
        model.f_102813_.f_104203_ = -0.95F * k;
        model.f_102814_.f_104203_ = 0.55F * k;
        model.f_102811_.f_104203_ = -1.35F * k;
        model.f_102811_.f_104204_ = 0.08F * k;
        model.f_102811_.f_104205_ = 0.0F;
        model.f_102812_.f_104203_ = 0.60F * k;
        model.f_102812_.f_104205_ = 0.0F;
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * Captures lazily from the given player if nothing is held, so the first call fixes the values
     * until releaseLook clears them.
     */
    public static float[] heldLook(LocalPlayer player) {
        if (heldLook == null) {
            heldLook = new float[]{player.m_146908_(), player.m_146909_()};
        }
        return heldLook;
    }

    public static void releaseLook() {
        heldLook = null;
    }

    /**
     * Compares against the current tick rather than relying on tick() cleanup, so an entry not yet
     * removed still reports unfrozen once its end is reached.
     */
    public static boolean isFrozen(int entityId) {
        Long until = FROZEN.get(entityId);
        if (until == null) {
            return false;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && level.m_46467_() < until;
    }

    /**
     * Returns an envelope over the dash age. It ramps from 0 to 1 over the first 2 ticks, holds 1,
     * then falls to 0 over the last 3. For example, t = 1 gives 0.5, t = 5 gives 1, and t = 8.5
     * gives (10 − 8.5) / 3 = 0.5.
     */
    public static float dashLunge(UUID entity) {
        Dash dash = DASHES.get(entity);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (dash == null || level == null) {
            return 0.0F;
        }
        // The fraction from Minecraft makes the age non-integer, so the curve moves smoothly
        // between ticks.
        float t = level.m_46467_() - dash.start() + Minecraft.m_91087_().m_91296_();
        if (t < 0.0F || t > DASH_TICKS) {
            return 0.0F;
        }
        if (t < 2.0F) {
            return t / 2.0F;
        }
        if (t > DASH_TICKS - 3.0F) {
            return (DASH_TICKS - t) / 3.0F;
        }
        return 1.0F;
    }

    public static boolean isDodging(UUID entity) {
        Long until = DODGES.get(entity);
        if (until == null) {
            return false;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && level.m_46467_() < until;
    }

    /**
     * Remaining time over 12, clamped. With until = now + 12 and partialTick 0.5, this gives 11.5
     * / 12 ≈ 0.96, which reaches 0 at the end of the window.
     */
    public static float getDodgeFade(UUID entity, float partialTick) {
        Long until = DODGES.get(entity);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (until == null || level == null) {
            return 0.0F;
        }
        float remaining = until - level.m_46467_() - partialTick;
        return Mth.m_14036_(remaining / DODGE_TICKS, 0.0F, 1.0F);
    }

    public static float flash(UUID entity, float partialTick) {
        Long until = DODGES.get(entity);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (until == null || level == null) {
            return 0.0F;
        }
        // Elapsed time since the dodge began, derived from the end tick; with until = now + 11 and
        // partialTick 0, elapsed is 1 and the flash is 0.75.
        float elapsed = DODGE_TICKS - (until - level.m_46467_() - partialTick);
        if (elapsed < 0.0F || elapsed >= FLASH_TICKS) {
            return 0.0F;
        }
        return 1.0F - elapsed / FLASH_TICKS;
    }

    public static void clearAll() {
        DASHES.clear();
        GHOSTS.clear();
        AFTERIMAGES.clear();
        DODGES.clear();
        FROZEN.clear();
        heldLook = null;
        if (EPIC_FIGHT) {
            NotYetDeadEpicFight.clear();
        }
    }

    // Places the ghost 135 degrees around the target from the owner's side, facing the target.
    private static Ghost ghostBeside(long now, Player owner, Entity target, double sign) {
        Vec3 center = target.m_20182_();
        // Keeps only the horizontal offset from target to owner. If the owner stands on the
        // target's position, +X is used instead so normalising never divides by zero.
        Vec3 currentSide = owner.m_20182_().m_82546_(center);
        currentSide = new Vec3(currentSide.f_82479_, 0.0D, currentSide.f_82481_);
        if (currentSide.m_82556_() < 1.0E-4D) {
            currentSide = new Vec3(1.0D, 0.0D, 0.0D);
        }
        currentSide = currentSide.m_82541_();
        // Rotates that unit vector in the XZ plane by +135° or −135°, putting the ghost around the
        // far side.
        double sideAngle = Math.toRadians(135.0D) * sign;
        double sideCos = Math.cos(sideAngle);
        double sideSin = Math.sin(sideAngle);
        Vec3 side = new Vec3(currentSide.f_82479_ * sideCos - currentSide.f_82481_ * sideSin, 0.0D,
                currentSide.f_82479_ * sideSin + currentSide.f_82481_ * sideCos);
        // Half the target's width plus 1.05; a width of 0.6 gives 1.35 blocks from the centre.
        double offset = target.m_20205_() * 0.5D + 1.05D;
        Vec3 pos = center.m_82549_(side.m_82490_(offset));
        // Yaw derived from the side vector via atan2 of x against −z.
        float yaw = (float) Math.toDegrees(Math.atan2(side.f_82479_, -side.f_82481_));
        ItemStack weapon = owner.m_21205_().m_41777_();
        weapon.m_41749_("Enchantments");
        return new Ghost(now, owner.m_20148_(), target.m_19879_(), pos, yaw, weapon,
                owner.m_5737_() == HumanoidArm.LEFT);
    }

    private static Vec3 horizontal(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        // A near-vertical direction falls back to +Z, so the ring still has a defined plane.
        return horizontal.m_82556_() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.m_82541_();
    }

    // Ring of sparks in the vertical plane across the dash direction.
    private static void spawnGate(ClientLevel level, Vec3 center, Vec3 dir, double radius, int count,
                                  double speed) {
        RandomSource random = level.f_46441_;
        Vec3 forward = horizontal(dir);
        // Horizontal perpendicular to forward, giving the ring's sideways axis.
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        // A random starting angle varies each ring, while the 30 points stay evenly spaced at 12°
        // apart.
        double spin = random.m_188500_() * Math.PI * 2.0D;
        for (int i = 0; i < count; i++) {
            double angle = spin + (Math.PI * 2.0D * i / count);
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            Vec3 pos = center.m_82549_(right.m_82490_(c * radius)).m_82520_(0.0D, s * radius, 0.0D);
            // Sparks move outward along the ring with a small backward drift of 0.02 against the
            // dash direction.
            Vec3 vel = right.m_82490_(c * speed).m_82520_(0.0D, s * speed, 0.0D).m_82546_(forward.m_82490_(0.02D));
            level.m_7106_(ModParticles.CHRONO_SPARK.get(),
                    pos.f_82479_, pos.f_82480_, pos.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_);
        }
    }

    private static void streak(ClientLevel level, Player self, Vec3 dir) {
        RandomSource random = level.f_46441_;
        double height = self.m_20206_();
        // One spark per height band: for a height of 1.8 the sparks sit at 0.1, 0.3 … 1.7 above
        // the feet, jittered ±0.225 sideways and drifting against the dash.
        int columns = 9;
        for (int i = 0; i < columns; i++) {
            double y = self.m_20186_() + height * (i + 0.5D) / columns;
            double x = self.m_20185_() + (random.m_188500_() - 0.5D) * 0.45;
            double z = self.m_20189_() + (random.m_188500_() - 0.5D) * 0.45;
            level.m_7106_(ModParticles.CHRONO_SPARK.get(), x, y, z,
                    -dir.f_82479_ * 0.02 + (random.m_188500_() - 0.5D) * 0.01,
                    0.004,
                    -dir.f_82481_ * 0.02 + (random.m_188500_() - 0.5D) * 0.01);
        }
    }

    private static void scatter(ClientLevel level, Vec3 center, int n, double burst) {
        RandomSource random = level.f_46441_;
        for (int i = 0; i < n; i++) {
            double vx = (random.m_188500_() - 0.5D) * 2.0D * burst * 0.2D;
            // Vertical speed is biased upward: the random factor spans −0.3 to 0.7. With burst
            // 0.22 the horizontal speeds stay within ±0.044.
            double vy = (random.m_188500_() - 0.3D) * burst * 0.2D;
            double vz = (random.m_188500_() - 0.5D) * 2.0D * burst * 0.2D;
            double px = center.f_82479_ + (random.m_188500_() - 0.5D) * burst;
            double py = center.f_82480_ + (random.m_188500_() - 0.5D) * burst;
            double pz = center.f_82481_ + (random.m_188500_() - 0.5D) * burst;
            level.m_7106_(ModParticles.CHRONO_SPARK.get(), px, py, pz, vx, vy, vz);
        }
    }

    private static void rain(ClientLevel level, Vec3 feet, double height, int count) {
        RandomSource random = level.f_46441_;
        for (int i = 0; i < count; i++) {
            // Sparks fill the body height in a 0.7-wide square and fall at 0.04 to 0.09 per tick.
            double y = feet.f_82480_ + random.m_188500_() * height;
            double x = feet.f_82479_ + (random.m_188500_() - 0.5D) * 0.7;
            double z = feet.f_82481_ + (random.m_188500_() - 0.5D) * 0.7;
            level.m_7106_(ModParticles.CHRONO_SPARK.get(), x, y, z,
                    (random.m_188500_() - 0.5D) * 0.02, -0.04 - random.m_188500_() * 0.05,
                    (random.m_188500_() - 0.5D) * 0.02);
        }
    }
}
