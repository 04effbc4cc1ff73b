// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network.chat;

/** A chat text: literal or translatable, with style and siblings. getString() gives the plain text. */
public interface Component {
    /** The plain text (translations from the en_us language files on the class path). */
    String getString();

    MutableComponent m_6881_(); // copy

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); } // literal
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); } // translatable
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); } // translatable with args
    static MutableComponent m_237119_() { return new MutableComponent("", null, new Object[0]); } // empty
}
