/*
 * Memoizes one value from the provider and recomputes it only when some int key supplier returns a
 * value different from the one recorded at the last computation, or after invalidate. Keys are
 * read on every get and the computation count is exposed for observation.
 */
package morph;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

public final class MorphMenuFrameCache<T> {

    private final Supplier<T> provider;
    private final IntSupplier[] keys;

    private int stamp = Integer.MIN_VALUE;

    private int[] keyValues = new int[0];
    private T value;
    private boolean valid = false;

    private int computes = 0;

    public MorphMenuFrameCache(Supplier<T> provider, IntSupplier... keys) {
        if (provider == null) {
            throw new IllegalArgumentException("provider");
        }
        this.provider = provider;
        this.keys = keys == null ? new IntSupplier[0] : keys.clone();
        this.keyValues = new int[this.keys.length];
    }

    public T get(int frameStamp) {
        boolean changed = !valid;
        if (!changed) {
            for (int i = 0; i < keys.length; i++) {
                if (readKey(i) != keyValues[i]) {
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            // Marking invalid before calling the provider means a provider that throws leaves the
            // cache invalid, so the next get retries.
            valid = false;
            for (int i = 0; i < keys.length; i++) {
                keyValues[i] = readKey(i);
            }
            value = provider.get();
            computes++;
            valid = true;
        }
        // frameStamp is recorded but plays no part in deciding whether to recompute.
        stamp = frameStamp;
        return value;
    }

    public void invalidate() {
        valid = false;
        stamp = Integer.MIN_VALUE;
        value = null;
    }

    public boolean isValid() {
        return valid;
    }

    public int computes() {
        return computes;
    }

    /**
     * A throwing key reads as 0, so it counts as unchanged while its stored value is also 0.
     */
    private int readKey(int i) {
        try {
            return keys[i].getAsInt();
        } catch (Throwable t) {
            return 0;
        }
    }
}
