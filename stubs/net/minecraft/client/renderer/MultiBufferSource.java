// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    /** getBuffer. */
    VertexConsumer m_6299_(RenderType type);

    /** Keeps one recording builder per render type; ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        protected BufferSource(BufferBuilder fallback, Map<RenderType, BufferBuilder> fixed) {
            // fallback is unused, so every type gets its own builder. The game shares the fallback
            // among the types not in fixed.
            builders.putAll(fixed);
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return builders.computeIfAbsent(type, t -> new BufferBuilder(t.m_110507_()));
        }

        /** endLastBatch. */
        public void m_173043_() {
        }

        /** endBatch: nothing to draw; the vertices stay recorded. */
        public void m_109911_() {
        }

        /** endBatch(type): nothing to draw; the vertices stay recorded. */
        public void m_109912_(RenderType type) {
        }

        /** host: the builder per render type, holding every vertex written since the last clear. */
        public Map<RenderType, BufferBuilder> recorded() {
            return Collections.unmodifiableMap(builders);
        }

        /** host: forgets what was recorded (the integrated client calls it when a frame starts). */
        public void clearRecorded() {
            builders.clear();
        }
    }
}
