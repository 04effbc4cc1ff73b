// SKELETON: stand-in not written yet.
package net.caffeinemc.mods.sodium.api.util;

public class NormI8 {
}
