// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Anything that lives in a level: a numeric id from a counter, a UUID, position and the position
 * of the last tick, motion, rotation, a bounding box sized by its type's dimensions, synched
 * data, Forge's persistent data, and removal.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final AtomicInteger RANDOM_SEEDS = new AtomicInteger(0x5EED);

    public double f_19790_; // xOld
    public double f_19791_; // yOld
    public double f_19792_; // zOld
    public double f_19854_; // xo
    public double f_19855_; // yo
    public double f_19856_; // zo
    public float f_19859_; // yRotO
    public float f_19860_; // xRotO
    public float f_19867_; // walkDistO
    public float f_19787_; // walkDist
    public float f_19789_; // fallDistance
    public boolean f_19794_; // noPhysics: moves through blocks
    protected final RandomSource f_19796_; // random
    public int f_19797_; // tickCount
    public int f_19802_; // invulnerableTime: hurt cooldown in ticks
    protected final SynchedEntityData f_19804_; // entityData
    public boolean f_19811_; // noCulling
    public boolean f_19812_; // hasImpulse
    public boolean f_19864_; // hurtMarked: motion must be sent to the client

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private AABB bb;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private boolean inFluid;
    @Nullable private Component customName;
    @Nullable private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;
    @Nullable private DamageSources damageSources;

    /** Why an entity left its level. */
    enum RemovalReason {
        KILLED,
        DISCARDED
    }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19796_ = RandomSource.m_216335_(RANDOM_SEEDS.getAndAdd(0x9E3779B9) ^ System.nanoTime());
        this.uuid = UUID.randomUUID();
        this.dimensions = type.m_20680_();
        this.eyeHeight = eyeHeightFor(dimensions);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0, 0.0, 0.0);
    }

    // ---- identity ----

    /** getId */
    public int m_19879_() {
        return id;
    }

    // host: setId, so the client's copy of an entity can carry the server entity's id.
    public void m_20234_(int id) {
        this.id = id;
    }

    // host: setUUID, likewise for the UUID.
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getStringUUID */
    public String m_20149_() {
        return uuid.toString();
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getServer: the level's server, or null on the client. */
    @Nullable
    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    /** damageSources: the level's damage source factory. */
    public DamageSources m_269291_() {
        if (damageSources == null) {
            damageSources = new DamageSources(level.m_9598_());
        }
        return damageSources;
    }

    /** Forge: data kept with the entity across saves, free for mods to use. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** getName: the custom name, else the type's translated name. */
    public Component m_7755_() {
        if (customName != null) {
            return customName;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return Component.m_237115_(key == null ? "entity.unknown" : "entity." + key.m_135827_() + "." + key.m_135815_());
    }

    /** getDisplayName */
    public Component m_5446_() {
        return m_7755_();
    }

    /** setCustomName */
    public void m_6593_(@Nullable Component name) {
        this.customName = name;
    }

    // ---- synched data ----

    /** getEntityData */
    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    /** defineSynchedData: each entity defines its slots here (called from the constructor). */
    protected abstract void m_8097_();

    /** onSyncedDataUpdated: a synched value changed. */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    // ---- position, motion, rotation ----

    /** position */
    public final Vec3 m_20182_() {
        return position;
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return blockPosition;
    }

    /** getX */
    public final double m_20185_() {
        return position.f_82479_;
    }

    /** getY */
    public final double m_20186_() {
        return position.f_82480_;
    }

    /** getZ */
    public final double m_20189_() {
        return position.f_82481_;
    }

    /** getY(scale): the height at a fraction of the bounding box. */
    public double m_20227_(double scale) {
        return position.f_82480_ + dimensions.height * scale;
    }

    /** getEyeY */
    public final double m_20188_() {
        return position.f_82480_ + eyeHeight;
    }

    /** getEyeHeight */
    public final float m_20192_() {
        return eyeHeight;
    }

    /** getEyePosition */
    public final Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    /** getEyePosition between the last tick and this one. */
    public final Vec3 m_20299_(float partialTick) {
        double x = Mth.m_14139_(partialTick, f_19854_, m_20185_());
        double y = Mth.m_14139_(partialTick, f_19855_, m_20186_()) + eyeHeight;
        double z = Mth.m_14139_(partialTick, f_19856_, m_20189_());
        return new Vec3(x, y, z);
    }

    /** getPosition between the last tick and this one. */
    public final Vec3 m_20318_(float partialTick) {
        double x = Mth.m_14139_(partialTick, f_19854_, m_20185_());
        double y = Mth.m_14139_(partialTick, f_19855_, m_20186_());
        double z = Mth.m_14139_(partialTick, f_19856_, m_20189_());
        return new Vec3(x, y, z);
    }

    /** setPos: moves the entity and its bounding box. */
    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.m_274446_(position);
        this.bb = dimensions.box(x, y, z);
    }

    /** moveTo: position and rotation, with the last-tick values set to match. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19854_ = this.f_19790_ = x;
        this.f_19855_ = this.f_19791_ = y;
        this.f_19856_ = this.f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    /** lerpTo: the client's smoothed move; here the position is taken at once. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    /** getBoundingBox */
    public final AABB m_20191_() {
        return bb;
    }

    /** getBbWidth */
    public float m_20205_() {
        return dimensions.width;
    }

    /** getBbHeight */
    public float m_20206_() {
        return dimensions.height;
    }

    /** getDimensions: the type's size, unless an entity overrides it. */
    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    /** refreshDimensions: re-reads m_6972_ and rebuilds the bounding box. */
    public void m_6210_() {
        this.dimensions = m_6972_(Pose.STANDING);
        this.eyeHeight = eyeHeightFor(dimensions);
        this.bb = dimensions.box(m_20185_(), m_20186_(), m_20189_());
    }

    private float eyeHeightFor(EntityDimensions dimensions) {
        return this instanceof Player ? 1.62F : dimensions.height * 0.85F;
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** setYRot */
    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    /** setXRot */
    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    /** getViewYRot */
    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.m_14179_(partialTick, f_19859_, yRot);
    }

    /** getLookAngle */
    public final Vec3 m_20154_() {
        return Vec3.m_82498_(xRot, yRot);
    }

    /** distanceTo */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** distanceToSqr */
    public double m_20280_(Entity other) {
        return position.m_82557_(other.m_20182_());
    }

    /** distanceToSqr */
    public double m_20238_(Vec3 pos) {
        return position.m_82557_(pos);
    }

    /** distanceToSqr */
    public double m_20275_(double x, double y, double z) {
        return position.m_82531_(x, y, z);
    }

    /**
     * move: the motion is taken axis by axis (y, then x, then z); along an axis the box goes as
     * far as it can without entering a block (unless noPhysics is set). Landing sets onGround.
     */
    public void m_6478_(MoverType type, Vec3 delta) {
        if (f_19794_) {
            m_6034_(m_20185_() + delta.f_82479_, m_20186_() + delta.f_82480_, m_20189_() + delta.f_82481_);
            return;
        }
        double dy = allowed(0, delta.f_82480_, 0);
        m_6034_(m_20185_(), m_20186_() + dy, m_20189_());
        double dx = allowed(delta.f_82479_, 0, 0);
        m_6034_(m_20185_() + dx, m_20186_(), m_20189_());
        double dz = allowed(0, 0, delta.f_82481_);
        m_6034_(m_20185_(), m_20186_(), m_20189_() + dz);
        boolean blockedY = dy != delta.f_82480_;
        onGround = blockedY && delta.f_82480_ < 0;
        if (blockedY) {
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
        }
        if (dx != delta.f_82479_) deltaMovement = new Vec3(0, deltaMovement.f_82480_, deltaMovement.f_82481_);
        if (dz != delta.f_82481_) deltaMovement = new Vec3(deltaMovement.f_82479_, deltaMovement.f_82480_, 0);
        f_19787_ += (float) Math.sqrt(dx * dx + dz * dz) * 0.6F;
        if (onGround) {
            if (f_19789_ > 0.0F && !level.f_46443_) {
                m_142535_(f_19789_, 1.0F, vanillaDamage("fall"));
            }
            f_19789_ = 0;
        } else if (dy < 0) {
            f_19789_ -= (float) dy;
        }
    }

    /** How much of a move along one axis the box can make before it enters a block. */
    private double allowed(double dx, double dy, double dz) {
        if (dx == 0 && dy == 0 && dz == 0) return 0;
        if (level.m_45756_(this, bb.m_82383_(new Vec3(dx, dy, dz)))) return dx + dy + dz;
        double lo = 0, hi = 1;
        for (int i = 0; i < 12; i++) {
            double mid = (lo + hi) / 2;
            if (level.m_45756_(this, bb.m_82383_(new Vec3(dx * mid, dy * mid, dz * mid)))) lo = mid;
            else hi = mid;
        }
        double move = (dx + dy + dz) * lo;
        // Blocks are whole cubes: put the leading face exactly on the block face it touches.
        double edge = dx != 0 ? (dx < 0 ? bb.f_82288_ : bb.f_82291_) : dy != 0 ? (dy < 0 ? bb.f_82289_ : bb.f_82292_)
                : (dz < 0 ? bb.f_82290_ : bb.f_82293_);
        double snapped = Math.round(edge + move) - edge;
        if (Math.abs(snapped - move) < 1.0E-3 && Math.abs(snapped) <= Math.abs(dx + dy + dz)
                && level.m_45756_(this, bb.m_82383_(new Vec3(dx == 0 ? 0 : snapped, dy == 0 ? 0 : snapped, dz == 0 ? 0 : snapped)))) {
            return snapped;
        }
        return move;
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** setOnGround */
    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    /** setNoGravity */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    boolean isNoGravity() {
        return noGravity;
    }

    /** isInWater: standing in a fluid block of the level. */
    public boolean m_20069_() {
        return inFluid;
    }

    /** isInLava: the block map here holds no lava. */
    public boolean m_20077_() {
        return false;
    }

    /** causeFallDamage: plain entities take none. */
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /** isInWall: whether the eyes are inside a block. */
    public boolean m_5830_() {
        if (f_19794_) return false;
        double half = dimensions.width * 0.4;
        AABB eyes = new AABB(m_20185_() - half, m_20188_() - 0.05, m_20189_() - half,
                m_20185_() + half, m_20188_() + 0.05, m_20189_() + half);
        return !level.m_45756_(this, eyes);
    }

    // ---- ticking and removal ----

    /**
     * tick: stores the last-tick position and rotation, counts tickCount, cools down the hurt
     * timer and burns away fire. The level calls this once per game tick.
     */
    public void m_8119_() {
        f_19790_ = f_19854_ = m_20185_();
        f_19791_ = f_19855_ = m_20186_();
        f_19792_ = f_19856_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19867_ = f_19787_;
        f_19797_++;
        if (f_19802_ > 0) f_19802_--;
        inFluid = !level.m_8055_(blockPosition).m_60819_().m_76178_();
        if (inFluid) remainingFireTicks = 0;
        if (remainingFireTicks > 0) {
            if (type.fireImmune()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                if (remainingFireTicks % 20 == 0 && !level.f_46443_) {
                    m_6469_(vanillaDamage("on_fire"), 1.0F);
                }
                remainingFireTicks--;
            }
        }
    }

    /** isAlive */
    public boolean m_6084_() {
        return !m_213877_();
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** kill */
    public void m_6074_() {
        remove(RemovalReason.KILLED);
    }

    /** discard: removes the entity from its level. */
    public void m_146870_() {
        remove(RemovalReason.DISCARDED);
    }

    void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    /** handleEntityEvent: a status byte sent to the client. */
    public void m_7822_(byte event) {
    }

    // ---- flags ----

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** isInvisible */
    public boolean m_20145_() {
        return invisible;
    }

    /** isInvisibleTo: invisible, and not on the viewer's team. */
    public boolean m_20177_(Player viewer) {
        if (viewer.m_5833_()) return false;
        Team team = m_5647_();
        return (team == null || viewer.m_5647_() != team) && m_20145_();
    }

    /** isSprinting */
    public boolean m_20142_() {
        return sprinting;
    }

    /** setSprinting */
    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    /** isCrouching */
    public boolean m_6047_() {
        return shiftKeyDown;
    }

    /** isPassenger: entities do not ride here. */
    public boolean m_20159_() {
        return false;
    }

    /** stopRiding */
    public void m_8127_() {
    }

    /** setSilent */
    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    /** isInvulnerable */
    public boolean m_20147_() {
        return invulnerable;
    }

    /** setInvulnerable */
    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** isOnFire */
    public boolean m_6060_() {
        return remainingFireTicks > 0 && !type.fireImmune();
    }

    /** setSecondsOnFire */
    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    /** clearFire */
    public void m_20095_() {
        remainingFireTicks = 0;
    }

    /** isPickable: whether the crosshair can hit it. */
    public boolean m_6087_() {
        return false;
    }

    /** isPushable */
    public boolean m_6094_() {
        return false;
    }

    /** canBeCollidedWith */
    public boolean m_5829_() {
        return false;
    }

    /** isAttackable */
    public boolean m_6097_() {
        return true;
    }

    /** isPushedByFluid */
    public boolean m_6063_() {
        return true;
    }

    /** shouldRenderAtSqrDistance */
    public boolean m_6783_(double distanceSqr) {
        double size = ((bb.f_82291_ - bb.f_82288_) + (bb.f_82292_ - bb.f_82289_) + (bb.f_82293_ - bb.f_82290_)) / 3.0 * 64.0;
        return distanceSqr < size * size;
    }

    // ---- teams ----

    /** getTeam: this entity's scoreboard team, or null. */
    @Nullable
    public Team m_5647_() {
        return level.m_6188_().getPlayersTeam(scoreboardName());
    }

    private String scoreboardName() {
        return this instanceof Player player ? player.m_36316_().getName() : m_20149_();
    }

    /** isAlliedTo: on the same team. */
    public boolean m_7307_(Entity other) {
        Team team = m_5647_();
        return team != null && team == other.m_5647_();
    }

    // ---- damage and interaction ----

    /** isInvulnerableTo */
    public boolean m_6673_(DamageSource source) {
        return m_213877_()
                || invulnerable && !source.m_269533_(DamageTypeTags.f_268738_)
                    && !(source.m_7639_() instanceof Player p && p.m_7500_())
                || source.m_269533_(DamageTypeTags.f_268745_) && type.fireImmune();
    }

    /** hurt: plain entities only take note of the hit. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        f_19864_ = true;
        return false;
    }

    /** Damage of a vanilla damage type (on_fire, wither, generic_kill...) from the level's registry. */
    DamageSource vanillaDamage(String type) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", type));
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(key), null);
    }

    /** doEnchantDamageEffects: enchantment after-hit effects (none are modelled here). */
    public void m_19970_(LivingEntity attacker, Entity target) {
    }

    /** interact: a player right-clicked the entity. */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** getAddEntityPacket: spawn packets are not sent here (the client reads the level directly). */
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    /** recreateFromPacket: the client mirror copies entities directly, so no state comes from here. */
    public void m_141965_(ClientboundAddEntityPacket packet) {
    }

    // ---- saving ----

    /** addAdditionalSaveData: each entity writes its own fields. */
    protected abstract void m_7380_(CompoundTag tag);

    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag tag);

    /** saveWithoutId: what a chunk save keeps (here only the entity's own fields). */
    public CompoundTag m_20240_(CompoundTag tag) {
        m_7380_(tag);
        return tag;
    }

    /** load: what a chunk load gives back. */
    public void m_20258_(CompoundTag tag) {
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", x=" + m_20185_() + ", y=" + m_20186_() + ", z=" + m_20189_() + "]";
    }
}
