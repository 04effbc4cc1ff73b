// SKELETON: stand-in not written yet.
package net.minecraft.world.scores;

public class Team {
}
