// Stand-in for Minecraft's RandomSource: a seedable random number source, written from the mod's calls.
package net.minecraft.util;

import java.util.Random;

/**
 * A seedable source backed by java.util.Random with only seven draws; Minecraft's interface also
 * has setSeed, fork and more.
 */
public interface RandomSource {
    static RandomSource create() { return new Impl(new Random().nextLong()); }
    static RandomSource create(long seed) { return new Impl(seed); }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    final class Impl implements RandomSource {
        private final Random random;
        Impl(long seed) { random = new Random(seed); }
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
