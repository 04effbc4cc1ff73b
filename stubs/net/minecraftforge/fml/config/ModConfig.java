// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** A config registered by a mod: its type, its spec and its file "<modid>-<type>.toml". */
public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    // host: made by ModLoadingContext.registerConfig.
    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml";
    }

    // host: the spec, for the loader (and tests) to load and read.
    public ForgeConfigSpec getSpec() {
        return spec;
    }

    // host: the file's name under the config directory.
    public String getFileName() {
        return fileName;
    }

    /**
     * Forge also has SERVER; this stub has only these two.
     */
    public enum Type {
        COMMON, CLIENT
    }
}
