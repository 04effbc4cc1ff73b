/*
 * Keeps a per-thread flag that seeThroughVoid sets for the span of one lookup and that other code
 * can read through isBypassed.
 */
package com.taldania.marrelics.util;

import java.util.function.Supplier;

public final class ShadowVoidHooks {

    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ShadowVoidHooks() {}

    public static boolean isBypassed() {
        return BYPASS.get();
    }

    public static <T> T seeThroughVoid(Supplier<T> lookup) {
        // Saving and restoring the prior value stops a nested call from clearing an outer call's
        // flag, and finally resets the flag even if the lookup throws.
        boolean previous = BYPASS.get();
        BYPASS.set(Boolean.TRUE);
        try {
            return lookup.get();
        } finally {
            BYPASS.set(previous);
        }
    }
}
