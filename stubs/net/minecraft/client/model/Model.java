// SKELETON: stand-in not written yet.
package net.minecraft.client.model;

public class Model {
}
