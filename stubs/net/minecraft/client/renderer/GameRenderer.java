// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Holds the main camera and the shader programs (known by name). */
public class GameRenderer {
    /**
     * These are fixed named instances that are always present. The game's getters return the
     * programs loaded at resource reload.
     */
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_COLOR_TEX = new ShaderInstance("position_color_tex");
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle");
    private static final ShaderInstance EYES = new ShaderInstance("rendertype_eyes");
    private final Camera mainCamera;

    /** host: made by the integrated client with its camera. */
    public GameRenderer(Camera mainCamera) {
        this.mainCamera = mainCamera;
    }

    /** getMainCamera. */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** getPositionColorShader. */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    /** getPositionTexShader. */
    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }

    /** getPositionColorTexShader. */
    public static ShaderInstance m_172829_() {
        return POSITION_COLOR_TEX;
    }

    /** getParticleShader. */
    public static ShaderInstance m_172753_() {
        return PARTICLE;
    }

    /** getRendertypeEyesShader. */
    public static ShaderInstance m_172700_() {
        return EYES;
    }
}
