/*
 * Single shared background thread for IO work.
 */
package app.push;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class IoExecutors {
    /**
     * One daemon thread with at most 128 waiting tasks; once the queue is full, execute throws
     * RejectedExecutionException.
     */
    public static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue(128),
                    new NamedThreadFactory(0),
                    new ThreadPoolExecutor.AbortPolicy());
}
