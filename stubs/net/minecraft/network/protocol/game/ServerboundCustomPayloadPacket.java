// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.ICustomPacket;

/** A custom payload sent by a client: a channel id and up to 32767 bytes (the check a mixin of the mod raises). */
public class ServerboundCustomPayloadPacket implements ICustomPacket<ServerboundCustomPayloadPacket> {
    private final ResourceLocation identifier;
    private final FriendlyByteBuf data;

    /** Decodes the packet; a payload over the limit is refused as vanilla does. */
    public ServerboundCustomPayloadPacket(FriendlyByteBuf buf) {
        this.identifier = buf.m_130281_();
        int size = buf.readableBytes();
        if (size < 0 || size > 32767) {
            throw new IllegalArgumentException("Payload may not be larger than 32767 bytes");
        }
        this.data = new FriendlyByteBuf(buf.readBytes(size));
    }

    @Override
    public FriendlyByteBuf getInternalData() {
        return data;
    }

    @Override
    public ResourceLocation getName() {
        return identifier;
    }
}
