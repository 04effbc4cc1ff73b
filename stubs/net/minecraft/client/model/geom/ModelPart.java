// SKELETON: stand-in not written yet.
package net.minecraft.client.model.geom;

public class ModelPart {
    public static class Cube {
    }
}
