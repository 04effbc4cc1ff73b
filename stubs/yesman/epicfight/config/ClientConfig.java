// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.config;

/** Epic Fight's client settings. */
public class ClientConfig {
    /** Draw the animated body in first person. */
    public static boolean enableAnimatedFirstPersonModel = true;
    /** In vanilla mode, leave the player to the vanilla renderer. */
    public static boolean enableOriginalModel = true;
    /** Skin meshes with the compute shader, drawn at once rather than through the buffers (no GL here). */
    public static boolean activateComputeShader = false;
}
