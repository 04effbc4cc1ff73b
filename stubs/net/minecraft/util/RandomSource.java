// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; this stand-in is a seedable java.util.Random. */
public interface RandomSource {
    /** A new source with the given seed. */
    static RandomSource m_216335_(long seed) { return new Simple(seed); }

    boolean m_188499_(); // nextBoolean
    double m_188500_(); // nextDouble
    float m_188501_(); // nextFloat
    int m_188502_(); // nextInt
    int m_188503_(int bound); // nextInt(bound)
    double m_188583_(); // nextGaussian

    /** The plain implementation. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(long seed) { this.random = new Random(seed); }

        public boolean m_188499_() { return random.nextBoolean(); }
        public double m_188500_() { return random.nextDouble(); }
        public float m_188501_() { return random.nextFloat(); }
        public int m_188502_() { return random.nextInt(); }
        public int m_188503_(int bound) { return random.nextInt(bound); }
        public double m_188583_() { return random.nextGaussian(); }
    }
}
