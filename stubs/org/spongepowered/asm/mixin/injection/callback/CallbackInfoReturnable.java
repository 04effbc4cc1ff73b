// Stand-in for SpongePowered Mixin 0.8 (not served here): only the members this mod calls.
package org.spongepowered.asm.mixin.injection.callback;

/** A CallbackInfo for a method with a result: setReturnValue cancels it with that result. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    // host: made by a test that calls a mixin method directly.
    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    // host: made with the target's own result (for injections at RETURN).
    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        super(name, cancellable);
        this.returnValue = returnValue;
    }

    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }
}
