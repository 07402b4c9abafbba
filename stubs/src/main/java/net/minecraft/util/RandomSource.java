// Stand-in for net.minecraft.util.RandomSource (Minecraft 1.20.1): a random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: unseeded */
    static RandomSource m_216327_() {
        // Wraps java.util.Random; Minecraft's create returns its own LegacyRandomSource with a
        // generated seed.
        return new JavaRandom(new Random());
    }

    /** create with a seed */
    static RandomSource m_216335_(long seed) {
        return new JavaRandom(new Random(seed));
    }

    /** setSeed */
    void m_188584_(long seed);

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** nextFloat */
    float m_188501_();

    /** nextDouble */
    double m_188500_();

    /** nextBoolean */
    boolean m_188499_();

    /** nextGaussian */
    double m_188583_();

    /** java.util.Random behind the interface. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) {
            this.random = random;
        }

        @Override public void m_188584_(long seed) { random.setSeed(seed); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
