// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

/** A shader program, known by name only (nothing is compiled). */
public class ShaderInstance {
    private final String name;

    /**
     * Minecraft's constructor loads and compiles the program; this keeps only the name.
     */
    ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
