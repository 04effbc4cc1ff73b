// SKELETON: stand-in not written yet.
package net.minecraft.network.chat;

public class Component {
}
