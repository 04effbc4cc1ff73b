// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A named tag of a registry. Its members are read from every
 * data/&lt;namespace&gt;/tags/&lt;registry folder&gt;/&lt;path&gt;.json on the class path ("#" entries
 * include other tags), plus the vanilla contents of the vanilla tags the mod checks (vanilla data
 * is not on the class path here).
 */
public final class TagKey<T> {
    private static final Map<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();
    // Vanilla tag contents, by "registry folder/namespace:path".
    private static final Map<String, List<String>> VANILLA = Map.of(
            "damage_type/minecraft:is_fire", List.of("in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball"),
            "damage_type/minecraft:is_projectile", List.of("arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown"),
            "damage_type/minecraft:witch_resistant_to", List.of("magic", "indirect_magic", "sonic_boom", "thorns"),
            "damage_type/minecraft:is_explosion", List.of("fireworks", "explosion", "player_explosion", "bad_respawn_point"),
            "damage_type/minecraft:is_freezing", List.of("freeze"),
            "damage_type/minecraft:bypasses_armor", List.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic",
                    "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic",
                    "fell_out_of_world", "generic_kill", "sonic_boom", "outside_border"),
            "damage_type/minecraft:bypasses_invulnerability", List.of("fell_out_of_world", "generic_kill"),
            "damage_type/minecraft:no_anger", List.of("mob_attack_no_aggro"),
            "entity_types/forge:bosses", List.of("ender_dragon", "wither"));

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    /**
     * This set is built on the first contains call and then kept, so it is never rebuilt; the
     * game, by contrast, rebinds tags on each data reload.
     */
    private volatile Set<ResourceLocation> members;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) VALUES.computeIfAbsent(registry.m_135782_() + " / " + location, k -> new TagKey<>(registry, location));
    }

    // host: whether the entry with this id is in the tag (holders and entity types ask it).
    public boolean contains(ResourceLocation id) {
        Set<ResourceLocation> m = members;
        if (m == null) {
            m = new HashSet<>();
            collect(folder(registry.m_135782_()), location, m, new HashSet<>());
            members = m;
        }
        return m.contains(id);
    }

    /** The folder under tags/ that holds a registry's tags. */
    private static String folder(ResourceLocation registry) {
        return switch (registry.m_135815_()) {
            case "block", "item", "fluid", "entity_type", "game_event" -> registry.m_135815_() + "s";
            default -> registry.m_135815_();
        };
    }

    private static void collect(String folder, ResourceLocation tag, Set<ResourceLocation> into, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        for (String id : VANILLA.getOrDefault(folder + "/" + tag, List.of())) into.add(new ResourceLocation("minecraft", id));
        String path = "data/" + tag.m_135827_() + "/tags/" + folder + "/" + tag.m_135815_() + ".json";
        try {
            Enumeration<java.net.URL> urls = TagKey.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                // Every matching file is read in class loader order, not in data pack order as in
                // Minecraft.
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    // A replace flag clears everything gathered so far, including the vanilla list
                    // and, when this is an included tag, the outer tag's entries; Minecraft drops
                    // only the lower packs' entries for this one tag.
                    if (json.has("replace") && json.get("replace").getAsBoolean()) into.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (v.startsWith("#")) collect(folder, new ResourceLocation(v.substring(1)), into, seen);
                        else into.add(new ResourceLocation(v));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
