// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.client.physics.cloth.ClothSimulator;

/**
 * Reads a mesh file from the class path ({@code assets/<namespace>/<path>}). Layout read here:
 * arrays "positions", "uvs", "normals", "joints"; "parts": name to a flat list of (position, uv,
 * normal) index triples; optional "cloth_info": name to { particle_mass, self_collision, particles,
 * weights, root_distance, constraints (lists of index pairs), constraint_types, compliances,
 * normal_offset_mapping }.
 */
public class JsonAssetLoader {
    private final ResourceLocation location;

    // A loader for one mesh file (made by Meshes.MeshAccessor.create).
    public JsonAssetLoader(ResourceLocation location) {
        this.location = location;
    }

    /** Makes a mesh of the file's contents with {@code factory}. */
    public <M extends SkinnedMesh> M loadSkinnedMesh(MeshFactory<M> factory) {
        String path = "/assets/" + location.m_135827_() + "/" + location.m_135815_();
        JsonObject json;
        // Read only from the class path, so resource packs cannot replace a mesh, unlike Epic
        // Fight, which goes through the resource manager.
        try (InputStream in = JsonAssetLoader.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("mesh not found: " + location);
            }
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("mesh not readable: " + location, e);
        }
        Map<String, float[]> arrays = new HashMap<>();
        for (String name : new String[]{"positions", "uvs", "normals", "joints"}) {
            if (json.has(name)) {
                arrays.put(name, floats(json.getAsJsonArray(name)));
            }
        }
        Map<String, List<VertexBuilder>> parts = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> part : json.getAsJsonObject("parts").entrySet()) {
            int[] indices = ints(part.getValue().getAsJsonArray());
            List<VertexBuilder> vertices = new ArrayList<>();
            for (int i = 0; i + 2 < indices.length; i += 3) {
                vertices.add(new VertexBuilder(indices[i], indices[i + 1], indices[i + 2]));
            }
            parts.put(part.getKey(), vertices);
        }
        Map<String, SoftBodyTranslatable.ClothSimulationInfo> cloth = null;
        if (json.has("cloth_info")) {
            cloth = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("cloth_info").entrySet()) {
                JsonObject c = entry.getValue().getAsJsonObject();
                List<int[]> constraints = new ArrayList<>();
                for (JsonElement list : c.getAsJsonArray("constraints")) {
                    constraints.add(ints(list.getAsJsonArray()));
                }
                JsonArray typeNames = c.getAsJsonArray("constraint_types");
                ClothSimulator.ClothObject.ClothPart.ConstraintType[] types =
                        new ClothSimulator.ClothObject.ClothPart.ConstraintType[typeNames.size()];
                for (int i = 0; i < types.length; i++) {
                    types[i] = ClothSimulator.ClothObject.ClothPart.ConstraintType.valueOf(typeNames.get(i).getAsString());
                }
                cloth.put(entry.getKey(), new SoftBodyTranslatable.ClothSimulationInfo(
                        c.get("particle_mass").getAsFloat(), c.get("self_collision").getAsFloat(), constraints, types,
                        floats(c.getAsJsonArray("compliances")), ints(c.getAsJsonArray("particles")),
                        floats(c.getAsJsonArray("weights")), floats(c.getAsJsonArray("root_distance")),
                        c.has("normal_offset_mapping") ? ints(c.getAsJsonArray("normal_offset_mapping")) : null));
            }
        }
        return factory.invoke(arrays, parts, null, cloth);
    }

    /** Makes a mesh from arrays, parts, a parent mesh (or null) and cloth parts (or null). */
    @FunctionalInterface
    public interface MeshFactory<M extends SkinnedMesh> {
        M invoke(Map<String, float[]> arrays, Map<String, List<VertexBuilder>> parts, M parent,
                Map<String, SoftBodyTranslatable.ClothSimulationInfo> cloth);
    }

    private static float[] floats(JsonArray array) {
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }

    private static int[] ints(JsonArray array) {
        int[] values = new int[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsInt();
        }
        return values;
    }
}
