// SKELETON: stand-in not written yet.
package org.spongepowered.asm.mixin.injection;

public @interface Redirect {
}
