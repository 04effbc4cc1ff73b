// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry entry: its value, key and tags. */
public interface Holder<T> {
    T m_203334_(); // value

    boolean m_203565_(ResourceKey<T> key); // is(key)

    boolean m_203656_(TagKey<T> tag); // is(tag)

    /** An entry registered under a key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public T m_203334_() { return value; }
        public boolean m_203565_(ResourceKey<T> k) { return key == k; }
        public boolean m_203656_(TagKey<T> tag) { return tag.contains(key.m_135782_()); }
        public ResourceKey<T> m_205785_() { return key; } // key (read by the stand-ins)

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
