package net.bravidex.darksky.data;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Class that provides an id for a notification. Notification IDs are generated
 * in a round-robin fashion between MIN_ID and MAX_ID.
 */
public class NotificationId {
    private static final int MIN_ID = 1;
    private static final int MAX_ID = 200;

    /**
     * Holds the last id handed out; the first call returns MIN_ID + 1.
     */
    private static final AtomicInteger atomicId = new AtomicInteger(MIN_ID);

    public static int getId() {
        int current, next;
        do {
            current = atomicId.get();
            // Wraps after MAX_ID: 199 gives 200, 200 gives 1. The compare-and-set loop keeps the
            // step atomic across threads.
            next = current % MAX_ID + MIN_ID;
        } while (!atomicId.compareAndSet(current, next));

        return next;
    }

    /**
     * Values outside MIN_ID..MAX_ID are accepted and only wrap on the next getId().
     */
    public static void setId(int id) {
        atomicId.set(id);
    }
}
