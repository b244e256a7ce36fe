package lanbenor.nohadev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call so that one intent does not replace
 * another.
 */
final class RequestCodes
{
    /**
     * Shared by all threads; the first code is 1 and counting restarts with each process.
     */
    private static final AtomicInteger last = new AtomicInteger();

    static int next()
    {
        return last.incrementAndGet();
    }
}
