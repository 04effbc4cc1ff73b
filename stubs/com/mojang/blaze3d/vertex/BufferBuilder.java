// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collects vertices in memory (nothing is uploaded). */
public class BufferBuilder implements VertexConsumer {
    private final List<Vertex> vertices = new ArrayList<>();
    private boolean building;
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private VertexFormat format;
    private double x, y, z;
    private int r = 255, g = 255, b = 255, a = 255;
    private float u, v;
    private int overlay, light;
    private float nx, ny, nz;
    private int[] defaultColor;

    /**
     * The capacity is ignored here; Minecraft allocates a native buffer of that size.
     */
    public BufferBuilder(int capacity) {
    }

    /** begin: starts a fresh batch with this mode and format. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        // Minecraft throws when a batch is already being built; this stub never checks.
        this.mode = mode;
        this.format = format;
        this.building = true;
        vertices.clear();
    }

    /** end: finishes the batch and hands back its vertices. */
    public RenderedBuffer m_231168_() {
        // Minecraft throws when no batch is being built; here ending never fails.
        building = false;
        RenderedBuffer rendered = new RenderedBuffer(new ArrayList<>(vertices), mode);
        vertices.clear();
        return rendered;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        this.overlay = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        this.light = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        this.nx = x;
        this.ny = y;
        this.nz = z;
        return this;
    }

    @Override
    public void m_5752_() {
        int[] c = defaultColor;
        vertices.add(new Vertex(x, y, z, c != null ? c[0] : r, c != null ? c[1] : g, c != null ? c[2] : b,
                c != null ? c[3] : a, u, v, overlay, light, nx, ny, nz));
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        defaultColor = new int[] {r, g, b, a};
    }

    @Override
    public void m_141991_() {
        defaultColor = null;
    }

    /** host: the vertices written since the batch began. */
    public List<Vertex> vertices() {
        return Collections.unmodifiableList(vertices);
    }

    /** host: one recorded vertex (colour 0..255, packed overlay and light). */
    public record Vertex(double x, double y, double z, int r, int g, int b, int a, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
    }

    /** A finished batch. */
    public static class RenderedBuffer {
        private final List<Vertex> vertices;
        private final VertexFormat.Mode mode;

        RenderedBuffer(List<Vertex> vertices, VertexFormat.Mode mode) {
            this.vertices = vertices;
            this.mode = mode;
        }

        /** release: gives the memory back; nothing to free here. */
        public void m_231200_() {
            vertices.clear();
        }
    }
}
