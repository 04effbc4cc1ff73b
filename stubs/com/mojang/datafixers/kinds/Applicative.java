// Stand-in for Mojang DataFixerUpper 6 (not served here): only the members this mod calls.
package com.mojang.datafixers.kinds;

import java.util.function.Function;

/** Combines values inside F; here only mapping one value is needed. */
public interface Applicative<F extends K1, Mu extends K1> {
    // host: used by Products.P1.apply.
    <A, R> App<F, R> map(Function<? super A, ? extends R> func, App<F, A> ts);
}
