/*
 * Adds the operator-only /doom command for testing the demonic crown's doom effect on the caller.
 * "self" finds the crown in the caller's curios, spends its mana, works out the damage, then
 * writes every doom field into the player's persistent data and registers the player with
 * DemonicCrownEventHandler. "clear" removes the same set of keys and unregisters the player. Both
 * subcommands return 1 on success and 0 when nothing was done.
 */
package com.taldania.marrelics.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.taldania.marrelics.event.DemonicCrownEventHandler;
import com.taldania.marrelics.items.DemonicCrownItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModItems;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

public class DoomCommands {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 gates every branch. "self" without an argument defaults to 10
        // seconds, and an explicit duration must lie in 1 to 60.
        dispatcher.register(Commands.m_82127_("doom")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("self")
                        .executes(ctx -> doomSelf(ctx, 10))
                        .then(Commands.m_82129_("duration", IntegerArgumentType.integer(1, 60))
                                .executes(ctx -> doomSelf(ctx, IntegerArgumentType.getInteger(ctx, "duration")))))
                .then(Commands.m_82127_("clear")
                        .executes(DoomCommands::doomClear)));
    }

    private static int doomSelf(CommandContext<CommandSourceStack> ctx, int durationSeconds) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();

        // The Curios lookup runs in a lambda, so the found stack is passed out through this
        // holder. It starts as the empty stack, so a missing inventory or crown leaves it empty.
        AtomicReference<ItemStack> crownRef = new AtomicReference<>(ItemStack.f_41583_);

        CuriosApi.getCuriosInventory(player).ifPresent(inv -> {
            inv.findFirstCurio(ModItems.DEMONIC_CROWN.get()).ifPresent(slot -> crownRef.set(slot.stack()));
        });

        ItemStack crown = crownRef.get();

        if (crown.m_41619_()) {
            player.m_213846_(Component.m_237115_("commands.marrelics.doom.no_crown"));
            return 0;
        }

        // Mana is spent before any doom state is written, so a failed payment leaves the player
        // untouched.
        if (!DemonicCrownItem.checkAndSpendMana(player, crown)) {
            return 0;
        }

        int durationTicks = durationSeconds * 20;

        float currentHealth = player.m_21223_();
        float maxHealth = player.m_21233_();
        double doomPercentDamage = DemonicCrownItem.getDoomPercentDamage(crown);
        double doomFlatDamage = DemonicCrownItem.getDoomFlatDamage(crown);

        // Damage is per one-second pulse: a share of max health plus a flat amount. For example,
        // 10 s gives 200 ticks and so 10 pulses; with 20 max health, 5% and 1 flat, each pulse
        // deals 2 and the total is 20.
        float damagePerPulse = (float) (maxHealth * (doomPercentDamage / 100.0) + doomFlatDamage);
        // The duration argument is at least 1 second, so this is normally just the number of
        // seconds. The max guards against a zero count.
        int pulseCount = Math.max(1, durationTicks / 20);
        float actualTotalDamage = damagePerPulse * pulseCount;
        // Death is marked as guaranteed only when the full total reaches current health and the
        // event handler also allows it for this player.
        boolean guaranteedDeath = actualTotalDamage >= currentHealth
                && DemonicCrownEventHandler.canGuaranteeDeath(player);

        player.getPersistentData().m_128379_("doomed", true);
        player.getPersistentData().m_128356_("doom_end_time", player.m_9236_().m_46467_() + durationTicks);
        // For a self-cast, the source and the doomed player are the same UUID. The event handler
        // is tracked the same way below.
        player.getPersistentData().m_128359_("doom_source", player.m_20148_().toString());
        player.getPersistentData().m_128350_("doom_last_health", player.m_21223_());
        player.getPersistentData().m_128379_("doom_guaranteed_death", guaranteedDeath);
        player.getPersistentData().m_128350_("doom_total_damage", actualTotalDamage);
        player.getPersistentData().m_128350_("doom_damage_dealt", 0f);
        player.getPersistentData().m_128350_("doom_damage_per_pulse", damagePerPulse);
        // The owner session is copied from the player's own doom_session value at cast time.
        player.getPersistentData().m_128356_("doom_owner_session", player.getPersistentData().m_128454_("doom_session"));
        // The first pulse is due one second (20 ticks) after the cast, not immediately.
        player.getPersistentData().m_128356_("doom_next_pulse_time", player.m_9236_().m_46467_() + 20L);
        player.getPersistentData().m_128405_("doom_pulses_remaining", pulseCount);

        DemonicCrownEventHandler.addDoomedEntity(player.m_20148_());
        DemonicCrownEventHandler.trackDoomOwner(player.m_20148_(), player.m_20148_());

        ModNetwork.sendDoomState(player, true);
        ModNetwork.sendDoomCast(player, durationTicks);

        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12563_, SoundSource.HOSTILE, 2.0F, 0.5F);

        Component survivableMessage = guaranteedDeath
                ? Component.m_237115_("message.marrelics.demonic_crown.doom_guaranteed")
                : Component.m_237115_("message.marrelics.demonic_crown.doom_survivable");
        player.m_213846_(Component.m_237110_("commands.marrelics.doom.self",
                new Object[]{survivableMessage, String.format(Locale.ROOT, "%.1f", actualTotalDamage), String.format(Locale.ROOT, "%.1f", currentHealth), Component.m_237113_(String.valueOf(durationSeconds)).m_130940_(ChatFormatting.GRAY)})
                .m_130940_(ChatFormatting.DARK_GRAY));
        return 1;
    }

    /**
     * Undoes a self-cast. It returns 0 without changes when the doomed flag is absent.
     */
    private static int doomClear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();

        if (!player.getPersistentData().m_128471_("doomed")) {
            player.m_213846_(Component.m_237115_("commands.marrelics.doom.not_doomed"));
            return 0;
        }

        // These removals must match every key written by doomSelf; a key left behind would carry
        // stale doom state into the next cast.
        player.getPersistentData().m_128473_("doomed");
        player.getPersistentData().m_128473_("doom_end_time");
        player.getPersistentData().m_128473_("doom_source");
        player.getPersistentData().m_128473_("doom_last_health");
        player.getPersistentData().m_128473_("doom_guaranteed_death");
        player.getPersistentData().m_128473_("doom_total_damage");
        player.getPersistentData().m_128473_("doom_damage_dealt");
        player.getPersistentData().m_128473_("doom_damage_per_pulse");
        player.getPersistentData().m_128473_("doom_owner_session");
        player.getPersistentData().m_128473_("doom_next_pulse_time");
        player.getPersistentData().m_128473_("doom_pulses_remaining");
        DemonicCrownEventHandler.DOOMED_ENTITIES.remove(player.m_20148_());
        DemonicCrownEventHandler.untrackDoom(player.m_20148_());

        ModNetwork.sendDoomState(player, false);
        // The sigil is also switched off on the client, with a zero duration.
        ModNetwork.sendDoomSigil(player, false, 0);

        player.m_213846_(Component.m_237115_("commands.marrelics.doom.cleared"));
        return 1;
    }

}
