// Stand-in for Mojang DataFixerUpper 6 (not served here): only the members this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Reads a value from its serialized (JSON) form. */
public interface Codec<A> {
    // host: decodes the value from JSON (as data files hold it).
    A decode(JsonElement json);

    // host: this codec as the named field of a JSON object.
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this);
    }
}
