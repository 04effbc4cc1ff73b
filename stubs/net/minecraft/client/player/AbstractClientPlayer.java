// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it: with a skin and a skin model. */
public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, net.minecraft.core.BlockPos.f_121853_, 0.0F, profile);
    }

    /** getModelName: "slim" or "default", picked from the UUID like the default skins. */
    public String m_108564_() {
        // This is always the UUID default here. The game prefers the model of the skin sent for
        // the player.
        return (m_20148_().hashCode() & 1) == 1 ? "slim" : "default";
    }

    /** getSkinTextureLocation: the default skin for the model. */
    public ResourceLocation m_108560_() {
        return new ResourceLocation("minecraft", "slim".equals(m_108564_())
                ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }
}
