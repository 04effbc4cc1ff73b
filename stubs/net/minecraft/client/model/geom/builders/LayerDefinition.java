// SKELETON: stand-in not written yet.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
