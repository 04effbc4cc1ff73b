// Stand-in for SpongePowered Mixin 0.8 (not served here): only the members this mod calls.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a mixin class and the classes it targets (not applied here). */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {
    Class<?>[] value() default {};

    /** Targets named by string (for classes that may be absent). */
    String[] targets() default {};

    boolean remap() default true;
}
