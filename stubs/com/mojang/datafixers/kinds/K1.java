// Stand-in for Mojang DataFixerUpper 6 (not served here): only the members this mod calls.
package com.mojang.datafixers.kinds;

/** Marks a type constructor witness (e.g. RecordCodecBuilder.Mu). */
public interface K1 {
}
