// SKELETON: stand-in not written yet.
package net.minecraftforge.entity;

public class PartEntity<T> {
}
