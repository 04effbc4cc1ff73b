// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector4f;

import yesman.epicfight.api.utils.math.Vec2i;

/** Render modifiers of an entity, each kept under its key (adding again under a key replaces it). */
public class EntityDecorations {
    private final Map<ResourceLocation, RenderAttributeModifier<Vector4f>> colorModifiers = new LinkedHashMap<>();
    private final Map<ResourceLocation, RenderAttributeModifier<Vec2i>> lightModifiers = new LinkedHashMap<>();

    /** Changes a value of the render (colour as RGBA, light as block/sky) for a frame. */
    @FunctionalInterface
    public interface RenderAttributeModifier<T> {
        void modifyValue(T value, float partialTick);
    }

    /** Adds a colour modifier (RGBA, 0..1). */
    public void addColorModifier(ResourceLocation key, RenderAttributeModifier<Vector4f> modifier) {
        colorModifiers.put(key, modifier);
    }

    /** Adds a light modifier (x block light, y sky light). */
    public void addLightModifier(ResourceLocation key, RenderAttributeModifier<Vec2i> modifier) {
        lightModifiers.put(key, modifier);
    }

}
