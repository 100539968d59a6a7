/*
 * Holds the two resources every proxy session shares: a pool of data buffers sized from the thread
 * count, and an executor that runs transfer jobs on that many threads. Sessions fetch both through
 * the getters, and close ends the executor. With the 2 threads the session tests use, up to 4
 * buffers may be out at once.
 */
package solrafen.transfer.proxy;

import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;

/**
 * What the proxy sessions share: the data buffers and the threads that run transfer jobs.
 */
public class TrapServices implements AutoCloseable {

    private final BufferPool  mBufferPool;
    private final JobExecutor mTransferExecutor;

    /**
     * @param pThreads the transfer threads; twice as many buffers may be out at once.
     */
    public TrapServices(int pThreads) {
        mBufferPool = new BufferPool(2 * pThreads);
        mTransferExecutor = new ThreadedJobExecutor(-1, "trap-transfer", pThreads);
    }

    public BufferPool getBufferPool() {
        return mBufferPool;
    }

    public JobExecutor getTransferExecutor() {
        return mTransferExecutor;
    }

    /**
     * Ends the transfer threads once their jobs are run.
     */
    @Override
    public void close() {
        mTransferExecutor.shutdown();
    }
}
