// SKELETON: stand-in not written yet.
package net.minecraft;

public class ChatFormatting {
}
