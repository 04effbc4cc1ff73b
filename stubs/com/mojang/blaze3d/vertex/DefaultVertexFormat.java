// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** The named vertex layouts. */
public class DefaultVertexFormat {
    /** NEW_ENTITY: position, colour, texture, overlay, light, normal. */
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
    /** PARTICLE: position, texture, colour, light. */
    public static final VertexFormat f_85813_ = new VertexFormat("particle");
    /** POSITION_COLOR. */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
}
