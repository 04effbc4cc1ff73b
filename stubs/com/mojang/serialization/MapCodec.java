// Stand-in for Mojang DataFixerUpper 6 (not served here): only the members this mod calls.
package com.mojang.serialization;

import java.util.function.Function;

import com.google.gson.JsonElement;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A codec for one named field of a JSON object. */
public class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;

    MapCodec(String name, Codec<A> codec) {
        this.name = name;
        this.codec = codec;
    }

    // host: the field as a part of a record codec, read back from a record by the getter.
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(object -> {
            JsonElement value = object.get(name);
            // A missing key throws here; DataFixerUpper returns an error DataResult instead.
            if (value == null) throw new IllegalArgumentException("No key " + name + " in " + object);
            return codec.decode(value);
        });
    }
}
