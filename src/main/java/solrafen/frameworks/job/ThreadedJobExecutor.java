/*
 * Wraps a ThreadPoolExecutor with a fixed thread count, and jobs queue until a thread is free.
 * When the queue is full, the submitting thread runs the job itself, which slows submission
 * instead of failing it.
 */
package solrafen.frameworks.job;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A job executor over a fixed number of threads. When its queue is full, the caller runs the job.
 */
public class ThreadedJobExecutor implements JobExecutor {

    private final ThreadPoolExecutor mExecutor;

    /**
     * @param pQueueSize the most jobs waiting for a thread, -1 for no bound.
     */
    public ThreadedJobExecutor(int pQueueSize, String pName, int pThreads) {
        // Numbers the threads from 1, so a pName of "io" gives io-1, io-2 and so on.
        final AtomicInteger count = new AtomicInteger();
        // Any negative size means an unbounded queue. After shutdown, the caller-runs policy drops
        // new jobs silently.
        mExecutor = new ThreadPoolExecutor(pThreads, pThreads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(pQueueSize < 0 ? Integer.MAX_VALUE : pQueueSize),
                r -> new Thread(r, pName + "-" + count.incrementAndGet()),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    @Override
    public void execute(AsJob<?> pJob) {
        mExecutor.execute(pJob);
    }

    @Override
    public void shutdown() {
        mExecutor.shutdown();
    }
}
