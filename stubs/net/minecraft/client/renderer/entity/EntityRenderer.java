// SKELETON: stand-in not written yet.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T> {
}
