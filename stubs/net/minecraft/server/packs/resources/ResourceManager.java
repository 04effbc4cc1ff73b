// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds resources by id: assets/&lt;namespace&gt;/&lt;path&gt; (and data/) on the class path. */
public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation id); // getResource

    // host: the resource manager over the class path's assets/ folder (data/ when root is "data").
    static ResourceManager classpath(String root) {
        return id -> {
            URL url = ResourceManager.class.getClassLoader().getResource(root + "/" + id.m_135827_() + "/" + id.m_135815_());
            return url == null ? Optional.empty() : Optional.of(new Resource(url));
        };
    }
}
