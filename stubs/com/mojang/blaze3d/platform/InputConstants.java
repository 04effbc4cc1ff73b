// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** Key codes. */
public class InputConstants {
    /** UNKNOWN key. */
    public static final Key f_84822_ = new Key(Type.KEYSYM, -1);

    /** What kind of input a key is. */
    public enum Type {
        KEYSYM
    }

    /** One key: its type and code. */
    public static final class Key {
        private final Type type;
        private final int value;

        /** host: a key of this type and code (KeyMapping makes its own). */
        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        /** getValue: the key code. */
        public int m_84873_() {
            return value;
        }
    }
}
