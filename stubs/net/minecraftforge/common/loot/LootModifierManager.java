// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.common.loot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * The global loot modifiers read from data: data/forge/loot_modifiers/global_loot_modifiers.json
 * lists them (every copy on the class path, in order; "replace": true drops the ones listed
 * before), each is data/<ns>/loot_modifiers/<path>.json and is read by the codec registered under
 * its "type".
 */
public final class LootModifierManager {
    private static final ResourceLocation SERIALIZERS = new ResourceLocation("forge", "global_loot_modifier_serializers");
    private static volatile List<IGlobalLootModifier> modifiers = List.of();

    private LootModifierManager() {
    }

    // host: (re)reads the modifiers from the class path (the mod loader calls it once registries are filled).
    public static void load(ClassLoader classLoader) {
        Set<String> entries = new LinkedHashSet<>();
        try {
            Enumeration<URL> lists = classLoader.getResources("data/forge/loot_modifiers/global_loot_modifiers.json");
            for (URL url : Collections.list(lists)) {
                JsonObject list = read(url).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) entries.clear();
                for (JsonElement entry : list.getAsJsonArray("entries")) entries.add(entry.getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        IForgeRegistry<?> serializers = GameData.getRegistry(SERIALIZERS);
        List<IGlobalLootModifier> loaded = new ArrayList<>();
        for (String entry : entries) {
            ResourceLocation id = new ResourceLocation(entry);
            String path = "data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json";
            URL url = classLoader.getResource(path);
            // A missing or undecodable modifier stops loading with an exception in this stub,
            // while Forge logs it and skips that entry.
            if (url == null) throw new IllegalStateException("missing loot modifier " + path);
            JsonObject json;
            try {
                json = read(url).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Object codec = serializers.getValue(new ResourceLocation(json.get("type").getAsString()));
            if (codec == null) throw new IllegalStateException("unknown loot modifier type " + json.get("type") + " in " + path);
            loaded.add((IGlobalLootModifier) ((Codec<?>) codec).decode(json));
        }
        modifiers = List.copyOf(loaded);
    }

    // host: the modifiers in order (ForgeHooks.modifyLoot applies them).
    public static List<IGlobalLootModifier> getAllLootMods() {
        return modifiers;
    }

    private static JsonElement read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
