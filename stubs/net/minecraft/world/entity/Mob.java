// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * A living entity with AI: goals and target goals (registered in m_8099_ on the server), a
 * target, navigation, move and look controls, equipment drop chances and despawning.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector(); // goalSelector
    public final GoalSelector f_21346_ = new GoalSelector(); // targetSelector

    private final PathNavigation navigation;
    private final MoveControl moveControl;
    private final LookControl lookControl;
    private final Brain<?> brain = new Brain<>();
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<BlockPathTypes, Float> pathfindingMalus = new java.util.HashMap<>();
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean noAi;
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        if (level != null && !level.f_46443_) {
            this.m_8099_();
        }
    }

    /** registerGoals: mobs add their goals here. */
    protected void m_8099_() {
    }

    /** getTarget */
    @Nullable
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget: posts LivingChangeTargetEvent; a cancelled one keeps the old target. */
    public void m_6710_(@Nullable LivingEntity newTarget) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            this.target = event.getNewTarget();
        }
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** getMoveControl */
    public MoveControl m_21566_() {
        return moveControl;
    }

    /** getLookControl */
    public LookControl m_21563_() {
        return lookControl;
    }

    /** getBrain */
    public Brain<?> m_6274_() {
        return brain;
    }

    /** setPersistenceRequired: never despawns. */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** setDropChance: the chance to drop the item in the slot on death (over 1: always). */
    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** setPathfindingMalus */
    public void m_21441_(BlockPathTypes type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    /** setCanPickUpLoot */
    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /** setAggressive */
    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    /** isAggressive */
    public boolean m_5912_() {
        return aggressive;
    }

    /** getAmbientSound: no sound is played here. */
    @Nullable
    protected SoundEvent m_7515_() {
        return null;
    }

    /** canBeLeashed */
    public boolean m_6573_(Player player) {
        // Minecraft instead refuses leashed mobs and enemies; this stub keys only on persistence.
        return !persistenceRequired;
    }

    /** removeWhenFarAway */
    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    /** checkDespawn: a non-persistent mob more than 128 blocks from every player goes. */
    public void m_6043_() {
        if (persistenceRequired) return;
        double nearest = Double.MAX_VALUE;
        for (Player player : m_9236_().m_6907_()) {
            if (player.m_5833_()) continue;
            nearest = Math.min(nearest, m_20280_(player));
        }
        // Minecraft also despawns idle mobs past 32 blocks at random and mobs in peaceful; only
        // this 128-block check exists here.
        if (nearest != Double.MAX_VALUE && nearest > 128.0 * 128.0 && m_6785_(nearest)) {
            m_146870_();
        }
    }

    /**
     * doHurtTarget: a melee hit with the attack damage attribute (plus the weapon's enchantment
     * bonus), knockback and fire aspect.
     */
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        float knockback = m_21051_(Attributes.f_22282_) != null ? (float) m_21133_(Attributes.f_22282_) : 0.0F;
        if (target instanceof LivingEntity living) {
            damage += EnchantmentHelper.m_44833_(m_21205_(), living.m_6336_());
            knockback += EnchantmentHelper.m_44894_(this);
        }
        int fire = EnchantmentHelper.m_44914_(this);
        if (fire > 0) {
            target.m_20254_(fire * 4);
        }
        // Unlike the game, an axe hit here never disables a blocking player's shield.
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hit) {
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                float yaw = m_146908_() * ((float) Math.PI / 180F);
                living.m_147240_(knockback * 0.5F, Math.sin(yaw), -Math.cos(yaw));
                m_20256_(m_20184_().m_82542_(0.6, 1.0, 0.6));
            }
            m_19970_(this, target);
            m_21335_(target);
        }
        return hit;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Minecraft also saves equipment, drop chances and leash; here only these three flags
        // persist, so m_21409_ chances are lost on reload.
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("CanPickUpLoot", canPickUpLoot);
        tag.m_128379_("NoAI", noAi);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        noAi = tag.m_128471_("NoAI");
    }

    @Override
    public void m_8119_() {
        if (!m_9236_().f_46443_ && !m_213877_()) {
            m_6043_();
        }
        super.m_8119_();
    }

    /**
     * Minecraft also ticks sensing and the look and jump controls here; this stub does not, so the
     * look control never runs.
     */
    @Override
    void serverAiStep() {
        if (noAi || m_9236_().f_46443_) return;
        f_21346_.tick();
        f_21345_.tick();
        navigation.tick();
        moveControl.tick();
    }

    @Override
    int experienceReward() {
        return 0;
    }

    @Override
    void dropCustomDeathLoot(List<ItemEntity> drops) {
        boolean recentlyHit = f_20889_ > 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            float chance = dropChances.getOrDefault(slot, 0.085F);
            // Unlike Minecraft, looting never improves this roll, vanishing-cursed items still
            // drop, and chance drops are not damaged.
            if (!stack.m_41619_() && (recentlyHit || chance > 1.0F) && f_19796_.m_188501_() < chance) {
                drops.add(dropAt(stack));
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }
}
