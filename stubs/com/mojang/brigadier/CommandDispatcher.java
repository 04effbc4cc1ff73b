// SKELETON: stand-in not written yet.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
