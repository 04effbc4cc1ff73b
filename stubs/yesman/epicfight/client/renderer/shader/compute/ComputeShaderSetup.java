// SKELETON: stand-in not written yet.
package yesman.epicfight.client.renderer.shader.compute;

public class ComputeShaderSetup {
}
