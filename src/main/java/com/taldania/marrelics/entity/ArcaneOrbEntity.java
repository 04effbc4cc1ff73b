package com.taldania.marrelics.entity;

import com.taldania.marrelics.event.OblivionScepterEventHandler;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.util.Allies;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Arcane orb projectile: flies in a straight line at a constant speed
 * without gravity, hits hostile living entities (or their parent through
 * multipart entities) and fizzles on blocks or after {@link #MAX_LIFE} ticks.
 *
 * <p>On the client, position updates from the server are not applied at
 * once; the remaining offset is buffered and closed a fraction per tick so
 * the orb glides instead of snapping. Large jumps are applied directly.
 */
public class ArcaneOrbEntity extends Projectile {

    /**
     * Synced so the client can size the trail spread; kept within 0 to 1 wherever this class sets
     * it.
     */
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.m_135353_(ArcaneOrbEntity.class, EntityDataSerializers.f_135029_);

    /** Flight speed in blocks per tick. */
    public static final double SPEED = 1.05;
    /** Lifetime ceiling in ticks. */
    public static final int MAX_LIFE = 60;

    /** Trail particles spawned per client tick, spread behind the orb. */
    private static final int TRAIL_PER_TICK = 5;

    /**
     * Server-side only; it is not synced, so the client copy stays 0 unless loaded from a tag.
     */
    private float damage;
    /**
     * Counts server ticks only; the client never advances it.
     */
    private int life;

    // -- Client smoothing: server offset still to be shown. --------------
    private double posRemainingX, posRemainingY, posRemainingZ;

    /** Caster-driven: owner, damage and scale come from the caster. */
    public ArcaneOrbEntity(Level level, Player caster, float damage, float scale) {
        this(ModEntities.ARCANE_ORB.get(), level);
        m_5602_(caster);
        this.damage = damage;
        // Clamped so the trail spread stays between 0.20 and 0.46 blocks.
        this.f_19804_.m_135381_(DATA_SCALE, Mth.m_14036_(scale, 0f, 1f));
        // Start just below the caster's eyes.
        m_6034_(caster.m_20185_(), caster.m_20188_() - 0.15D, caster.m_20189_());
    }

    public ArcaneOrbEntity(EntityType<? extends ArcaneOrbEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;   // no physics
        m_20242_(true); // no gravity
        this.f_19811_ = true; // no culling
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_SCALE, 0.5f);
    }

    /** Seed the flight heading. Callable before the entity spawns. */
    public void aim(Vec3 direction) {
        m_20256_(direction.m_82541_().m_82490_(SPEED));
        m_37283_();
    }

    public float getDamage() {
        return damage;
    }

    public float getScale() {
        return this.f_19804_.m_135370_(DATA_SCALE);
    }

    // ========================================================================
    // FLIGHT AND COLLISION - collision via ProjectileUtil/canHitEntity
    // ========================================================================

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The hit test runs before the move, so it covers the path this tick's velocity is about
        // to take.
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS
                && !net.minecraftforge.event.ForgeEventFactory.onProjectileImpact(this, hit)) {
            // A cancelled impact event leaves the orb flying on unchanged.
            m_6532_(hit); // on the server the block/entity callbacks end in discard()
        }
        // Stop once a hit has removed the orb.
        if (m_213877_()) {
            return;
        }
        Vec3 mv = m_20184_();
        // Move by the current velocity on both sides.
        m_6034_(m_20185_() + mv.f_82479_, m_20186_() + mv.f_82480_, m_20189_() + mv.f_82481_);

        // The client eases toward the server position after its own step, then draws the trail
        // from the new spot.
        if (m_9236_().m_5776_()) {
            settleTowardsServer();
            spawnTrail(mv);
            return;
        }

        life++;
        // With MAX_LIFE 60 the orb lasts 61 server ticks, about 64 blocks at 1.05 per tick.
        if (life > MAX_LIFE) {
            // Expired without hitting anything.
            OblivionScepterEventHandler.orbFizzled(this);
            m_146870_();
        }
    }

    /** The fading wake behind the orb (see {@link #TRAIL_PER_TICK}). */
    private void spawnTrail(Vec3 mv) {
        // With 5 particles, t runs 0, 0.2 … 0.8, filling one tick's travel behind the orb.
        double step = 0.2; /* 1 / TRAIL_PER_TICK spacing */
        for (int i = 0; i < TRAIL_PER_TICK; i++) {
            double t = step * i;
            double x = m_20185_() - mv.f_82479_ * t;
            double y = m_20186_() - mv.f_82480_ * t;
            double z = m_20189_() - mv.f_82481_ * t;
            double spread = 0.20 + 0.26 * getScale();
            m_9236_().m_7106_(ModParticles.ARCANE_MOTE.get(),
                    x + (f_19796_.m_188500_() - 0.5) * spread,
                    y + (f_19796_.m_188500_() - 0.5) * spread,
                    z + (f_19796_.m_188500_() - 0.5) * spread,
                    (f_19796_.m_188500_() - 0.5) * 0.09,
                    (f_19796_.m_188500_() - 0.5) * 0.09,
                    (f_19796_.m_188500_() - 0.5) * 0.09);
        }
    }

    @Override
    protected boolean m_5603_(Entity target) {
        if (!super.m_5603_(target)) {
            return false;
        }
        // Only living, attackable targets; a player owner only hits hostiles.
        LivingEntity living = livingBehind(target);
        // Checked on the parent, so a dead boss is not hit through one of its parts.
        if (living == null || !living.m_6084_() || !living.m_5789_()) {
            return false;
        }
        // Owners that are not players, or no owner at all, hit any living target that passed the
        // checks above.
        return !(m_19749_() instanceof Player owner) || Allies.isHostile(owner, living);
    }

    /**
     * The living entity behind the given one: the entity itself if it is
     * living, or the living parent of a multipart entity's part.
     */
    @Nullable
    public static LivingEntity livingBehind(Entity part) {
        if (part instanceof LivingEntity living) {
            return living;
        }
        // Hits on a part are credited to the parent mob.
        if (part instanceof net.minecraftforge.entity.PartEntity<?> p
                && p.getParent() instanceof LivingEntity parent) {
            return parent;
        }
        return null;
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (m_9236_().m_5776_()) {
            return; // let the server end it
        }
        // Passed the raw hit entity, which may be a part; livingBehind resolves it to the parent.
        OblivionScepterEventHandler.orbStruck(this, hit.m_82443_());
        m_146870_();
    }

    @Override
    public boolean m_6063_() {
        return false; // not pickable
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (m_9236_().m_5776_()) {
            return; // let the server end it
        }
        // Hitting a block fizzles the orb.
        OblivionScepterEventHandler.orbFizzled(this);
        m_146870_();
    }

    // ========================================================================
    // CLIENT SMOOTHING
    // ========================================================================

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // The server and explicit teleports take the position as is.
        if (!m_9236_().m_5776_() || teleport) {
            super.m_6453_(x, y, z, yRot, xRot, steps, teleport);
            return;
        }
        double dx = x - m_20185_();
        double dy = y - m_20186_();
        double dz = z - m_20189_();
        // Jumps over 3 blocks are applied directly instead of being smoothed.
        if (dx * dx + dy * dy + dz * dz > 9.0D) {
            super.m_6453_(x, y, z, yRot, xRot, steps, teleport);
            posRemainingX = 0D;
            posRemainingY = 0D;
            posRemainingZ = 0D;
            return;
        }
        // The new offset replaces any offset still pending instead of adding to it.
        posRemainingX = dx;
        posRemainingY = dy;
        posRemainingZ = dz;
    }

    /**
     * Client-only easing: closes 15% of the remaining server offset per tick.
     */
    private void settleTowardsServer() {
        if (posRemainingX == 0D && posRemainingY == 0D && posRemainingZ == 0D) {
            return;
        }
        // Example: a 1-block offset moves 0.15 on the first tick and leaves 0.85; after 10 ticks
        // about 0.20 remains.
        m_6034_(m_20185_() + posRemainingX * 0.15D,
                m_20186_() + posRemainingY * 0.15D,
                m_20189_() + posRemainingZ * 0.15D);
        posRemainingX *= 0.85D;
        posRemainingY *= 0.85D;
        posRemainingZ *= 0.85D;
        // Below this sum the offset is dropped, so the easing ends instead of shrinking forever.
        if (Math.abs(posRemainingX) + Math.abs(posRemainingY) + Math.abs(posRemainingZ) < 1.0E-4D) {
            posRemainingX = 0D;
            posRemainingY = 0D;
            posRemainingZ = 0D;
        }
    }

    // ========================================================================
    // PERSISTENCE AND SPAWN SYNC
    // ========================================================================

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Damage", damage);
        tag.m_128350_("Scale", getScale());
        tag.m_128405_("Life", life);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        damage = tag.m_128457_("Damage");
        // Clamped again on load in case the tag holds an out-of-range scale.
        this.f_19804_.m_135381_(DATA_SCALE, Mth.m_14036_(tag.m_128457_("Scale"), 0f, 1f));
        life = tag.m_128451_("Life");
    }

    @Override
    public void m_141965_(ClientboundAddEntityPacket packet) {
        super.m_141965_(packet);
        // Take the initial velocity from the spawn packet.
        m_20334_(packet.m_131503_(), packet.m_131504_(), packet.m_131505_());
    }

    /**
     * Renders up to 4096 blocks away.
     */
    @Override
    public boolean m_6783_(double distSqr) {
        // Squared here because the argument is already a squared distance.
        return distSqr < 4096.0D * 4096.0D;
    }
}
