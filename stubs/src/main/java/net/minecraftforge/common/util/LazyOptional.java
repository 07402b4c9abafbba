// Stand-in for net.minecraftforge.common.util.LazyOptional (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.util;

import java.util.Objects;
import java.util.Optional;

/** A value made on first use by its supplier; empty once invalidated or when there is none. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean isValid = true;

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> instanceSupplier) {
        return instanceSupplier == null ? empty() : new LazyOptional<>(instanceSupplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T getValue() {
        if (!isValid || supplier == null) return null;
        if (resolved == null) {
            // A null from the supplier throws NullPointerException here, where Forge throws
            // IllegalStateException, and resolving takes no lock, unlike Forge's double-checked
            // locking.
            resolved = Objects.requireNonNull(supplier.get(), "Supplier should not return null value");
        }
        return resolved;
    }

    public boolean isPresent() {
        return supplier != null && isValid;
    }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        T val = getValue();
        if (val != null) consumer.accept(val);
    }

    public <U> Optional<U> map(NonNullFunction<? super T, ? extends U> mapper) {
        return isPresent() ? Optional.ofNullable(mapper.apply(getValue())) : Optional.empty();
    }

    public Optional<T> filter(NonNullPredicate<? super T> predicate) {
        T val = getValue();
        return val != null && predicate.test(val) ? Optional.of(val) : Optional.empty();
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(getValue());
    }

    public T orElse(T other) {
        T val = getValue();
        return val != null ? val : other;
    }

    public void invalidate() {
        // Only the flag is cleared; this stub has no invalidation listeners, unlike Forge, which
        // calls each listener on the first invalidation.
        isValid = false;
    }
}
