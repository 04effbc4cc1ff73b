// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.model;

import java.util.List;
import java.util.Map;

import yesman.epicfight.api.client.physics.cloth.ClothSimulator;

/** A mesh with cloth parts. */
public interface SoftBodyTranslatable {
    /** The cloth parts by name (null or empty: none). */
    Map<String, ClothSimulationInfo> getSoftBodySimulationInfo();

    /**
     * One cloth part. {@code particles}: pairs (position index, weight index); {@code weights}: how
     * free each particle is; {@code rootDistance}: per particle; {@code constraints}: per list, pairs of
     * position indices, with its type and compliance; {@code normalOffsetMapping}: pairs (root, offset).
     */
    record ClothSimulationInfo(float particleMass, float selfCollision, List<int[]> constraints,
            ClothSimulator.ClothObject.ClothPart.ConstraintType[] constraintTypes, float[] compliances,
            int[] particles, float[] weights, float[] rootDistance, int[] normalOffsetMapping) {}
}
