// Stand-in for SpongePowered Mixin 0.8 (not served here): only the members this mod calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Where in the target method an injector applies (HEAD, RETURN, TAIL, INVOKE...). */
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
    String value();

    /** The invoked member for INVOKE. */
    String target() default "";
}
