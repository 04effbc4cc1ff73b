// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.network;

import javax.annotation.Nullable;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Forge's view of a vanilla custom payload packet: its channel and its bytes. */
public interface ICustomPacket<T> {
    @Nullable
    FriendlyByteBuf getInternalData();

    ResourceLocation getName();
}
