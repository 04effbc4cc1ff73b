// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A resource file. */
public class Resource {
    private final URL url;

    Resource(URL url) {
        this.url = url;
    }

    public InputStream m_215507_() throws IOException { return url.openStream(); } // open
}
