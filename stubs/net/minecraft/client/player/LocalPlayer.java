// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.player;

import java.util.Collection;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The client's own player. It mirrors its server player: position, rotation, health, absorption
 * and hurt timers are copied each client tick, and effects, equipment and inventory are read
 * from the server player (they are what the server sends to the own client).
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final Player source;
    private final Input input = new Input();

    /** host: the local player mirroring a server player (same entity id and UUID). */
    public LocalPlayer(ClientLevel level, Player source) {
        super(level, source.m_36316_());
        this.source = source;
        m_20234_(source.m_19879_());
        m_20084_(source.m_20148_());
        mirror();
    }

    /** host: the server player this player mirrors. */
    public Player source() {
        return source;
    }

    /** host: one client tick: copies the server player's state, then posts MovementInputUpdateEvent. */
    public void clientTick() {
        // The game's local player moves by its own input and physics. Here its whole state is
        // copied from the server player.
        mirror();
        // Nothing fills the input from keys in this stub, so handlers see zero impulses and false
        // flags unless they set them.
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
    }

    private void mirror() {
        f_19854_ = source.f_19854_;
        f_19855_ = source.f_19855_;
        f_19856_ = source.f_19856_;
        f_19790_ = source.f_19790_;
        f_19791_ = source.f_19791_;
        f_19792_ = source.f_19792_;
        f_19859_ = source.f_19859_;
        f_19860_ = source.f_19860_;
        f_19867_ = source.f_19867_;
        f_19787_ = source.f_19787_;
        f_19797_ = source.f_19797_;
        m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
        m_146922_(source.m_146908_());
        m_146926_(source.m_146909_());
        m_20256_(source.m_20184_());
        m_21153_(source.m_21223_());
        m_7911_(source.m_6103_());
        f_20883_ = source.f_20883_;
        f_20884_ = source.f_20884_;
        f_20885_ = source.f_20885_;
        f_20886_ = source.f_20886_;
        f_20916_ = source.f_20916_;
        f_20917_ = source.f_20917_;
    }

    @Override
    public boolean m_21023_(MobEffect effect) {
        return source.m_21023_(effect);
    }

    @Override
    public MobEffectInstance m_21124_(MobEffect effect) {
        return source.m_21124_(effect);
    }

    @Override
    public Collection<MobEffectInstance> m_21220_() {
        return source.m_21220_();
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return source.m_6844_(slot);
    }

    @Override
    public Inventory m_150109_() {
        return source.m_150109_();
    }

    @Override
    public boolean m_7500_() {
        return source.m_7500_();
    }

    @Override
    public boolean m_5833_() {
        return source.m_5833_();
    }
}
