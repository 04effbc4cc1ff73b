// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** The en_us translations: every assets/&lt;namespace&gt;/lang/en_us.json on the class path. */
public class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    private Language() {
        try {
            TreeSet<String> namespaces = new TreeSet<>();
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (var dirs = Files.list(Path.of(url.toURI()))) {
                        dirs.filter(Files::isDirectory).forEach(d -> namespaces.add(d.getFileName().toString()));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String n = e.nextElement().getName();
                            if (n.startsWith("assets/") && n.endsWith("/lang/en_us.json")) namespaces.add(n.split("/")[1]);
                        }
                    }
                }
            }
            for (String ns : namespaces) {
                Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** getInstance */
    public static synchronized Language m_128107_() {
        // The instance is built on the first call and never replaced, so texts always come from
        // the en_us files; the game instead swaps in the selected language through
        // Language.inject.
        if (instance == null) instance = new Language();
        return instance;
    }

    /** getOrDefault: the translation of a key, or the key itself. */
    public String m_6834_(String key) {
        return entries.getOrDefault(key, key);
    }
}
