// Stand-in for Mojang DataFixerUpper 6 (not served here): only the members this mod calls.
package com.mojang.serialization.codecs;

import java.util.function.Function;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;

/** Builds a codec for a record from codecs of its fields; decoding reads a JSON object. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<JsonObject, F> decoder;

    private RecordCodecBuilder(Function<JsonObject, F> decoder) {
        this.decoder = decoder;
    }

    // host: a part that reads its value from the record's JSON object (used by MapCodec.forGetter).
    public static <O, F> RecordCodecBuilder<O, F> of(Function<JsonObject, F> decoder) {
        return new RecordCodecBuilder<>(decoder);
    }

    private static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> built = unbox(builder.apply(new Instance<>()));
        // This stub only decodes. A non-object makes Gson throw, where DataFixerUpper returns an
        // error result.
        return json -> built.decoder.apply(json.getAsJsonObject());
    }

    /** The witness of RecordCodecBuilder<O, ?>. */
    public static final class Mu<O> implements K1 {
    }

    /** Hands the record's fields to its constructor. */
    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        // host: used by LootModifier.codecStart.
        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        @Override
        public <A, R> App<RecordCodecBuilder.Mu<O>, R> map(Function<? super A, ? extends R> func,
                                                           App<RecordCodecBuilder.Mu<O>, A> ts) {
            RecordCodecBuilder<O, A> field = unbox(ts);
            return new RecordCodecBuilder<>(object -> func.apply(field.decoder.apply(object)));
        }

        /** The witness of Instance<O>. */
        public static final class Mu<O> implements K1 {
        }
    }
}
