// Stand-in for SpongePowered Mixin 0.8 (not served here): only the members this mod calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Replaces a constant of the target method with what the handler returns. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyConstant {
    String[] method() default {};

    Constant[] constant() default {};

    boolean remap() default true;

    int require() default -1;
}
