/*
 * Reads a model's geometry out of a LayerDefinition with reflection, since the definitions keep it
 * in private fields. The read method walks from the mesh's root part down the given path, then
 * part recurses through that subtree. At each level it copies every cube's fields into a Cube
 * record and every child into a Part, and the layer's texture size travels down to all depths.
 * Cube.bake turns a record back into a game cube that draws only the chosen faces.
 */
package com.taldania.marrelics.client.render;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDefinition;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MaterialDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

/**
 * Model geometry read out of {@link LayerDefinition}.
 *
 * The definitions keep their cubes and parts in private fields, so everything here is
 * reflection; each field is looked up by its mapped name first and its SRG name second.
 */
final class ModelDefinitions {
    /**
     * The fields are resolved when the class first loads; a missing one throws from field and
     * fails class initialization, which reaches callers as an ExceptionInInitializerError.
     */
    private static final Field LAYER_MESH = field(LayerDefinition.class, "mesh", "f_171559_");
    private static final Field LAYER_MATERIAL = field(LayerDefinition.class, "material", "f_171560_");

    private static final Field MATERIAL_WIDTH = field(MaterialDefinition.class, "xTexSize", "f_171569_");
    private static final Field MATERIAL_HEIGHT = field(MaterialDefinition.class, "yTexSize", "f_171570_");

    private static final Field PART_CUBES = field(PartDefinition.class, "cubes", "f_171577_");
    private static final Field PART_POSE = field(PartDefinition.class, "partPose", "f_171578_");
    private static final Field PART_CHILDREN = field(PartDefinition.class, "children", "f_171579_");

    private static final Field CUBE_ORIGIN = field(CubeDefinition.class, "origin", "f_171435_");
    private static final Field CUBE_DIMENSIONS = field(CubeDefinition.class, "dimensions", "f_171436_");
    private static final Field CUBE_GROW = field(CubeDefinition.class, "grow", "f_171437_");
    private static final Field CUBE_MIRROR = field(CubeDefinition.class, "mirror", "f_171438_");
    private static final Field CUBE_TEX_COORD = field(CubeDefinition.class, "texCoord", "f_171439_");
    private static final Field CUBE_TEX_SCALE = field(CubeDefinition.class, "texScale", "f_171440_");
    /**
     * The faces the definition draws; LitModel counts these as the cube's total and picks the lit
     * ones from among them.
     */
    private static final Field CUBE_FACES = field(CubeDefinition.class, "visibleFaces", "f_271491_");

    private static final Field GROW_X = field(CubeDeformation.class, "growX", "f_171459_");
    private static final Field GROW_Y = field(CubeDeformation.class, "growY", "f_171460_");
    private static final Field GROW_Z = field(CubeDeformation.class, "growZ", "f_171461_");

    private ModelDefinitions() {
    }

    /**
     * A cube as its definition holds it, with the texture size already multiplied by the
     * cube's texture scale.
     */
    record Cube(int u, int v, float x, float y, float z, float width, float height, float depth,
            float growX, float growY, float growZ, boolean mirror, float scaleU, float scaleV,
            Set<Direction> faces) {
        /** The same cube, now only drawing the given faces. */
        ModelPart.Cube bake(Set<Direction> faces) {
            // scaleU and scaleV here are already the texture size times the texture scale; the
            // given face set takes the place of the definition's own.
            return new ModelPart.Cube(u, v, x, y, z, width, height, depth, growX, growY, growZ,
                    mirror, scaleU, scaleV, faces);
        }
    }

    /**
     * The name is the key the parent holds the part under; the part that read returns takes the
     * last path step, or the empty string for an empty path.
     */
    record Part(String name, PartPose pose, List<Cube> cubes, List<Part> children) {
    }

    static Part read(LayerDefinition layer, String... path) throws ReflectiveOperationException {
        MeshDefinition mesh = (MeshDefinition) LAYER_MESH.get(layer);
        MaterialDefinition material = (MaterialDefinition) LAYER_MATERIAL.get(layer);
        int texWidth = MATERIAL_WIDTH.getInt(material);
        int texHeight = MATERIAL_HEIGHT.getInt(material);
        PartDefinition definition = mesh.m_171576_();
        String name = "";
        for (String step : path) {
            definition = definition.m_171597_(step);
            if (definition == null) {
                // A step with no matching child stops the read here, naming the step, so LitModel
                // falls back to the whole model.
                throw new IllegalArgumentException("No part " + step + " in the layer");
            }
            name = step;
        }
        // The texture size is read once from the layer and passed to every cube at every depth.
        return part(name, definition, texWidth, texHeight);
    }

    @SuppressWarnings("unchecked")
    private static Part part(String name, PartDefinition definition, int texWidth, int texHeight)
            throws ReflectiveOperationException {
        List<Cube> cubes = new ArrayList<>();
        for (CubeDefinition cube : (List<CubeDefinition>) PART_CUBES.get(definition)) {
            Vector3f origin = (Vector3f) CUBE_ORIGIN.get(cube);
            Vector3f size = (Vector3f) CUBE_DIMENSIONS.get(cube);
            CubeDeformation grow = (CubeDeformation) CUBE_GROW.get(cube);
            UVPair texCoord = (UVPair) CUBE_TEX_COORD.get(cube);
            UVPair texScale = (UVPair) CUBE_TEX_SCALE.get(cube);
            // The texture offset is cut to whole pixels; a 64-wide texture with texture scale 1
            // gives scaleU 64, and LitModel divides pixel offsets by it to get 0–1 coordinates.
            cubes.add(new Cube((int) texCoord.m_171612_(), (int) texCoord.m_171613_(),
                    origin.x(), origin.y(), origin.z(),
                    size.x(), size.y(), size.z(),
                    GROW_X.getFloat(grow), GROW_Y.getFloat(grow), GROW_Z.getFloat(grow),
                    CUBE_MIRROR.getBoolean(cube), texWidth * texScale.m_171612_(), texHeight * texScale.m_171613_(),
                    (Set<Direction>) CUBE_FACES.get(cube)));
        }
        List<Part> children = new ArrayList<>();
        for (Map.Entry<String, PartDefinition> child : ((Map<String, PartDefinition>) PART_CHILDREN.get(definition)).entrySet()) {
            // Recursion depth follows the depth of the part tree.
            children.add(part(child.getKey(), child.getValue(), texWidth, texHeight));
        }
        return new Part(name, (PartPose) PART_POSE.get(definition), cubes, children);
    }

    private static Field field(Class<?> owner, String name, String srg) {
        NoSuchFieldException missing = null;
        // The mapped name is tried first and the SRG name second, so the same code finds the field
        // under either naming.
        for (String candidate : new String[] {name, srg}) {
            try {
                Field field = owner.getDeclaredField(candidate);
                // The fields are private, so they must be made accessible before get can read
                // them.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                missing = e;
            }
        }
        // Only the second lookup's NoSuchFieldException is kept as the cause.
        throw new IllegalStateException("No field " + name + " on " + owner.getName(), missing);
    }
}
