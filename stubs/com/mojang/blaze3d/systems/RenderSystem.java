// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Global render state. GL calls do nothing here; the matrices, shader colour and bound texture are kept. */
public class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix3f INVERSE_VIEW_ROTATION = new Matrix3f();

    /** Everything runs on one thread here. */
    public static boolean isOnRenderThread() {
        // Always true here; Minecraft checks which thread is calling.
        return true;
    }

    /** Binds the texture for GlStateManager's (and GL11's) texture queries. */
    public static void bindTexture(int id) {
        GlStateManager._bindTexture(id);
    }

    public static void depthMask(boolean flag) {
    }

    public static void disableDepthTest() {
    }

    public static void enableDepthTest() {
    }

    /**
     * Ignored here; Minecraft keeps the shader for the draws that follow.
     */
    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    /** host: the shader colour last set (r, g, b, a). */
    public static float[] shaderColor() {
        return SHADER_COLOR.clone();
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return INVERSE_VIEW_ROTATION;
    }

    public static VertexSorting getVertexSorting() {
        return VertexSorting.DISTANCE_TO_ORIGIN;
    }
}
