// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.renderer.shader.compute;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/** The skinning matrices of the mesh drawn last (pose times to-origin, per joint). */
public class ComputeShaderSetup {
    public static final OpenMatrix4f[] TOTAL_POSES = OpenMatrix4f.allocateMatrixArray(64);
}
