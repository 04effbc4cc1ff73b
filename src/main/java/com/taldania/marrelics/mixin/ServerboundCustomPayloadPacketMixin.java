package com.taldania.marrelics.mixin;

import com.taldania.marrelics.network.NetworkPayloadLimit;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraftforge.network.ICustomPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raises the size check of serverbound custom payloads (vanilla's 32767 bytes) to
 * NetworkPayloadLimit's limit, and reports each channel that goes over vanilla's.
 */
@Mixin(value = ServerboundCustomPayloadPacket.class, remap = false)
public abstract class ServerboundCustomPayloadPacketMixin {

    /**
     * require = 0: when another mod has already changed the constant, this one finds nothing and
     * the report below says the raise came from elsewhere.
     */
    @ModifyConstant(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V",
            constant = @Constant(intValue = NetworkPayloadLimit.VANILLA_SERVERBOUND_LIMIT),
            remap = false, require = 0)
    private int marrelics$raiseLimit(int vanilla) {
        // Keep this before the check below, because noteApplied is only called when the value
        // actually rises above vanilla's 32767.
        int limit = NetworkPayloadLimit.serverboundLimit(vanilla);
        // If another mod already changed the constant, this handler never runs and noteApplied is
        // never called.
        if (limit > vanilla) NetworkPayloadLimit.noteApplied();
        return limit;
    }

    /** The packet was accepted; a payload over vanilla's limit is reported once for its channel. */
    @Inject(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At("RETURN"), remap = false)
    private void marrelics$reportOversized(FriendlyByteBuf buf, CallbackInfo ci) {
        // The mixin class is not the packet type, so the cast goes through Object; at runtime this
        // is the packet.
        ICustomPacket<?> packet = (ICustomPacket<?>) (Object) this;
        // At RETURN the packet's fields are set, so name and data are those of the accepted
        // payload.
        NetworkPayloadLimit.reportIfOversized(packet.getName(), packet.getInternalData());
    }
}
