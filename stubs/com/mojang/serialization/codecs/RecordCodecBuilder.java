// SKELETON: stand-in not written yet.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
