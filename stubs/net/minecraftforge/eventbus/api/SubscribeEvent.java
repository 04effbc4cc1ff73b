// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a handler method; its one parameter is the event type it receives. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the handler still runs once an earlier handler cancelled the event. */
    boolean receiveCanceled() default false;
}
