// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.scores;

/** A scoreboard team. */
public abstract class Team {
}
