// SKELETON: stand-in not written yet.
package net.minecraft.world.entity;

public class EntityType<T> {
    public static class Builder<T, U> {
    }
}
