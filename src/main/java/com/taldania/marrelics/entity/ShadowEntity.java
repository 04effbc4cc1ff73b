package com.taldania.marrelics.entity;

import com.taldania.marrelics.entity.shadow.ShadowQuarryGoal;
import com.taldania.marrelics.event.DeadLightLanternEventHandler;
import com.taldania.marrelics.event.IllusionCapeEventHandler;
import com.taldania.marrelics.util.BossUtils;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A summoned copy of a victim that follows and protects its owner. Its stats are a share of the
 * victim's, and it is removed when its lifespan runs out, unless the lantern handler keeps it. The
 * staged phases let it pass through blocks.
 */
public class ShadowEntity extends Monster implements OwnableEntity, OwnedCombatant {

    /** Where the shadow sits in its staged intangibility — see {@link #setPhase}. */
    public enum Phase {
        SOLID,
        WALLS,
        FLIGHT
    }

    /**
     * These values are synced so the client can size the shadow and draw it with the victim's
     * look.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.m_135353_(ShadowEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Float> SIZE_SCALE =
            SynchedEntityData.m_135353_(ShadowEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<String> VICTIM_TYPE =
            SynchedEntityData.m_135353_(ShadowEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<UUID>> VICTIM_PLAYER =
            SynchedEntityData.m_135353_(ShadowEntity.class, EntityDataSerializers.f_135041_);

    /**
     * At 20 ticks a second, 500 ticks is 25 seconds. It only counts down on the server and is
     * saved under "lifespan".
     */
    private int lifespanTicks = 500;
    /**
     * These defaults hold only until setupFrom or a loaded tag overwrites them.
     */
    private int chainsLeft = 0;
    private float stealPercent = 0.4F;
    private float inheritBonus = 0.0F;
    private Phase phase = Phase.SOLID;
    /** Tick count at the last {@link #setPhase} call; the tick waits a few ticks after it before turning solid. */
    private int phaseTick = Integer.MIN_VALUE;

    public ShadowEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        m_21530_();
    }

    /** The staged intangibility the shadow is currently holding. */
    public Phase phase() {
        return phase;
    }

    /**
     * Enter a staged phase — SOLID, WALLS, or FLIGHT. Always restamps the phase tick; FLIGHT also switches
     * gravity off, any other phase switches it back on. How each phase moves is decided in {@link #m_6478_}.
     */
    public void setPhase(Phase phase) {
        // The tick is restamped even when the phase is unchanged. Repeated calls therefore keep
        // pushing back the return to SOLID.
        phaseTick = f_19797_;
        if (this.phase == phase) return;
        this.phase = phase;
        // FLIGHT hovers with gravity off. Leaving FLIGHT turns gravity back on.
        m_20242_(phase == Phase.FLIGHT);
    }

    /** Whether the shadow has broken into the open: not inside any block. */
    public boolean inTheOpen() {
        return m_9236_().m_45756_(this, m_20191_());
    }


    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.m_20088_().m_135372_(OWNER_UUID, Optional.empty());
        this.m_20088_().m_135372_(SIZE_SCALE, 1.0F);
        this.m_20088_().m_135372_(VICTIM_TYPE, "");
        this.m_20088_().m_135372_(VICTIM_PLAYER, Optional.empty());
    }

    public static AttributeSupplier createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.35)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22265_();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new ShadowQuarryGoal(this, 1.25));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true));
        this.f_21345_.m_25352_(2, new FollowOwnerGoal(this, 1.0, 3.0F));
        this.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21346_.m_25352_(1, new ProtectOwnerGoal(this));
    }

    /**
     * Scales the shadow's stats by the victim's. For example, a 20 HP victim with a steal of 0.4
     * gives 8 HP. A boss halves the share to 0.2, which gives 4 HP. Speed is not scaled, only
     * floored.
     */
    public void setupFrom(Player owner, LivingEntity victim, float stealPercent, int chainsLeft, float inheritBonus) {
        this.m_20088_().m_135381_(OWNER_UUID, Optional.of(owner.m_20148_()));
        this.stealPercent = stealPercent;
        this.chainsLeft = chainsLeft;
        this.inheritBonus = inheritBonus;

        float effectiveSteal = BossUtils.isBoss(victim) ? stealPercent * 0.5F : stealPercent;
        double victimHp = victim.m_21133_(Attributes.f_22276_);
        AttributeInstance maxHp = this.m_21051_(Attributes.f_22276_);
        if (maxHp != null) {
            // Base max health is raised or lowered before health is set. Setting health clamps it
            // to the current max, so this order lets health reach the stolen value.
            maxHp.m_22100_(victimHp * effectiveSteal);
        }
        this.m_21153_((float) (victimHp * effectiveSteal));

        // Attack damage is copied only when the victim has that attribute, so a victim without one
        // is never read for it.
        if (victim.m_21051_(Attributes.f_22281_) != null) {
            AttributeInstance dmg = this.m_21051_(Attributes.f_22281_);
            if (dmg != null) dmg.m_22100_(victim.m_21133_(Attributes.f_22281_) * effectiveSteal);
        }
        double victimSpeed = victim.m_21133_(Attributes.f_22279_);
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            // takes the victim's speed, but never slower than 0.3
            speed.m_22100_(Math.max(victimSpeed, 0.3));
        }
        double victimArmor = victim.m_21133_(Attributes.f_22284_);
        AttributeInstance armor = this.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            armor.m_22100_(victimArmor * effectiveSteal);
        }

        // Remember what the shadow was woven from: the victim's entity type, and for a player victim
        // its UUID, so the client can mimic the victim's look.
        ResourceLocation victimId = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        this.m_20088_().m_135381_(VICTIM_TYPE, victimId == null ? "" : victimId.toString());
        this.m_20088_().m_135381_(VICTIM_PLAYER, victim instanceof Player player ? Optional.of(player.m_20148_()) : Optional.empty());

        copyGear(victim);

        // size mirrors the victim so the shadow and its silhouette read the same
        float scale = victim.m_20206_() / 1.95F;
        scale = Math.max(0.5F, Math.min(4.0F, scale));
        this.m_20088_().m_135381_(SIZE_SCALE, scale);
        // Recompute the hitbox now, so the new scale or victim type applies at once.
        this.m_6210_();
    }

    @Nullable
    private void copyGear(LivingEntity victim) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack worn = victim.m_6844_(slot);
            if (!worn.m_41619_()) {
                this.m_8061_(slot, cosmeticCopy(worn));
            }
            // A zero drop chance means copied gear never falls off when the shadow dies.
            this.m_21409_(slot, 0.0F);
        }
    }

    /** A cosmetic copy of {@code source} carrying no attribute modifiers, so gear that was being worn does not boost the shadow. */
    private static ItemStack cosmeticCopy(ItemStack source) {
        ItemStack copy = source.m_41777_();
        // An empty list under this key replaces the item's own modifiers, so the copy gives no
        // stat bonus.
        copy.m_41784_().m_128365_("AttributeModifiers", new ListTag());
        return copy;
    }

    @Override
    public @Nullable Player getOwner() {
        Optional<UUID> uuid = getOwnerUUIDOpt();
        // On the client, or with no owner recorded, this returns null.
        if (uuid.isEmpty() || !(m_9236_() instanceof ServerLevel serverLevel)) return null;
        return serverLevel.m_46003_(uuid.get());
    }

    public Optional<UUID> getOwnerUUIDOpt() {
        return this.m_20088_().m_135370_(OWNER_UUID);
    }

    @Override
    public @Nullable UUID m_21805_() {
        return getOwnerUUIDOpt().orElse(null);
    }

    public float getStealPercent() {
        return stealPercent;
    }

    public int getChainsLeft() {
        return chainsLeft;
    }

    public float getInheritBonus() {
        return inheritBonus;
    }

    public float getSizeScale() {
        return this.m_20088_().m_135370_(SIZE_SCALE);
    }

    /** Victim's entity type, or null when unknown. */
    public @Nullable EntityType<?> getVictimType() {
        String id = this.m_20088_().m_135370_(VICTIM_TYPE);
        if (id.isEmpty()) return null;
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
    }

    /** The victim player's UUID when the woven shadow mimics a player, else null — its skin is read off the client. */
    public @Nullable UUID getVictimPlayerUUID() {
        return this.m_20088_().m_135370_(VICTIM_PLAYER).orElse(null);
    }

    /** Hitbox mirrors the victim's type; without one, the default hitbox is scaled by the size scale. */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityType<?> victimType = getVictimType();
        if (victimType != null) {
            // A victim-type hitbox is used at its own size, and the size scale is ignored for it.
            return victimType.m_20680_();
        }
        return super.m_6972_(pose).m_20388_(getSizeScale());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // This reacts on the client when synced size or victim data arrives, so the client hitbox
        // follows the server's.
        if (SIZE_SCALE.equals(key) || VICTIM_TYPE.equals(key)) {
            this.m_6210_();
        }
        super.m_7350_(key);
    }

    public void setLifespan(int ticks) {
        this.lifespanTicks = ticks;
    }

    public void decrementChains() {
        // The count is floored at zero, so extra calls never make it negative.
        this.chainsLeft = Math.max(0, this.chainsLeft - 1);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The owner's hits pass through harmlessly unless the owner is sneaking.
        if (source.m_7639_() instanceof Player attacker
                && attacker.m_20148_().equals(m_21805_()) && !attacker.m_6144_()) {
            return false;
        }
        // Illusion cape: the shadow may dodge the hit as a stand-in for its owner.
        if (IllusionCapeEventHandler.tryStandInDodge(this, getOwner(), source, amount)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6043_() {
        // never despawns naturally
    }

    // Never removed for being far from players.
    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            // The lantern handler gets a chance to keep an expired shadow. When it returns false,
            // the shadow is removed and the tick stops there.
            if (--lifespanTicks <= 0 && !DeadLightLanternEventHandler.onShadowExpired(this)) {
                m_146870_();
                return;
            }
            // Back in the open -> be solid again, but not within a few ticks of the last phase change.
            if (phase != Phase.SOLID && f_19797_ - phaseTick > 5 && inTheOpen()) {
                setPhase(Phase.SOLID);
            }
            // Once a second, drop a target that is dead or more than 32 blocks away.
            if (f_19797_ % 20 == 0) {
                LivingEntity t = m_5448_();
                // This compares squared distance: 32 * 32 = 1024.
                if (t != null && (!t.m_6084_() || m_20280_(t) > 32.0 * 32.0)) {
                    m_6710_(null);
                }
            }
            // Orphaned shadow (owner not found in this level): remove it.
            if (f_19797_ % 40 == 0 && getOwner() == null && f_19797_ > 200) {
                m_146870_();
                return;
            }
        } else if (f_19797_ % 3 == 0) {
            // Client ambience: a faint dark wisp drifting down around the shadow.
            m_9236_().m_7106_(ParticleTypes.f_123765_,
                    m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.5,
                    m_20186_() + f_19796_.m_188500_() * 2.0,
                    m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.5,
                    0.0, -0.02, 0.0);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        getOwnerUUIDOpt().ifPresent(uuid -> tag.m_128362_("owner_uuid", uuid));
        tag.m_128350_("steal_percent", stealPercent);
        tag.m_128350_("inherit_bonus", inheritBonus);
        tag.m_128405_("chains_left", chainsLeft);
        tag.m_128405_("lifespan", lifespanTicks);
        tag.m_128350_("size_scale", getSizeScale());
        tag.m_128359_("victim_type", this.m_20088_().m_135370_(VICTIM_TYPE));
        this.m_20088_().m_135370_(VICTIM_PLAYER).ifPresent(uuid -> tag.m_128362_("victim_player", uuid));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("owner_uuid")) {
            this.m_20088_().m_135381_(OWNER_UUID, Optional.of(tag.m_128342_("owner_uuid")));
        }
        // Missing float or int keys read as 0. Lifespan, size and victim keys are guarded instead,
        // so they keep their current values when absent.
        this.stealPercent = tag.m_128457_("steal_percent");
        this.inheritBonus = tag.m_128457_("inherit_bonus");
        this.chainsLeft = tag.m_128451_("chains_left");
        if (tag.m_128441_("lifespan")) {
            this.lifespanTicks = tag.m_128451_("lifespan");
        }
        if (tag.m_128441_("size_scale")) {
            this.m_20088_().m_135381_(SIZE_SCALE, tag.m_128457_("size_scale"));
        }
        if (tag.m_128441_("victim_type")) {
            this.m_20088_().m_135381_(VICTIM_TYPE, tag.m_128461_("victim_type"));
        }
        if (tag.m_128403_("victim_player")) {
            this.m_20088_().m_135381_(VICTIM_PLAYER, Optional.of(tag.m_128342_("victim_player")));
        }
        // The hitbox is refreshed after loading, because the size and victim type may have
        // changed.
        this.m_6210_();
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12323_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12322_;
    }

    @Override
    protected void m_6668_(DamageSource source) {
        // no death loot
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    // SOLID moves normally. FLIGHT moves without any block collision. WALLS keeps block collision for the
    // vertical part of the move (so it still falls and lands) but slips through blocks horizontally.
    @Override
    public void m_6478_(MoverType type, Vec3 delta) {
        if (phase == Phase.SOLID) {
            super.m_6478_(type, delta);
            return;
        }
        if (phase == Phase.FLIGHT) {
            // Collision is switched off only for this one move. The finally block restores it even
            // if the move throws.
            f_19794_ = true;
            try { super.m_6478_(type, delta); } finally { f_19794_ = false; }
            return;
        }
        // The vertical part moves with collision first, so the shadow still lands. Then the
        // horizontal part ignores blocks.
        super.m_6478_(type, new Vec3(0, delta.f_82480_, 0));
        f_19794_ = true;
        try { super.m_6478_(type, new Vec3(delta.f_82479_, 0, delta.f_82481_)); }
        finally { f_19794_ = false; }
    }

    @Override
    public boolean m_5830_() {
        return false; // never suffocates inside blocks
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    // A phased shadow always sees its current target, even through blocks.
    @Override
    public boolean m_142582_(net.minecraft.world.entity.Entity entity) {
        if (phase != Phase.SOLID && entity == m_5448_()) {
            return true;
        }
        return super.m_142582_(entity);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        Player owner = getOwner();
        if (owner != null) {
            if (entity == owner) return true;
            // Anything allied with the owner is allied with the shadow too.
            return entity.m_7307_(owner);
        }
        return super.m_7307_(entity);
    }

    @Override
    public boolean m_6573_(Player player) {
        return false; // cannot be leashed
    }

    @Override
    public LivingEntity m_269323_() {
        return getOwner();
    }
}
