// Stand-in for SpongePowered Mixin 0.8 (not served here): only the members this mod calls.
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to an injected callback; cancel() makes the target method return early. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    // host: made by a test that calls a mixin method directly.
    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public void cancel() {
        // Unlike Mixin's CancellationException, this stub throws IllegalStateException.
        if (!cancellable) {
            throw new IllegalStateException("The injection " + name + " is not cancellable");
        }
        cancelled = true;
    }

}
