package com.taldania.marrelics.client.render.frost;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;
import net.caffeinemc.mods.sodium.api.vertex.format.common.ModelVertex;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Sodium's bulk vertex path for Frost: vertices pushed as whole blocks of memory instead of one call
 * per attribute.
 */
@OnlyIn(Dist.CLIENT)
final class FrostFastPath {
    /** Bytes per vertex in ModelVertex.FORMAT. */
    private static final int STRIDE = 36;

    private FrostFastPath() {
    }

    /** Pushes vertices straight to the body's writer; false when the body has none. */
    static boolean push(VertexConsumer body, long pointer, int count) {
        VertexBufferWriter bodyWriter = VertexBufferWriter.tryOf(body);
        if (bodyWriter == null) {
            return false;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            bodyWriter.push(stack, pointer, count, ModelVertex.FORMAT);
        }
        return true;
    }

    static FrostBufferSource.Tee tee() {
        return new Tee();
    }

    /** A tee that keeps the body on the bulk path. */
    private static final class Tee extends FrostBufferSource.Tee implements VertexBufferWriter {
        private VertexBufferWriter bodyWriter;
        /** Native copy the light floor is applied to. */
        private long scratch;
        private long scratchBytes;

        @Override
        void retarget(VertexConsumer body, RenderType type, int floor) {
            super.retarget(body, type, floor);
            bodyWriter = VertexBufferWriter.tryOf(body);
        }

        @Override
        public boolean canUseIntrinsics() {
            return bodyWriter != null;
        }

        @Override
        public void push(MemoryStack stack, long pointer, int count, VertexFormatDescription format) {
            /* Any other format passes through untouched. */
            if (format != ModelVertex.FORMAT || count <= 0) {
                bodyWriter.push(stack, pointer, count, format);
                return;
            }

            /* The colour of the first vertex stands for the whole push. */
            int color = MemoryUtil.memGetInt(pointer + 12L);
            if (tinted(color)) {
                noteTint();
            }

            /* With a floor the body gets a raised copy; without one, or if that fails, the original. */
            if (floor == 0 || !raise(stack, pointer, count)) {
                bodyWriter.push(stack, pointer, count, format);
            }

            if (!watching()) {
                return;
            }
            for (int i = 0; i < count; i++) {
                long at = pointer + i * (long) STRIDE;
                copy(MemoryUtil.memGetFloat(at), MemoryUtil.memGetFloat(at + 4L),
                        MemoryUtil.memGetFloat(at + 8L), color,
                        MemoryUtil.memGetFloat(at + 16L), MemoryUtil.memGetFloat(at + 20L),
                        MemoryUtil.memGetInt(at + 24L), MemoryUtil.memGetInt(at + 28L),
                        MemoryUtil.memGetInt(at + 32L));
            }
        }

        /**
         * Pushes a copy of the vertices with their block light raised to the floor. False when the
         * scratch memory could not be grown, and nothing was pushed.
         */
        private boolean raise(MemoryStack stack, long pointer, int count) {
            long bytes = count * (long) STRIDE;
            if (bytes > scratchBytes) {
                // Realloc from 0 allocates, so the first push sets up the scratch block; it only
                // grows.
                long grown = MemoryUtil.nmemRealloc(scratch, bytes);
                if (grown == 0L) {
                    return false;
                }
                scratch = grown;
                scratchBytes = bytes;
            }
            MemoryUtil.memCopy(pointer, scratch, bytes);
            int floor = this.floor;
            for (int i = 0; i < count; i++) {
                long at = scratch + i * (long) STRIDE + 28L;
                int light = MemoryUtil.memGetInt(at);
                // The low 16 bits are block light; the sky half is kept.
                if ((light & 0xFFFF) < floor) {
                    MemoryUtil.memPutInt(at, light & ~0xFFFF | floor);
                }
            }
            bodyWriter.push(stack, scratch, count, ModelVertex.FORMAT);
            return true;
        }
    }
}
