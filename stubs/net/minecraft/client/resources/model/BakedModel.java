// SKELETON: stand-in not written yet.
package net.minecraft.client.resources.model;

public class BakedModel {
}
