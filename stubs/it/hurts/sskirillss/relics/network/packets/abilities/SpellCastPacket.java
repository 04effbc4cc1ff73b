// SKELETON: stand-in not written yet.
package it.hurts.sskirillss.relics.network.packets.abilities;

public class SpellCastPacket {
}
