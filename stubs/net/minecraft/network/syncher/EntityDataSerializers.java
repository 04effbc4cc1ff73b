// SKELETON: stand-in not written yet.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
