// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.network.packets.abilities;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.CastData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastStage;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastType;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.RelicContainer;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Sent by a client when its player presses the key of a relic's active ability. On the server the
 * relic is looked for on the sender: in the curio slots, then in the inventory when the ability's
 * CastData lists RelicContainer.INVENTORY. A cast needs canUseAbility (required level) and no
 * cooldown left on the ability: an INSTANTANEOUS ability is then cast with START then END; a
 * TOGGLEABLE one is switched on (ticking flag set, then START), or, when it was on, switched off
 * (flag cleared, then END; always allowed).
 */
public class SpellCastPacket {
    private final Item relic;
    private final String ability;

    // host: the packet a client sends to cast the ability of the relic item.
    public SpellCastPacket(Item relic, String ability) {
        this.relic = relic;
        this.ability = ability;
    }

    /** Handles the packet on the server; false when there is no sender to cast for. */
    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        if (player == null) return false;
        context.enqueueWork(() -> cast(player));
        context.setPacketHandled(true);
        return true;
    }

    private void cast(ServerPlayer player) {
        if (!(relic instanceof IRelicItem item)) return;
        AbilityData data = item.getAbilitiesData().getAbilities().get(ability);
        if (data == null || data.castData() == null) return;
        CastData castData = data.castData();
        ItemStack stack = find(player, castData);
        if (stack.m_41619_()) return;
        CastType type = castData.type();
        switch (type) {
            case INSTANTANEOUS -> {
                if (!ready(item, stack)) return;
                item.castActiveAbility(stack, player, ability, type, CastStage.START);
                item.castActiveAbility(stack, player, ability, type, CastStage.END);
            }
            case TOGGLEABLE -> {
                if (item.isAbilityTicking(stack, ability)) {
                    item.setAbilityTicking(stack, ability, false);
                    item.castActiveAbility(stack, player, ability, type, CastStage.END);
                } else if (ready(item, stack)) {
                    item.setAbilityTicking(stack, ability, true);
                    item.castActiveAbility(stack, player, ability, type, CastStage.START);
                }
            }
        }
    }

    private boolean ready(IRelicItem item, ItemStack stack) {
        return item.canUseAbility(stack, ability) && !item.isAbilityOnCooldown(stack, ability);
    }

    private ItemStack find(ServerPlayer player, CastData castData) {
        ItemStack worn = CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inventory -> inventory.findFirstCurio(relic))
                .map(SlotResult::stack)
                .orElse(ItemStack.f_41583_);
        if (!worn.m_41619_() || !castData.containers().contains(RelicContainer.INVENTORY)) return worn;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_() && stack.m_41720_() == relic) return stack;
        }
        return ItemStack.f_41583_;
    }
}
