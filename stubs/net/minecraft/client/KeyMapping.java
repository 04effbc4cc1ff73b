// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.IKeyConflictContext;

/** A named key binding that counts its presses until they are consumed. */
public class KeyMapping {
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        // The conflict context is ignored; Forge's constructor keeps it to decide which mappings
        // clash.
        this(name, type, keyCode, category);
    }

    KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(type, keyCode);
    }

    /** consumeClick: true (and one click fewer) while presses are queued. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** setDown. */
    public void m_7249_(boolean down) {
        this.down = down;
    }

    /** getKey (Forge). */
    public InputConstants.Key getKey() {
        return key;
    }

    /** host: a press of this mapping (queues one click and holds it down); see {@link #release()}. */
    public void press() {
        clickCount++;
        down = true;
    }

    /** host: the key goes up. */
    public void release() {
        down = false;
    }

    @Override
    public String toString() {
        return name + " (" + category + ")";
    }
}
