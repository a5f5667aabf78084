// Stand-in for the host API (Minecraft's RandomSource): seeded, deterministic random numbers.
package net.minecraft.util;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public interface RandomSource {
    /** Seeds handed to create() without a seed: a fixed sequence, so runs repeat. */
    AtomicLong SEED_SEQUENCE = new AtomicLong(0x5DEECE66DL);

    /**
     * Unseeded sources take seeds from a fixed counter here, so they repeat from run to run; in
     * Minecraft create() takes a fresh unique seed each time.
     */
    static RandomSource create() {
        return create(SEED_SEQUENCE.getAndAdd(0x9E3779B97F4A7C15L));
    }

    static RandomSource create(long seed) {
        return new Seeded(seed);
    }

    int nextInt(int bound);

    boolean nextBoolean();

    double nextDouble();

    /** Reseeding is optional (the default source supports it). */
    default void setSeed(long seed) {
        throw new UnsupportedOperationException("This random source cannot be reseeded");
    }

    default int nextInt() {
        return (int) nextLong();
    }

    default long nextLong() {
        return (long) (nextDouble() * 0x1p32) << 32 ^ (long) (nextDouble() * 0x1p32);
    }

    default float nextFloat() {
        return (float) nextDouble();
    }

    default double nextGaussian() {
        double u = 1.0 - nextDouble(), v = nextDouble();
        return Math.sqrt(-2.0 * Math.log(u)) * Math.cos(2.0 * Math.PI * v);
    }

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return min + nextInt(max - min + 1);
    }

    default RandomSource fork() {
        return create(nextLong());
    }

    default double triangle(double mean, double spread) {
        return mean + spread * (nextDouble() - nextDouble());
    }

    /** java.util.Random with a fixed seed. */
    final class Seeded implements RandomSource {
        private final Random random;

        Seeded(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
