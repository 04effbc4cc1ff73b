// SKELETON: stand-in not written yet.
package com.mojang.serialization;

public class Codec<T> {
}
