// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * A player: its account, inventory, abilities, item cooldowns, statistics and the chat and
 * action-bar messages it received. Its tick posts PlayerTickEvent START and END around the
 * living tick.
 */
public abstract class Player extends LivingEntity {
    public double f_36102_; // xCloakO
    public double f_36103_; // yCloakO
    public double f_36104_; // zCloakO
    public double f_36105_; // xCloak
    public double f_36106_; // yCloak
    public double f_36075_; // zCloak
    public float f_36099_; // oBob
    public float f_36100_; // bob
    public AbstractContainerMenu f_36095_; // inventoryMenu

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Object, Integer> stats = new HashMap<>();
    private int attackStrengthTicker;

    /** A message the player received; actionBar is true for the line above the hotbar. */
    public record Message(Component text, boolean actionBar) {
    }

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        m_20084_(gameProfile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        // Minecraft places the player one block above pos; this stub stands it at pos.
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getCooldowns */
    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /** isCreative */
    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    @Override
    public boolean m_5833_() {
        // Always false here; in Minecraft a player in spectator mode gives true.
        return false;
    }

    /** displayClientMessage: chat, or the action bar when actionBar is true. */
    public void m_5661_(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        messages.add(new Message(message, false));
    }

    // host: every message this player received, oldest first (tests read them).
    public List<Message> receivedMessages() {
        return messages;
    }

    /** awardStat by custom stat id */
    public void m_36222_(ResourceLocation stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    /** awardStat */
    public void m_6278_(Stat<?> stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    /** playNotifySound: a sound heard at the player's position. */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Heard by everyone nearby here; Minecraft's server player sends it only to this player.
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, source, volume, pitch);
    }

    // host: attack, the player's melee hit on an entity (a left click): the attack damage
    // attribute plus the weapon's enchantment bonus, scaled by the attack strength (the ticks
    // since the last attack against the attack speed), x1.5 when falling (a critical hit), as
    // player_attack damage; a hit knocks back by the attack knockback and credits the player;
    // the main-hand item then gets hurtEnemy (m_7579_).
    public void m_5706_(Entity target) {
        // Forge posts an attack event first and swords sweep nearby targets; neither happens here.
        if (!target.m_6097_()) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        float bonus = target instanceof LivingEntity living ? EnchantmentHelper.m_44833_(m_21205_(), living.m_6336_()) : 0.0F;
        float cooldown = (float) (20.0 / m_21133_(Attributes.f_22283_));
        float strength = Mth.m_14036_((attackStrengthTicker + 0.5F) / cooldown, 0.0F, 1.0F);
        damage *= 0.2F + strength * strength * 0.8F;
        bonus *= strength;
        m_36334_();
        if (damage <= 0.0F && bonus <= 0.0F) return;
        // Minecraft also refuses a critical when climbing, in water, blind, riding or against a
        // non-living target; none is checked here.
        if (strength > 0.9F && f_19789_ > 0.0F && !m_20096_() && !m_20142_()) {
            damage *= 1.5F;
        }
        float knockback = EnchantmentHelper.m_44894_(this) + (m_20142_() && strength > 0.9F ? 1 : 0);
        boolean hit = target.m_6469_(m_269291_().m_269075_(this), damage + bonus);
        if (!hit) return;
        if (knockback > 0 && target instanceof LivingEntity living) {
            float yaw = m_146908_() * ((float) Math.PI / 180F);
            living.m_147240_(knockback * 0.5F, Math.sin(yaw), -Math.cos(yaw));
            m_20256_(m_20184_().m_82542_(0.6, 1.0, 0.6));
            m_6858_(false);
        }
        m_21335_(target);
        m_19970_(this, target);
        // The weapon's own effect on the hit (hurtEnemy), on the server only.
        ItemStack weapon = m_21205_();
        if (!m_9236_().f_46443_ && !weapon.m_41619_() && target instanceof LivingEntity living) {
            weapon.m_41720_().m_7579_(weapon, living, this);
        }
    }

    /** resetAttackStrengthTicker */
    public void m_36334_() {
        attackStrengthTicker = 0;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.selected();
            case OFFHAND -> inventory.m_8020_(40);
            case FEET -> inventory.m_8020_(36);
            case LEGS -> inventory.m_8020_(37);
            case CHEST -> inventory.m_8020_(38);
            case HEAD -> inventory.m_8020_(39);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, stack);
            case OFFHAND -> inventory.m_6836_(40, stack);
            case FEET -> inventory.m_6836_(36, stack);
            case LEGS -> inventory.m_6836_(37, stack);
            case CHEST -> inventory.m_6836_(38, stack);
            case HEAD -> inventory.m_6836_(39, stack);
        }
    }

    /**
     * tick: PlayerTickEvent START, the living tick, the inventory tick (each item's m_6883_),
     * cooldowns, the cape and bob motion, then PlayerTickEvent END.
     */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        inventory.tick();
        cooldowns.m_41518_();
        attackStrengthTicker++;
        moveCloak();
        f_36099_ = f_36100_;
        float moved = (float) Math.sqrt(m_20184_().f_82479_ * m_20184_().f_82479_ + m_20184_().f_82481_ * m_20184_().f_82481_);
        f_36100_ += ((m_20096_() ? Math.min(0.1F, moved) : 0.0F) - f_36100_) * 0.4F;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    private void moveCloak() {
        f_36102_ = f_36105_;
        f_36103_ = f_36106_;
        f_36104_ = f_36075_;
        double dx = m_20185_() - f_36105_;
        double dy = m_20186_() - f_36106_;
        double dz = m_20189_() - f_36075_;
        if (Math.abs(dx) > 10.0 || Math.abs(dy) > 10.0 || Math.abs(dz) > 10.0) {
            f_36105_ = f_36102_ = m_20185_();
            f_36106_ = f_36103_ = m_20186_();
            f_36075_ = f_36104_ = m_20189_();
        } else {
            f_36105_ += dx * 0.25;
            f_36106_ += dy * 0.25;
            f_36075_ += dz * 0.25;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the selected slot is saved; Minecraft also saves the inventory.
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
    }
}
