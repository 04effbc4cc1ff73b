// Stand-in for SpongePowered Mixin 0.8 (not served here): only the members this mod calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The constant a {@link ModifyConstant} handler replaces. */
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface Constant {
    int intValue() default 0;
}
