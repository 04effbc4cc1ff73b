// SKELETON: stand-in not written yet.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent {
}
