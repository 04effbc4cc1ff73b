// SKELETON: stand-in not written yet.
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
