// SKELETON: stand-in not written yet.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
