// Stand-in for Mojang DataFixerUpper 6 (not served here): only the members this mod calls.
package com.mojang.datafixers;

import java.util.function.Function;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;

/** Groups of fields of a record codec, turned into the record by apply. */
public interface Products {
    /** One field. */
    final class P1<F extends K1, T1> {
        private final App<F, T1> t1;

        // host: made by RecordCodecBuilder.Instance.group.
        public P1(App<F, T1> t1) {
            this.t1 = t1;
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return instance.map(function, t1);
        }
    }
}
