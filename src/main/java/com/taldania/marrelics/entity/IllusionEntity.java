/*
 * Defines a Monster tied to a player through a synced owner UUID, which copies that player's
 * visible gear, beneficial effects and several attribute values when setup is called, then fights,
 * follows and finally removes itself. setup is meant to run once after construction; until then
 * the attributes keep the createAttributes defaults and there is no owner. Incoming damage goes
 * through an owner check, a dodge attempt in IllusionCapeEventHandler and damageTakenMultiplier,
 * while outgoing damage uses the copied attribute plus held-item enchantment bonuses scaled by
 * damageMultiplier. Each tick the server side checks the lifespan, resets targeting when scatter
 * ends, drops far or dead targets, and pulls the illusion back to a distant owner. The same state
 * is written to and read from a CompoundTag under fixed string keys.
 */
package com.taldania.marrelics.entity;

import com.taldania.marrelics.event.IllusionCapeEventHandler;
import com.taldania.marrelics.items.ManaBreakItem;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

/**
 * Player-owned combat illusion that mirrors its owner's gear and stats.
 */
public class IllusionEntity extends Monster implements OwnableEntity, OwnedCombatant {

    /**
     * Kept in synced entity data rather than a plain field, so that m_21805_ on the client, which
     * IllusionEntityRenderer.textureFor uses to pick a skin, sees the UUID the server set.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.m_135353_(IllusionEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Synced as well; it is written by setCrimsonGuardActive and when loading from a tag.
     */
    private static final EntityDataAccessor<Boolean> CRIMSON_GUARD_ACTIVE =
            SynchedEntityData.m_135353_(IllusionEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Scales the owner's damage value in setup and the held item's enchantment bonus in m_7327_;
     * it stays 0.5 until setup or loading replaces it.
     */
    private float damageMultiplier = 0.5f;
    /**
     * Applied to every incoming amount that gets past the owner and dodge checks in m_6469_.
     */
    private float damageTakenMultiplier = 1.0f;
    private boolean echo = false;
    /**
     * Compared against the entity's age f_19797_ in m_8119_; the constructor replaces this default
     * with 1200 plus a small random offset.
     */
    private int lifespanTicks = 1200;
    private int scatterUntil = 0;
    /**
     * Holds the scatter state seen on the previous server tick, so m_8119_ can act once, on the
     * tick where scatter ends.
     */
    private boolean wasScattered = false;
    /**
     * Keeps the expiry branch from calling onIllusionExpired a second time if the tick logic runs
     * again after m_146870_.
     */
    private boolean lifespanExpired = false;
    /**
     * True only when the owner's main-hand item was a ManaBreakItem at setup time; an empty main
     * hand gives false.
     */
    private boolean manaBreakActive = false;

    public IllusionEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.m_21530_();
        lifespanTicks = 1200 + this.m_217043_().m_188503_(3); // tiny de-sync
    }

    @Override
    protected void m_8097_() {
        // The parent's synced entries are registered first, then this class's two entries with no
        // owner and the guard off.
        super.m_8097_();
        this.m_20088_().m_135372_(OWNER_UUID, Optional.empty());
        this.m_20088_().m_135372_(CRIMSON_GUARD_ACTIVE, false);
    }

    /**
     * Defaults for an illusion that was never set up; setup later overwrites f_22276_, f_22279_,
     * f_22281_, f_22283_ and f_22284_, so only f_22277_ keeps its value of 32.0.
     */
    public static AttributeSupplier createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.35)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22283_, 4.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22265_();
    }

    @Override
    protected void m_8099_() {
        // Lower priority numbers are preferred, so attacking outranks following the owner, which
        // outranks strolling and looking at players; the second selector holds only
        // ProtectOwnerGoal.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true));
        this.f_21345_.m_25352_(2, new FollowOwnerGoal(this, 1.0, 3.0f));
        this.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21346_.m_25352_(1, new ProtectOwnerGoal(this));
    }

    // ——————————————— Cosmetic equipment copy ———————————————

    private static ItemStack cosmeticCopy(ItemStack source) {
        // The copy's "AttributeModifiers" entry is replaced with an empty list, so the illusion's
        // stats come from the values setup copies rather than from modifiers stored on its gear.
        ItemStack copy = source.m_41777_();
        copy.m_41784_().m_128365_("AttributeModifiers", new ListTag());
        return copy;
    }

    // ——————————————— Setup ———————————————

    public void setup(Player owner, float damageMultiplier, float damageTakenMultiplier) {
        // The owner UUID set here is what getOwner, m_7307_ and the tick's owner lookup rely on.
        this.m_20088_().m_135381_(OWNER_UUID, Optional.of(owner.m_20148_()));
        this.damageMultiplier = damageMultiplier;
        this.damageTakenMultiplier = damageTakenMultiplier;

        // copy the owner's hand items without their attribute modifiers
        ItemStack mainhand = owner.m_21205_();
        if (!mainhand.m_41619_()) this.m_8061_(EquipmentSlot.MAINHAND, cosmeticCopy(mainhand));
        this.manaBreakActive = mainhand.m_41720_() instanceof ManaBreakItem;

        ItemStack offhand = owner.m_21206_();
        if (!offhand.m_41619_()) this.m_8061_(EquipmentSlot.OFFHAND, cosmeticCopy(offhand));

        // copy the owner's armor cosmetically
        ItemStack helmet = owner.m_6844_(EquipmentSlot.HEAD);
        if (!helmet.m_41619_()) this.m_8061_(EquipmentSlot.HEAD, cosmeticCopy(helmet));
        ItemStack chest = owner.m_6844_(EquipmentSlot.CHEST);
        if (!chest.m_41619_()) this.m_8061_(EquipmentSlot.CHEST, cosmeticCopy(chest));
        ItemStack legs = owner.m_6844_(EquipmentSlot.LEGS);
        if (!legs.m_41619_()) this.m_8061_(EquipmentSlot.LEGS, cosmeticCopy(legs));
        ItemStack feet = owner.m_6844_(EquipmentSlot.FEET);
        if (!feet.m_41619_()) this.m_8061_(EquipmentSlot.FEET, cosmeticCopy(feet));

        // mirror the owner's beneficial effects
        for (MobEffectInstance eff : owner.m_21220_()) {
            // Only effects whose type passes m_19486_ are copied, each as a new instance built
            // from the owner's.
            if (eff.m_19544_().m_19486_()) {
                this.m_7292_(new MobEffectInstance(eff));
            }
        }

        // mirror last strike damage when it is available; otherwise fall back to owner's live attack damage
        double ownerDamage = IllusionCapeEventHandler.lastStrike(owner.m_20148_(), owner.m_9236_().m_46467_());
        if (ownerDamage <= 0.0) {
            ownerDamage = owner.m_21133_(Attributes.f_22281_);
        }
        AttributeInstance atkDmg = this.m_21051_(Attributes.f_22281_);
        // Example: an owner value of 8.0 with damageMultiplier 0.5 gives the illusion a base of
        // 4.0.
        if (atkDmg != null) atkDmg.m_22100_(ownerDamage * damageMultiplier);

        double ownerSpd = owner.m_21133_(Attributes.f_22283_);
        AttributeInstance atkSpd = this.m_21051_(Attributes.f_22283_);
        // Copied unscaled, unlike the damage value.
        if (atkSpd != null) atkSpd.m_22100_(ownerSpd);

        inheritHealthFrom(owner);

        double ownerMs = owner.m_21133_(Attributes.f_22279_);
        AttributeInstance ms = this.m_21051_(Attributes.f_22279_);
        // Floored at 0.30: an owner at 0.10 gives 0.30, while an owner at 0.40 keeps 0.40.
        if (ms != null) ms.m_22100_(Math.max(ownerMs, 0.30));

        // mirror owner's armor
        double ownerArmor = owner.m_21133_(Attributes.f_22284_);
        AttributeInstance arm = this.m_21051_(Attributes.f_22284_);
        if (arm != null) arm.m_22100_(ownerArmor);
    }

    /**
     * Public so another living entity can be mirrored later; the current value passed to m_21153_
     * is floored at 1.0, so a mirror at 0.5 gives 1.0.
     */
    public void inheritHealthFrom(LivingEntity mirror) {
        AttributeInstance maxHp = this.m_21051_(Attributes.f_22276_);
        if (maxHp != null) maxHp.m_22100_(mirror.m_21233_());
        this.m_21153_(Math.max(1.0f, mirror.m_21223_()));
    }

    // ——————————————— Owner and state ———————————————

    @Nullable
    @Override
    public Player getOwner() {
        // Returns null on the client, when no owner is set, or when the server level finds no
        // player for the UUID; callers such as m_6469_ and m_7307_ have to cope with null.
        Optional<UUID> uuid = getOwnerUUIDOpt();
        if (uuid.isEmpty() || !(this.m_9236_() instanceof ServerLevel serverLevel)) return null;
        return serverLevel.m_46003_(uuid.get());
    }

    public Optional<UUID> getOwnerUUIDOpt() {
        return this.m_20088_().m_135370_(OWNER_UUID);
    }

    @Override
    public UUID m_21805_() {
        // Maps an empty Optional to null, as OwnedCombatant marks this method @Nullable.
        return getOwnerUUIDOpt().orElse(null);
    }

    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    public boolean isEcho() {
        return echo;
    }

    public void scatterFor(int ticks) {
        // Stores an absolute tick: scatterFor(60) at f_19797_ 100 makes isScattered true through
        // tick 159 and false from tick 160.
        this.scatterUntil = this.f_19797_ + ticks;
    }

    public boolean isScattered() {
        return this.f_19797_ < this.scatterUntil;
    }

    public void markEcho() {
        // One-way flag; nothing here clears it, and it is saved under "echo".
        this.echo = true;
    }

    public void setLifespan(int ticks) {
        // Compared against the entity's total age, not counted from now: setLifespan(100) on an
        // illusion already 150 ticks old expires it on the next server tick.
        this.lifespanTicks = ticks;
    }

    public float getDamageTakenMultiplier() {
        return damageTakenMultiplier;
    }

    public boolean isManaBreakActive() {
        return manaBreakActive;
    }

    public boolean isCrimsonGuardActive() {
        return this.m_20088_().m_135370_(CRIMSON_GUARD_ACTIVE);
    }

    public void setCrimsonGuardActive(boolean active) {
        this.m_20088_().m_135381_(CRIMSON_GUARD_ACTIVE, active);
    }

    // ——————————————— Combat ———————————————

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_7639_() instanceof Player attacker) {
            // The owner's own hits are ignored unless m_6144_ is true for them, in which case they
            // go on to the dodge check and normal damage.
            if (attacker.m_20148_().equals(m_21805_()) && !attacker.m_6144_()) {
                return false;
            }
        }
        // A successful dodge cancels the hit before damageTakenMultiplier applies; getOwner may
        // pass null here.
        if (IllusionCapeEventHandler.tryStandInDodge(this, getOwner(), source, amount)) {
            return false;
        }
        // Example: 10 damage with damageTakenMultiplier 1.5 reaches the parent as 15.
        return super.m_6469_(source, amount * damageTakenMultiplier);
    }

    /**
     * Acts only when the illusion's main hand holds an AxeItem and the held stack is
     * Items.f_42740_; the chance is 0.25 plus 0.05 per m_44926_ level, so level 2 gives 0.35, and
     * on success the player's m_36335_ gets a 100-tick entry for that item and byte 30 is sent to
     * the level.
     */
    private void m_21424_(Player player, ItemStack mainHandItem, ItemStack held) {
        if (mainHandItem.m_41619_() || held.m_41619_()) return;
        if (!(mainHandItem.m_41720_() instanceof AxeItem)) return;
        if (!held.m_150930_(Items.f_42740_)) return;
        float chance = 0.25f + EnchantmentHelper.m_44926_(this) * 0.05f;
        if (this.f_19796_.m_188501_() < chance) {
            player.m_36335_().m_41524_(Items.f_42740_, 100);
            this.m_9236_().m_7605_(player, (byte) 30);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Starts from the current attribute values, which setup derived from the owner.
        float damage = (float) m_21133_(Attributes.f_22281_);
        float knockback = (float) m_21133_(Attributes.f_22282_);

        if (target instanceof LivingEntity living) {
            // Apply damage enchantments of the held item
            damage += EnchantmentHelper.m_44833_(this.m_21205_(), living.m_6336_()) * damageMultiplier;
            knockback += (float) EnchantmentHelper.m_44894_(this);
        }

        int fireAspect = EnchantmentHelper.m_44914_(this);
        if (fireAspect > 0) {
            // Set before the damage call, so it applies whether or not the hit lands; level 2
            // gives 8.
            target.m_20254_(fireAspect * 4);
        }

        // Every follow-up effect below runs only when this returns true.
        boolean hit = target.m_6469_(this.m_269291_().m_269333_(this), damage);
        if (hit) {
            if (knockback > 0.0f && target instanceof LivingEntity living) {
                // Knockback is halved and aimed along the illusion's m_146908_ angle converted
                // from degrees to radians; afterwards the illusion's own motion is scaled to 0.6
                // on x and z.
                living.m_147240_(knockback * 0.5f,
                        Mth.m_14031_(this.m_146908_() * ((float) Math.PI / 180f)),
                        -Mth.m_14089_(this.m_146908_() * ((float) Math.PI / 180f)));
                this.m_20256_(this.m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            }
            if (target instanceof Player player) {
                // Passes the player's m_21211_ stack only while m_6117_ is true; otherwise the
                // empty stack makes m_21424_ return at once.
                m_21424_(player, this.m_21205_(), player.m_6117_() ? player.m_21211_() : ItemStack.f_41583_);
            }
            this.m_19970_(this, target);
            this.m_21335_(target);
            if (m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123808_,
                        target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                        8, 0.3, 0.3, 0.3, 0.1);
            }
        }
        return hit;
    }

    // never despawns on its own; lifespan and owner checks in tick handle removal
    @Override
    public void m_6043_() {
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Returns false for any distance.
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The flag is set before onIllusionExpired runs, and the return skips the rest of this
        // tick.
        if (!m_9236_().f_46443_ && f_19797_ >= lifespanTicks && !lifespanExpired) {
            lifespanExpired = true;
            IllusionCapeEventHandler.onIllusionExpired(this);
            this.m_146870_();
            return;
        }

        if (!m_9236_().f_46443_) {
            boolean scatteredNow = isScattered();
            // Only on the tick scatter ends are the target and the m_21573_ state reset, so the
            // illusion does not go back to its old target.
            if (wasScattered && !scatteredNow) {
                this.m_6710_(null);
                this.m_21573_().m_26573_();
            }
            wasScattered = scatteredNow;
        }

        // Every 20 ticks, a target that fails m_6084_ or whose m_20280_ value is over 1024.0 is
        // dropped.
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0) {
            LivingEntity current = m_5448_();
            if (current != null && (!current.m_6084_() || this.m_20280_(current) > 1024.0)) {
                this.m_6710_(null);
            }
        }

        if (!m_9236_().f_46443_ && f_19797_ % 40 == 0) {
            Player owner = getOwner();
            // Without a found owner, the illusion is removed only once older than 200 ticks; a
            // younger one is kept and waits for the next check.
            if (owner == null) {
                if (f_19797_ > 200) this.m_146870_();
                return;
            }
            if (!owner.m_6084_()) {
                return;
            }
            if (isScattered()) return;
            LivingEntity target = m_5448_();
            if (target != null && target.m_6084_()) return;
            // If the owner is alive, the illusion is not scattered and it has no live target, an
            // m_20280_ value over 400.0 moves it to the owner's height with a random x and z
            // offset around the owner.
            double dist = this.m_20280_(owner);
            if (dist > 400.0) {
                this.m_6021_(owner.m_20185_() + (f_19796_.m_188500_() - 0.5) * 4,
                        owner.m_20186_(),
                        owner.m_20189_() + (f_19796_.m_188500_() - 0.5) * 4);
            }
        }
    }

    // ——————————————— NBT ———————————————

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Written only when an owner is set, which matches the m_128403_ check on load.
        getOwnerUUIDOpt().ifPresent(uuid -> tag.m_128362_("owner_uuid", uuid));
        tag.m_128350_("damage_multiplier", damageMultiplier);
        tag.m_128350_("vulnerability", damageTakenMultiplier);
        tag.m_128379_("mana_break_active", manaBreakActive);
        tag.m_128379_("echo", echo);
        tag.m_128405_("lifespan", lifespanTicks);
        tag.m_128379_("crimson_guard_active", isCrimsonGuardActive());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("owner_uuid")) {
            this.m_20088_().m_135381_(OWNER_UUID, Optional.of(tag.m_128342_("owner_uuid")));
        }
        this.damageMultiplier = tag.m_128457_("damage_multiplier");
        this.damageTakenMultiplier = tag.m_128457_("vulnerability");
        // A zero or negative stored value would cancel or invert incoming damage in m_6469_, so it
        // becomes 1.0; damage_multiplier gets no such check.
        if (this.damageTakenMultiplier <= 0f) this.damageTakenMultiplier = 1.0f;
        this.manaBreakActive = tag.m_128471_("mana_break_active");
        this.echo = tag.m_128471_("echo");
        // The constructor's randomized lifespan stays when the tag has no "lifespan" key.
        if (tag.m_128441_("lifespan")) this.lifespanTicks = tag.m_128451_("lifespan");
        this.m_20088_().m_135381_(CRIMSON_GUARD_ACTIVE, tag.m_128471_("crimson_guard_active"));
    }

    // ——————————————— Sounds ———————————————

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
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    @Override
    public boolean m_7307_(Entity entity) {
        Player owner = getOwner();
        if (owner != null) {
            if (entity == owner) return true;
            // Lets illusions of the same owner count as allied: another illusion's m_7307_(owner)
            // finds entity == owner and returns true; with no owner found, the parent decides.
            return entity.m_7307_(owner);
        }
        return super.m_7307_(entity);
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Nullable
    @Override
    public LivingEntity m_269323_() {
        // Same lookup as getOwner, so it is null on the client.
        return getOwner();
    }
}
