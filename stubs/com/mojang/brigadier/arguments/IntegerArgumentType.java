// SKELETON: stand-in not written yet.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
