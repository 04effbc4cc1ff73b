// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture with an id; GL is not touched. */
public abstract class AbstractTexture {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private int id = -1;
    private boolean blur;
    private boolean mipmap;

    /** getId: assigned on first use. */
    public int m_117963_() {
        if (id == -1) {
            // Ids count up from 1 here, while 1.20.1 gets one from OpenGL.
            id = NEXT_ID.getAndIncrement();
            BY_ID.put(id, this);
        }
        return id;
    }

    private static final Map<Integer, AbstractTexture> BY_ID = new ConcurrentHashMap<>();

    /** The texture holding a GL id (GlStateManager reads the bound one), or null. */
    public static AbstractTexture byId(int id) {
        return BY_ID.get(id);
    }

    /** setFilter. */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    /** bind: nothing to bind here. */
    public void m_117966_() {
        m_117963_();
    }

    /** load. */
    public abstract void m_6704_(ResourceManager manager) throws IOException;
}
