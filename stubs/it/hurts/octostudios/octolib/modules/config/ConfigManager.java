// Stand-in for OctoLib (not served here): only the members this mod calls.
package it.hurts.octostudios.octolib.modules.config;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps each registered config by its path (e.g. "marrelics/relics/sunpiercer"). */
public final class ConfigManager {
    private static final Map<String, Object> CONFIGS = new LinkedHashMap<>();

    private ConfigManager() {
    }

    public static synchronized void registerConfig(String path, Object config) {
        CONFIGS.put(path, config);
    }

    // host: the config registered under the path, or null.
    public static synchronized Object getConfig(String path) {
        return CONFIGS.get(path);
    }
}
