/*
 * Measures elapsed time since construction with the monotonic nanosecond clock.
 */
package solrafen.frameworks.util.clock;

/**
 * Measures the time elapsed since it was made.
 */
public class Chrono {

    private final long mStart = System.nanoTime();

    public long elapsedMillis() {
        // Truncates, so 1,999,999 ns reads as 1 ms.
        return (System.nanoTime() - mStart) / 1_000_000L;
    }
}
