// SKELETON: stand-in not written yet.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
