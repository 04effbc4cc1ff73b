/*
 * Adds the operator-only /refresh command, which resets relic ability cooldowns for the caller or
 * for the selected players. For each player, relicsOf gathers relic stacks from Curios slots and
 * the normal inventory. refreshStack clears each stack's item cooldown and zeroes every ability
 * whose cooldown is still positive. The command's result is the total number of abilities reset
 * across all targets.
 */
package com.taldania.marrelics.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public final class RefreshCommands {

    private RefreshCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("refresh")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> refreshSelf(ctx))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(ctx -> refresh(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets")))));
    }

    private static int refreshSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // With no targets, the source must be a player; otherwise the lookup throws a command
        // syntax error.
        return refresh(ctx.getSource(), List.of(ctx.getSource().m_81375_()));
    }

    private static int refresh(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int total = 0;
        for (ServerPlayer player : targets) {
            int refreshed = refreshPlayer(player);
            total += refreshed;
            // Targets other than the entity running the command are told that their relics were
            // refreshed.
            if (!player.equals(source.m_81373_()))
                player.m_213846_(Component.m_237115_("commands.marrelics.refresh.notified"));
            // The feedback is broadcast to other operators, and it reports either how many
            // abilities were reset or that nothing was on cooldown.
            source.m_288197_(() -> refreshed > 0
                    ? Component.m_237110_("commands.marrelics.refresh.done", new Object[]{refreshed, player.m_7755_().m_6881_().m_130940_(ChatFormatting.GRAY)}).m_130940_(ChatFormatting.GREEN)
                    : Component.m_237110_("commands.marrelics.refresh.nothing", new Object[]{player.m_7755_()}).m_130940_(ChatFormatting.GRAY), true);
        }
        return total;
    }

    private static int refreshPlayer(ServerPlayer player) {
        int totalRefreshed = 0;
        for (ItemStack stack : relicsOf(player)) {
            totalRefreshed += refreshStack(player, stack);
        }
        return totalRefreshed;
    }

    private static int refreshStack(ServerPlayer player, ItemStack stack) {

        if (!(stack.m_41720_() instanceof IRelicItem relic)) {
            return 0;
        }

        // The item cooldown is cleared before the abilities check, so it happens even when this
        // method returns 0.
        player.m_36335_().m_41527_(stack.m_41720_());

        AbilitiesData abilitiesData = relic.getAbilitiesData();
        if (abilitiesData == null || abilitiesData.getAbilities() == null) {
            return 0;
        }

        int refreshed = 0;
        for (String ability : abilitiesData.getAbilities().keySet()) {
            // Only abilities that are still cooling down are reset and counted, so a relic that is
            // already ready adds nothing to the total.
            if (relic.getAbilityCooldown(stack, ability) <= 0) continue;
            relic.setAbilityCooldown(stack, ability, 0);
            refreshed++;
        }
        return refreshed;
    }

    /**
     * Curios stacks come first, then every slot of the player inventory. The same relic item can
     * therefore appear as several stacks, and each stack is refreshed and counted on its own.
     */
    private static List<ItemStack> relicsOf(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>();
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            Predicate<ItemStack> predicate = stack -> stack.m_41720_() instanceof IRelicItem;
            for (SlotResult result : inventory.findCurios(predicate)) {
                stacks.add(result.stack());
            }
        });
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof IRelicItem) stacks.add(stack);
        }
        return stacks;
    }
}
