// SKELETON: stand-in not written yet.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
