/*
 * Runs at the head of the menu's click handler, m_150399_, and cancels the click under a series of
 * rules. The rules are checked in order, and the first one that matches cancels and returns. The
 * first rule locks the inventory of a duel-locked player on the server side. Under the shadow_void
 * effect, curio slots and number-key swaps are blocked. A doomed player may only click curio
 * slots. Sunpiercer stacks cannot be thrown, dropped outside the window or cloned, and a bound
 * Sunpiercer cannot be moved into or out of slots that are not the player's own.
 */
package com.taldania.marrelics.mixin;

import com.taldania.marrelics.event.DemonicCrownEventHandler;
import com.taldania.marrelics.event.WarHelmetEventHandler;
import com.taldania.marrelics.items.SunpiercerBinding;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class AbstractContainerMenuMixin {
    /**
     * Scans the active effects and looks up each effect's registry id, matching
     * marrelics:shadow_void. A null player counts as unaffected.
     */
    @Unique
    private static boolean hasShadowVoid(Player player) {
        if (player == null) return false;
        for (MobEffectInstance instance : player.m_21220_()) {
            ResourceLocation rl = BuiltInRegistries.f_256974_.m_7981_(instance.m_19544_());
            if (rl != null && rl.m_135827_().equals("marrelics") && rl.m_135815_().equals("shadow_void")) return true;
        }
        return false;
    }

    /**
     * Matches by class-name substring, so any slot class whose name contains "CurioSlot" counts,
     * with no direct reference to the curio slot classes.
     */
    @Unique
    private static boolean isCurioSlot(Slot slot) {
        if (slot == null) return false;
        String className = slot.getClass().getName();
        return className.contains("CurioSlot") || className.contains("CosmeticCurioSlot");
    }

    @Inject(method = "m_150399_", at = @At("HEAD"), cancellable = true, remap = false)
    private void marrelics$handleClick(int slotId, int button, ClickType type, Player player, CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;

        // The duel lock is skipped when the level reports the client side, so only the server
        // enforces it.
        if (!player.m_9236_().m_5776_()
                && WarHelmetEventHandler.isDuelLocked(player.m_20148_())) {
            ci.cancel();
            return;
        }

        if (hasShadowVoid(player)) {
            // slotId can be negative (for example -999 for a click outside the window) or past the
            // slot list, so it is bounds-checked before any lookup.
            if (slotId >= 0 && slotId < menu.f_38839_.size()) {
                Slot slot = menu.f_38839_.get(slotId);
                if (isCurioSlot(slot)) { ci.cancel(); return; }
            }
            // Buttons 0 to 8 on a SWAP are hotbar number keys. The swap is blocked whenever any
            // curio slot in the menu holds an item, whichever slot was clicked.
            if (type == ClickType.SWAP && button >= 0 && button < 9) {
                for (Slot slot : menu.f_38839_) {
                    if (isCurioSlot(slot) && !slot.m_7993_().m_41619_()) { ci.cancel(); return; }
                }
            }
        }

        // The carried stack is read once and reused by the drop, place and drag rules below.
        ItemStack carried = menu.m_142621_();
        boolean carriedIsSunpiercer = SunpiercerBinding.isSunpiercer(carried);
        boolean playerIsDoomed = DemonicCrownEventHandler.DOOMED_ENTITIES.contains(player.m_20148_());

        // For a doomed player, only clicks on curio slots get through. Outside-window clicks,
        // swaps and any other real slot are cancelled. An out-of-range id other than -999, such as
        // -1, falls through to the later rules.
        if (playerIsDoomed) {
            Slot clicked = (slotId >= 0 && slotId < menu.f_38839_.size())
                    ? menu.f_38839_.get(slotId) : null;
            if (clicked == null || !isCurioSlot(clicked)) {
                if (slotId == -999) { ci.cancel(); return; }
                if (type == ClickType.SWAP) { ci.cancel(); return; }
                if (clicked != null) { ci.cancel(); return; }
            }
        }

        // Throwing from a slot is refused for any Sunpiercer, bound or not.
        if (type == ClickType.THROW && slotId >= 0 && slotId < menu.f_38839_.size()) {
            Slot slot = menu.f_38839_.get(slotId);
            if (SunpiercerBinding.isSunpiercer(slot.m_7993_())) {
                ci.cancel(); return;
            }
        }

        // PICKUP at -999 while holding a Sunpiercer would drop it outside the window.
        if (type == ClickType.PICKUP && slotId == -999 && carriedIsSunpiercer) {
            ci.cancel(); return;
        }

        if (type == ClickType.CLONE && slotId >= 0 && slotId < menu.f_38839_.size()) {
            Slot slot = menu.f_38839_.get(slotId);
            if (SunpiercerBinding.isSunpiercer(slot.m_7993_())) {
                ci.cancel(); return;
            }
        }

        // The rules in this block depend on whether the clicked slot belongs to the player's own
        // inventory, as judged by SunpiercerBinding.
        if (slotId >= 0 && slotId < menu.f_38839_.size()) {
            Slot slot = menu.f_38839_.get(slotId);
            boolean slotIsPersonal = SunpiercerBinding.isPersonalInventorySlot(slot, player);

            ItemStack slotItem = slot.m_7993_();
            boolean slotIsBoundSunpiercer =
                    SunpiercerBinding.isSunpiercer(slotItem) &&
                    SunpiercerBinding.isBound(slotItem);

            // A carried bound Sunpiercer can only be put down into a personal slot.
            if (type == ClickType.PICKUP && carriedIsSunpiercer && SunpiercerBinding.isBound(carried)) {
                if (!slotIsPersonal) { ci.cancel(); return; }
            }

            // Taken together, these two checks cancel every shift-click on a bound Sunpiercer,
            // wherever it sits.
            if (type == ClickType.QUICK_MOVE) {
                if (slotIsBoundSunpiercer && !slotIsPersonal) { ci.cancel(); return; }
                if (slotIsBoundSunpiercer &&  slotIsPersonal) { ci.cancel(); return; }
            }

            // A number-key swap is refused if it would move a bound Sunpiercer from the hotbar
            // into a non-personal slot, or out of a non-personal slot into the hotbar.
            if (type == ClickType.SWAP) {
                if (button >= 0 && button < 9) {
                    ItemStack hotbarItem = player.m_150109_().m_8020_(button);
                    boolean hotbarIsBound =
                            SunpiercerBinding.isSunpiercer(hotbarItem) &&
                            SunpiercerBinding.isBound(hotbarItem);
                    if (hotbarIsBound && !slotIsPersonal) { ci.cancel(); return; }
                    if (slotIsBoundSunpiercer && !slotIsPersonal) { ci.cancel(); return; }
                }
                // Button 40 is the offhand swap, and inventory index 40 holds the offhand stack,
                // so the same two checks apply to it.
                if (button == 40) {
                    ItemStack offhandItem = player.m_150109_().m_8020_(40);
                    boolean offhandIsBound =
                            SunpiercerBinding.isSunpiercer(offhandItem) &&
                            SunpiercerBinding.isBound(offhandItem);
                    if (offhandIsBound && !slotIsPersonal) { ci.cancel(); return; }
                    if (slotIsBoundSunpiercer && !slotIsPersonal) { ci.cancel(); return; }
                }
            }

            // A drag spread (QUICK_CRAFT) of a carried bound Sunpiercer is cut off at each
            // non-personal slot it passes over.
            if (type == ClickType.QUICK_CRAFT) {
                if (carriedIsSunpiercer && SunpiercerBinding.isBound(carried) && !slotIsPersonal) {
                    ci.cancel(); return;
                }
            }
        }
    }
}
