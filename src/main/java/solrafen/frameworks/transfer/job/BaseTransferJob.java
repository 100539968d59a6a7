/*
 * Runs a transfer at most once. run calls initializeTransfer, then calls runImpl in a loop that
 * retries while the job is not cancelled and the retry handler agrees. Any failure that ends the
 * job is stored for getError, including one from initializeTransfer, which is never retried. A
 * latch lets waitDone return; it is counted down when the job ends, or by cancelling before the
 * start.
 */
package solrafen.frameworks.transfer.job;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobRetryHandler;

/**
 * A transfer job: initializes once, then runs again while it fails and its retry handler says so.
 * The last error is kept.
 */
public abstract class BaseTransferJob<T> implements AsJob<T> {

    private static final Logger     sLog     = LoggerFactory.getLogger(BaseTransferJob.class);

    private final long              mBlock;
    private final CountDownLatch    mDone    = new CountDownLatch(1);
    /**
     * Claimed by whichever of run and cancel comes first, so the latch is counted down only once.
     */
    private final AtomicBoolean     mStarted = new AtomicBoolean();
    private volatile boolean        mCancelled;
    private volatile JobRetryHandler mRetryHandler;
    private volatile Throwable      mError;

    /**
     * @param pBlock the data block the job transfers.
     */
    protected BaseTransferJob(long pBlock) {
        mBlock = pBlock;
    }

    @Override
    public void run() {
        if (!mStarted.compareAndSet(false, true)) {
            return;
        }
        try {
            initializeTransfer();
            // With a handler that accepts counts below 3, runImpl runs at most three times:
            // failures at counts 1 and 2 retry, and a failure at 3 ends the job.
            for (int execCount = 1; ; execCount++) {
                try {
                    runImpl();
                    return;
                } catch (Throwable t) {
                    // Cancelling a running job does not stop the current try; it only stops the
                    // retries after it.
                    if (mCancelled || mRetryHandler == null || !mRetryHandler.retryRequest(t, execCount)) {
                        throw t;
                    }
                }
            }
        } catch (Throwable t) {
            mError = t;
            sLog.warn("[" + this + "] failed with: " + t);
        } finally {
            // Counted down after mError is set, so a waiter woken by the latch sees the error.
            mDone.countDown();
        }
    }

    protected void initializeTransfer() throws Exception {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Starting [" + this + "]");
        }
    }

    protected abstract void runImpl() throws Throwable;

    protected void setRetryHandler(JobRetryHandler pRetryHandler) {
        mRetryHandler = pRetryHandler;
    }

    @Override
    public void cancel() {
        mCancelled = true;
        // A job not started yet is done now, and run() won't start it.
        if (mStarted.compareAndSet(false, true)) {
            mDone.countDown();
        }
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public boolean isDone() {
        return mDone.getCount() == 0;
    }

    @Override
    public void waitDone() throws InterruptedException {
        mDone.await();
    }

    @Override
    public Throwable getError() {
        return mError;
    }

    protected String getDescription() {
        return getClass().getSimpleName();
    }

    /**
     * Subclasses call this first and then append their own fields, giving for example "ReadJob,
     * block: 3, dest-block: 5, length: 100".
     */
    protected void toStringImpl(StringBuffer pBuf) {
        pBuf.append(", block: " + mBlock);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(getDescription());
        toStringImpl(buf);
        return buf.toString();
    }
}
