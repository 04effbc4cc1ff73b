// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game's bus: ticks, entities, players, server. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
