// SKELETON: stand-in not written yet.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<T> {
}
