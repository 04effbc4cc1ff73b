// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * An entity with health: max health and other stats through attributes, absorption, status
 * effects that count down, equipment, hurt and invulnerability timers, the last attacker and a
 * combat tracker. Hurt, heal, death, effects and the tick post the Forge events as the patched
 * game does.
 */
public abstract class LivingEntity extends Entity {
    public float f_20883_; // yBodyRot
    public float f_20884_; // yBodyRotO
    public float f_20885_; // yHeadRot
    public float f_20886_; // yHeadRotO
    protected int f_20889_; // lastHurtByPlayerTime: ticks a player's hit still counts for loot
    protected float f_20898_; // lastHurt: the damage taken at the start of the hurt cooldown
    public boolean f_20911_; // swinging
    public int f_20913_; // swingTime
    public int f_20916_; // hurtTime: counts down after a hit (the red flash)
    public int f_20917_; // hurtDuration
    public int f_20919_; // deathTime
    public float f_20920_; // oAttackAnim
    public float f_20921_; // attackAnim
    public final WalkAnimationState f_267362_ = new WalkAnimationState(); // walkAnimation

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float health;
    private float absorptionAmount;
    private boolean dead;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private Entity lastHurtMob;
    @Nullable private Player lastHurtByPlayer;
    private InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemTicks;
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, CompoundTag> lastEquipmentTag = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Multimap<Attribute, AttributeModifier>> appliedModifiers = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(supplierFor(type), this::attributeChanged);
        this.health = m_21233_();
        this.f_20883_ = this.f_20885_ = m_146908_();
    }

    private AttributeSupplier supplierFor(EntityType<? extends LivingEntity> type) {
        AttributeSupplier.Builder builder = livingAttributes();
        if (this instanceof Player) {
            builder.m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1).m_22268_(Attributes.f_22283_, 4.0);
        } else if (this instanceof Mob) {
            builder.m_22268_(Attributes.f_22277_, 16.0).m_22268_(Attributes.f_22282_, 0.0);
            if (this instanceof net.minecraft.world.entity.monster.Monster) builder.m_22268_(Attributes.f_22281_, 2.0);
        }
        return DefaultAttributes.getSupplier(type, builder.m_22265_());
    }

    static AttributeSupplier.Builder livingAttributes() {
        // Unlike the game's living defaults, there is no armour toughness attribute in this stub
        // (and none of Forge's added attributes).
        return new AttributeSupplier.Builder()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22278_, 0.0)
                .m_22268_(Attributes.f_22279_, 0.7)
                .m_22268_(Attributes.f_22284_, 0.0);
    }

    private void attributeChanged(AttributeInstance instance) {
        if (AttributeMap.isMaxHealth(instance) && attributes != null && health > m_21233_()) {
            health = m_21233_();
        }
    }

    @Override
    protected void m_8097_() {
    }

    // ---- health ----

    /** getHealth */
    public final float m_21223_() {
        return health;
    }

    /** setHealth: clamped between 0 and max health. */
    public void m_21153_(float value) {
        this.health = Mth.m_14036_(value, 0.0F, m_21233_());
    }

    /** getMaxHealth */
    public final float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    /** getAbsorptionAmount */
    public float m_6103_() {
        return absorptionAmount;
    }

    /** setAbsorptionAmount (never below zero) */
    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    /** heal: posts LivingHealEvent; a living entity with health gains the (possibly changed) amount. */
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0) return;
        if (health > 0.0F) {
            m_21153_(health + amount);
        }
    }

    // ---- attributes ----

    /** getAttribute: null when this entity does not have it. */
    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.getInstance(attribute);
    }

    /** getAttributeValue: base plus modifiers (an attribute the entity lacks is an error). */
    public double m_21133_(Attribute attribute) {
        return attributes.getValue(attribute);
    }

    // ---- effects ----

    /** addEffect */
    public boolean m_7292_(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    private boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            onEffectAdded(instance);
            return true;
        }
        int oldAmplifier = old.m_19564_();
        if (old.update(instance)) {
            onEffectRemovedAt(old.m_19544_(), oldAmplifier);
            onEffectAdded(old);
            return true;
        }
        return false;
    }

    /** canBeAffected: asks MobEffectEvent.Applicable; only a DENY result refuses. */
    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }

    /** removeEffect: unless a MobEffectEvent.Remove handler cancels it. */
    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance present = activeEffects.get(effect);
        if (present == null) return false;
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, present))) return false;
        activeEffects.remove(effect);
        onEffectRemovedAt(effect, present.m_19564_());
        return true;
    }

    /** removeAllEffects: each one unless its MobEffectEvent.Remove is cancelled. */
    public boolean m_21219_() {
        boolean any = false;
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next();
            if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, instance))) continue;
            it.remove();
            onEffectRemovedAt(instance.m_19544_(), instance.m_19564_());
            any = true;
        }
        return any;
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** getEffect */
    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    /** Slowness: movement speed -15% per level (a MULTIPLY_TOTAL modifier while it lasts). */
    private static final java.util.UUID SLOWNESS_ID = java.util.UUID.fromString("7107DE5E-7CE8-4030-940E-514C1F160890");

    /**
     * Only absorption and slowness have a side effect here; in the game every effect applies its
     * own attribute modifiers when added and takes them off when removed.
     */
    private void onEffectAdded(MobEffectInstance instance) {
        if (instance.m_19544_() == MobEffects.f_19617_) {
            m_7911_(Math.max(absorptionAmount, 4 * (instance.m_19564_() + 1)));
        } else if (instance.m_19544_() == MobEffects.f_19597_) {
            AttributeInstance speed = m_21051_(Attributes.f_22279_);
            if (speed != null) {
                speed.m_22120_(SLOWNESS_ID);
                speed.m_22125_(new AttributeModifier(SLOWNESS_ID, "effect.minecraft.slowness", -0.15 * (instance.m_19564_() + 1),
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    private void onEffectRemovedAt(MobEffect effect, int amplifier) {
        if (effect == MobEffects.f_19617_) {
            m_7911_(absorptionAmount - 4 * (amplifier + 1));
        } else if (effect == MobEffects.f_19597_) {
            AttributeInstance speed = m_21051_(Attributes.f_22279_);
            if (speed != null) speed.m_22120_(SLOWNESS_ID);
        }
    }

    /** Counts effects down; those that run out post MobEffectEvent.Expired and go. */
    private void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        List<MobEffectInstance> expired = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next();
            applyEffectTick(instance);
            if (!instance.tickDown()) {
                expired.add(instance);
            }
        }
        if (m_9236_().f_46443_) return;
        for (MobEffectInstance instance : expired) {
            if (!MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance))
                    && activeEffects.get(instance.m_19544_()) == instance) {
                activeEffects.remove(instance.m_19544_());
                onEffectRemovedAt(instance.m_19544_(), instance.m_19564_());
            }
        }
    }

    /**
     * Regeneration heals one point every (50 >> amplifier) ticks; wither deals one point of
     * wither damage every (40 >> amplifier) ticks.
     */
    private void applyEffectTick(MobEffectInstance instance) {
        // Only regeneration and wither act each tick in this stub; poison and the game's other
        // ticking effects do nothing here.
        if (instance.m_19544_() == MobEffects.f_19605_) {
            int interval = 50 >> instance.m_19564_();
            if ((interval <= 0 || instance.m_19557_() % interval == 0) && health < m_21233_()) {
                m_5634_(1.0F);
            }
        } else if (instance.m_19544_() == MobEffects.f_19615_) {
            int interval = 40 >> instance.m_19564_();
            if (interval <= 0 || instance.m_19557_() % interval == 0) {
                m_6469_(vanillaDamage("wither"), 1.0F);
            }
        }
    }

    // ---- equipment ----

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** hasItemInSlot */
    public boolean m_21033_(EquipmentSlot slot) {
        return !m_6844_(slot).m_41619_();
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    /** isUsingItem (eating, drawing a bow, raising a shield...) */
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    /** getUseItem */
    public ItemStack m_21211_() {
        return useItem;
    }

    // host: stopUsingItem
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemTicks = 0;
    }

    private void updateUsingItem() {
        if (!m_6117_()) return;
        if (m_21120_(usedHand) != useItem) {
            m_5810_();
        } else {
            useItemTicks++;
        }
    }

    /** isBlocking: a shield raised for at least 5 ticks. */
    private boolean isBlocking() {
        // Only the vanilla shield item counts here, whereas Forge treats any item that can perform
        // the shield-block tool action as blocking.
        return m_6117_() && useItem.m_150930_(Items.f_42740_) && useItemTicks >= 5;
    }

    /** Whether a raised shield faces the damage's source position. */
    private boolean isDamageSourceBlocked(DamageSource source) {
        // Unlike the game, this stub does not check for damage that bypasses shields or for
        // piercing arrows, which the game never lets a shield block.
        if (!isBlocking()) return false;
        Vec3 from = source.m_7270_();
        if (from == null) return false;
        Vec3 view = Vec3.m_82498_(0.0F, this instanceof Player ? m_146908_() : f_20885_);
        Vec3 towardsMe = m_20182_().m_82546_(from);
        towardsMe = new Vec3(towardsMe.f_82479_, 0.0, towardsMe.f_82481_).m_82541_();
        return towardsMe.m_82526_(view) < 0.0;
    }

    /** getMainArm */
    public HumanoidArm m_5737_() {
        // This is a fixed right arm here; in the game the method is abstract and each subclass
        // decides, a player by its setting.
        return HumanoidArm.RIGHT;
    }

    /** swing: starts the arm swing animation. */
    public void m_6674_(InteractionHand hand) {
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            swingingArm = hand;
        }
    }

    /** getAttackAnim: the swing progress between ticks. */
    public float m_21324_(float partialTick) {
        float d = f_20921_ - f_20920_;
        if (d < 0.0F) d += 1.0F;
        return f_20920_ + d * partialTick;
    }

    /**
     * The attribute modifiers of what is held and worn: when a slot's stack (or its tag) changed
     * since the last tick, the old stack's modifiers come off and the new one's go on. A stack
     * whose tag has an "AttributeModifiers" list uses that list instead of its item's modifiers.
     */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = m_6844_(slot);
            CompoundTag tag = now.m_41783_();
            if (lastEquipment.get(slot) == now && java.util.Objects.equals(lastEquipmentTag.get(slot), tag)) continue;
            Multimap<Attribute, AttributeModifier> old = appliedModifiers.remove(slot);
            if (old != null) {
                old.forEach((attribute, modifier) -> {
                    AttributeInstance instance = m_21051_(attribute);
                    if (instance != null) instance.m_22120_(modifier.id());
                });
            }
            Multimap<Attribute, AttributeModifier> added = modifiersOf(now, slot);
            added.forEach((attribute, modifier) -> {
                AttributeInstance instance = m_21051_(attribute);
                if (instance != null) {
                    instance.m_22120_(modifier.id());
                    instance.m_22118_(modifier);
                }
            });
            appliedModifiers.put(slot, added);
            lastEquipment.put(slot, now);
            lastEquipmentTag.put(slot, tag == null ? null : tag.m_6426_());
        }
    }

    private static Multimap<Attribute, AttributeModifier> modifiersOf(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_41619_()) return ImmutableMultimap.of();
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_("AttributeModifiers")) {
            Multimap<Attribute, AttributeModifier> out = HashMultimap.create();
            ListTag list = tag.m_128437_("AttributeModifiers", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                if (entry.m_128441_("Slot") && !entry.m_128461_("Slot").equals(slot.name().toLowerCase(java.util.Locale.ROOT))) continue;
                Attribute attribute = VANILLA_ATTRIBUTES.get(entry.m_128461_("AttributeName"));
                if (attribute == null || !entry.m_128403_("UUID")) continue;
                int op = entry.m_128451_("Operation");
                out.put(attribute, new AttributeModifier(entry.m_128342_("UUID"), entry.m_128461_("Name"), entry.m_128459_("Amount"),
                        AttributeModifier.Operation.values()[Math.max(0, Math.min(2, op))]));
            }
            return out;
        }
        return stack.m_41720_().getAttributeModifiers(slot, stack);
    }

    private static final Map<String, Attribute> VANILLA_ATTRIBUTES = Map.of(
            "minecraft:generic.max_health", Attributes.f_22276_,
            "minecraft:generic.follow_range", Attributes.f_22277_,
            "minecraft:generic.knockback_resistance", Attributes.f_22278_,
            "minecraft:generic.movement_speed", Attributes.f_22279_,
            "minecraft:generic.attack_damage", Attributes.f_22281_,
            "minecraft:generic.attack_knockback", Attributes.f_22282_,
            "minecraft:generic.attack_speed", Attributes.f_22283_,
            "minecraft:generic.armor", Attributes.f_22284_);

    // ---- kinds and flags ----

    /** getRandom */
    public RandomSource m_217043_() {
        return f_19796_;
    }

    /** isBaby */
    public boolean m_6162_() {
        return false;
    }

    /** isSleeping */
    public boolean m_5803_() {
        // This is always false here; the game reports sleeping whenever a sleeping position is
        // set.
        return false;
    }

    /** onClimbable */
    public boolean m_6147_() {
        // This is always false here; the game checks the block at the entity's feet for a
        // climbable one.
        return false;
    }

    /** attackable */
    public boolean m_5789_() {
        return true;
    }

    /** getMobType */
    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    /** kill: generic_kill damage of any size (it bypasses invulnerability and totems). */
    @Override
    public void m_6074_() {
        m_6469_(vanillaDamage("generic_kill"), Float.MAX_VALUE);
    }

    @Override
    public boolean m_20145_() {
        return super.m_20145_() || m_21023_(MobEffects.f_19609_);
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_() && !m_6147_();
    }

    /** hasLineOfSight: no block between the two pairs of eyes (within 128 blocks). */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        if (to.m_82554_(from) > 128.0) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    // ---- combat ----

    /** getCombatTracker */
    public CombatTracker m_21231_() {
        return combatTracker;
    }

    /** setLastHurtByMob */
    public void m_6703_(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    /** setLastHurtMob */
    public void m_21335_(Entity target) {
        this.lastHurtMob = target;
    }

    /** setLastHurtByPlayer */
    public void m_6598_(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.f_20889_ = 100;
    }

    /** getHurtSound: no sound is played here. */
    @Nullable
    protected SoundEvent m_7975_(DamageSource source) {
        // The game returns the generic hurt sound here.
        return null;
    }

    /** getDeathSound: no sound is played here. */
    @Nullable
    protected SoundEvent m_5592_() {
        // The game returns the generic death sound here.
        return null;
    }

    /** causeFallDamage: one point per block fallen beyond three (times the multiplier). */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // This stub posts no LivingFallEvent and does not let Jump Boost shorten the fall, both of
        // which the game does.
        int damage = Mth.m_14167_((fallDistance - 3.0F) * multiplier);
        if (damage <= 0) return false;
        m_6469_(source, (float) damage);
        return true;
    }

    /** shouldDropExperience */
    public boolean m_6149_() {
        return !m_6162_();
    }

    /**
     * knockback: posts LivingKnockBackEvent (a cancelled one stops it), then pushes away from
     * (x, z), less by the knockback resistance.
     */
    public void m_147240_(double strength, double x, double z) {
        // Changes that handlers make to the event's strength or direction are ignored here; the
        // game goes on with the event's values.
        if (MinecraftForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z))) return;
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        f_19812_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_,
                m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - push.f_82481_);
    }

    /**
     * hurt: LivingAttackEvent (cancel stops the hit), the invulnerability checks, a raised shield
     * facing the source (ShieldBlockEvent takes its blocked share off), the hurt cooldown (a hit inside it only deals what exceeds the last one), then the damage itself
     * (LivingHurtEvent, armour, absorption, LivingDamageEvent, health), knockback from the
     * attacker, and death (a totem in hand may save it; else LivingDeathEvent).
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        // Damage to a player is not scaled by difficulty in this stub, unlike the game's player
        // hurt.
        if (this instanceof Player player && player.m_150110_().f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        if (m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        if (source.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
        boolean fullyBlocked = false;
        if (amount > 0.0F && isDamageSourceBlocked(source)) {
            ShieldBlockEvent block = new ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(block)) {
                amount -= block.getBlockedDamage();
                if (!source.m_269533_(DamageTypeTags.f_268524_) && source.m_7640_() instanceof LivingEntity attacker) {
                    attacker.m_147240_(0.5, attacker.m_20185_() - m_20185_(), attacker.m_20189_() - m_20189_());
                }
                fullyBlocked = amount <= 0.0F;
            }
        }
        f_267362_.setSpeed(1.5F);
        boolean fullHit = true;
        if (f_19802_ > 10 && !source.m_269533_(DamageTypeTags.f_273918_)) {
            if (amount <= f_20898_) return false;
            actuallyHurt(source, amount - f_20898_);
            f_20898_ = amount;
            fullHit = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            actuallyHurt(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.m_269533_(DamageTypeTags.f_268718_)) {
                m_6703_(living);
            }
            if (attacker instanceof Player player) {
                m_6598_(player);
                f_20889_ = 100;
            }
        }
        if (fullHit) {
            f_19864_ = true;
            if (attacker != null && !fullyBlocked && !source.m_269533_(DamageTypeTags.f_268415_)) {
                double dx = attacker.m_20185_() - m_20185_();
                double dz = attacker.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                m_147240_(0.4, dx, dz);
            }
        }
        if (m_21224_() && !checkTotemDeathProtection(source)) {
            m_6667_(source);
        }
        return !fullyBlocked;
    }

    /** The damage after the events, armour and absorption. */
    private void actuallyHurt(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurtEvent = new LivingHurtEvent(this, source, amount);
        amount = MinecraftForge.EVENT_BUS.post(hurtEvent) ? 0.0F : hurtEvent.getAmount();
        if (amount <= 0.0F) return;
        if (!source.m_269533_(DamageTypeTags.f_268490_)) {
            // Toughness is fixed at zero here and no Resistance or protection-enchantment
            // reduction follows. The game reads the armour toughness attribute, applies magic
            // absorption and wears the armour down.
            float armor = (float) m_21133_(Attributes.f_22284_);
            float toughness = 0.0F;
            float f = 2.0F + toughness / 4.0F;
            float effective = Mth.m_14036_(armor - amount / f, armor * 0.2F, 20.0F);
            amount = amount * (1.0F - effective / 25.0F);
        }
        float afterAbsorption = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - afterAbsorption));
        LivingDamageEvent damageEvent = new LivingDamageEvent(this, source, afterAbsorption);
        afterAbsorption = MinecraftForge.EVENT_BUS.post(damageEvent) ? 0.0F : damageEvent.getAmount();
        if (afterAbsorption != 0.0F) {
            combatTracker.m_289194_(source, afterAbsorption);
            m_21153_(m_21223_() - afterAbsorption);
            m_7911_(m_6103_() - afterAbsorption);
        }
    }

    /** A totem of undying in either hand saves from death, unless the damage bypasses it. */
    private boolean checkTotemDeathProtection(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        ItemStack totem = null;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = m_21120_(hand);
            if (held.m_150930_(Items.f_42747_) && ForgeHooks.onLivingUseTotem(this, source, held, hand)) {
                totem = held.m_41777_();
                held.m_41774_(1);
                break;
            }
        }
        if (totem == null) return false;
        m_21153_(1.0F);
        m_21219_();
        m_7292_(new MobEffectInstance(MobEffects.f_19605_, 900, 1));
        m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1));
        m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0));
        m_9236_().m_7605_(this, (byte) 35);
        return true;
    }

    /**
     * die: LivingDeathEvent first (cancelled: nothing happens), then the entity is marked dead,
     * drops its loot (LivingDropsEvent, LivingExperienceDropEvent) and is removed 20 ticks later
     * (players stay until they respawn).
     */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || dead) return;
        dead = true;
        if (!m_9236_().f_46443_) {
            m_6668_(source);
        }
        m_9236_().m_7605_(this, (byte) 3);
    }

    /** dropAllDeathLoot: the items and experience the entity leaves. */
    protected void m_6668_(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        dropCustomDeathLoot(drops);
        boolean recentlyHit = f_20889_ > 0;
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, recentlyHit))) {
            for (ItemEntity drop : drops) {
                m_9236_().m_7967_(drop);
            }
        }
        // The stub only posts the experience event and spawns no orbs, while the game drops orbs
        // for the event's amount. Loot tables are not rolled and looting is always 0 here.
        if (m_6149_() && recentlyHit) {
            LivingExperienceDropEvent event = new LivingExperienceDropEvent(this, lastHurtByPlayer, experienceReward());
            MinecraftForge.EVENT_BUS.post(event);
        }
    }

    /** The experience a kill gives (mobs override). */
    int experienceReward() {
        return 0;
    }

    /** The equipment a dying entity drops (Mob uses its drop chances; a player drops its whole inventory). */
    void dropCustomDeathLoot(List<ItemEntity> drops) {
        // The keepInventory game rule is not checked in this stub, unlike the game.
        if (this instanceof Player player) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!stack.m_41619_()) {
                    drops.add(dropAt(stack));
                    player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                }
            }
        }
    }

    ItemEntity dropAt(ItemStack stack) {
        return new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 0.5, m_20189_(), stack);
    }

    // ---- saving ----

    @Override
    public void m_7380_(CompoundTag tag) {
        // Unlike the game, this stub neither saves nor loads attributes.
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorptionAmount);
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
        ListTag effects = new ListTag();
        for (MobEffectInstance instance : activeEffects.values()) {
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_());
            if (id == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Id", id.toString());
            entry.m_128405_("Amplifier", instance.m_19564_());
            entry.m_128405_("Duration", instance.m_19557_());
            effects.add(entry);
        }
        if (!effects.isEmpty()) tag.m_128365_("ActiveEffects", effects);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
        f_20916_ = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
        ListTag effects = tag.m_128437_("ActiveEffects", 10);
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag entry = effects.m_128728_(i);
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(entry.m_128461_("Id")));
            if (effect != null) {
                activeEffects.put(effect, new MobEffectInstance(effect, entry.m_128451_("Duration"), entry.m_128451_("Amplifier")));
            }
        }
    }

    // ---- ticking ----

    /**
     * tick: LivingTickEvent first (cancelled: the whole tick is skipped), then the entity tick,
     * AI and movement (aiStep), effects, the hurt and swing timers, and dying.
     */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        f_20920_ = f_20921_;
        if (f_20916_ > 0) f_20916_--;
        if (f_20889_ > 0) f_20889_--;
        else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        if (!m_9236_().f_46443_) {
            tickEffects();
            detectEquipmentUpdates();
        }
        updateUsingItem();
        aiStep();
        updateSwingTime();
        f_267362_.update(m_20184_());
        if (m_21224_()) {
            tickDeath();
        }
    }

    /** Movement: the motion is applied, then gravity and drag. Mobs run their AI first. */
    void aiStep() {
        Vec3 motion = m_20184_();
        if (Math.abs(motion.f_82479_) < 0.003) motion = new Vec3(0, motion.f_82480_, motion.f_82481_);
        if (Math.abs(motion.f_82480_) < 0.003) motion = new Vec3(motion.f_82479_, 0, motion.f_82481_);
        if (Math.abs(motion.f_82481_) < 0.003) motion = new Vec3(motion.f_82479_, motion.f_82480_, 0);
        m_20256_(motion);
        serverAiStep();
        m_6478_(MoverType.SELF, m_20184_());
        motion = m_20184_();
        // Ground friction is fixed at the default block value of 0.6 here; the game uses the
        // friction of the block below.
        double friction = m_20096_() ? 0.6 * 0.91 : 0.91;
        double y = motion.f_82480_;
        if (!isNoGravity()) y -= 0.08;
        m_20334_(motion.f_82479_ * friction, y * 0.98, motion.f_82481_ * friction);
    }

    /** Mobs think here (goals, navigation). */
    void serverAiStep() {
    }

    private void updateSwingTime() {
        if (f_20911_) {
            f_20913_++;
            // The swing always lasts 6 ticks here; in the game Haste and Mining Fatigue change its
            // length.
            if (f_20913_ >= 6) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20921_ = f_20913_ / 6.0F;
    }

    private void tickDeath() {
        f_20919_++;
        // The game removes the entity only on the server; this stub has no client-side check.
        if (f_20919_ >= 20 && !m_213877_() && !(this instanceof Player)) {
            m_9236_().m_7605_(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }
}
