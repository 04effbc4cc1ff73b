package com.taldania.marrelics.client.render;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * What a shader pack is doing right now, for the worn relics and the frost.
 *
 * <p>A shader pack (Iris, or Oculus on Forge) draws every entity a second time into its shadow
 * map; the relic renderers draw only their plain base there, and the frost dims its light while a
 * pack is in use. The pack is asked through its public API ({@code net.irisshaders.iris.api.v0.IrisApi})
 * by reflection, so there is no dependency on it: without a shader pack mod both answers are
 * false.
 *
 * <p>Both queries run per entity and per frame, so the API is looked up once and each call is
 * one reflective invoke at most.
 */
public final class ShaderPass {
    /**
     * Logs only a failed lookup; a missing shader pack mod is silent.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The API instance, or null when no shader pack mod is present or the lookup failed. */
    private static final Object API;
    private static final Method SHADOW_PASS;
    private static final Method PACK_IN_USE;

    static {
        // Runs once, on first use of ShaderPass. The instance and both methods are resolved here,
        // so each later query is a single invoke.
        Object api = null;
        Method shadow = null;
        Method pack = null;
        try {
            Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // getInstance is static, so it is invoked with a null receiver.
            api = type.getMethod("getInstance").invoke(null);
            shadow = type.getMethod("isRenderingShadowPass");
            pack = type.getMethod("isShaderPackInUse");
        } catch (ClassNotFoundException e) {
            // No shader pack mod: the ordinary case, nothing to report.
            api = null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // LinkageError is caught too. A pack class that is present but cannot link must not
            // fail this initialiser, because that would make ShaderPass unusable for every
            // renderer that calls it.
            LOGGER.warn("Could not reach the shader pack API; relics are drawn as if no pack were in use", e);
            api = null;
        }
        // All three are kept together, so a partial lookup never leaves a method without its API.
        API = api;
        SHADOW_PASS = api == null ? null : shadow;
        PACK_IN_USE = api == null ? null : pack;
    }

    private ShaderPass() {
    }

    /** Whether a shader pack is drawing its shadow map at this moment. */
    public static boolean shadow() {
        return ask(SHADOW_PASS);
    }

    /** Whether a shader pack is active at all. */
    public static boolean packInUse() {
        return ask(PACK_IN_USE);
    }

    /** Any failure of the pack's API counts as "no", the same answer as with no pack. */
    private static boolean ask(Method query) {
        if (query == null) return false;
        try {
            // A null or non-Boolean result throws on the cast or the unboxing, a RuntimeException,
            // so it also answers false.
            return (Boolean) query.invoke(API);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
