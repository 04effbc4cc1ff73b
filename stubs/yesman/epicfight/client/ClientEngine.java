// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client;

import net.minecraft.client.Minecraft;

import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

/** Epic Fight's client: its render engine (null until Epic Fight is loaded) and the local player's patch. */
public class ClientEngine {
    private static final ClientEngine INSTANCE = new ClientEngine();

    /** Set when Epic Fight loads on the client. */
    public RenderEngine renderEngine;

    public static ClientEngine getInstance() {
        return INSTANCE;
    }

    /** The local player's patch, or null without a local player. */
    public LocalPlayerPatch getPlayerPatch() {
        return EpicFightCapabilities.getEntityPatch(Minecraft.m_91087_().f_91074_, LocalPlayerPatch.class);
    }

    /** Whether the local player is in Epic Fight mode. */
    public boolean isEpicFightMode() {
        LocalPlayerPatch patch = getPlayerPatch();
        return patch != null && patch.isEpicFightMode();
    }
}
