// SKELETON: stand-in not written yet.
package net.minecraft.commands;

public class CommandSourceStack {
}
