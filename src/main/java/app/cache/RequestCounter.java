/*
 * Hands out request numbers from one static counter shared across threads; the stored value starts
 * at 1, so the first call returns 2.
 */
package app.cache;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCounter {
    public static final AtomicInteger counter = new AtomicInteger(1);

    // Cycles through 1..200 atomically
    public static int next() {
        for(;;) {
            int current = counter.get();
            // Wraps 200 back to 1. A failed compareAndSet means another thread moved the counter,
            // so the loop retries.
            int next = (current % 200) + 1;
            if (counter.compareAndSet(current, next))
                return next;
        }
    }
}
