package morph;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts suppressed jumpscare reopens and lets the first suppression be logged only once.
 */
public final class FnafJumpscareLoopGuard {
    private static final AtomicLong SUPPRESSED = new AtomicLong();
    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    private FnafJumpscareLoopGuard() {}

    public static void noteSuppressedReopen() {
        // The count is atomic, so reopens noted from several threads are all counted.
        SUPPRESSED.incrementAndGet();
    }

    public static long suppressedReopens() {
        return SUPPRESSED.get();
    }

    public static boolean claimFirstLog() {
        // Only the first caller ever gets true; every later call gets false.
        return LOGGED.compareAndSet(false, true);
    }
}
