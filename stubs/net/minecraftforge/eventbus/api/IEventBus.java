// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Dispatches posted events to the handlers registered for their type (or a supertype). */
public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods; an object its instance ones. */
    void register(Object target);

    /** A handler whose event type is resolved from the consumer's type argument. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Runs the handlers in priority order; true when the event ended cancelled. */
    boolean post(Event event);
}
