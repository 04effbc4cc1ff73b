// SKELETON: stand-in not written yet.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
