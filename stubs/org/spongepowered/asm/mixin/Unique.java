// SKELETON: stand-in not written yet.
package org.spongepowered.asm.mixin;

public @interface Unique {
}
