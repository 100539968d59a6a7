/*
 * Waits for a set of jobs in array order, recording the first error and, if asked, cancelling
 * every job when it occurs. hasCompleted and getError are read afterwards, possibly from another
 * thread.
 */
package solrafen.frameworks.job;

/**
 * Waits for the end of every job of a set.
 */
public class WaitForAll implements Runnable {

    private final AsJob<?>[]  mJobs;
    private final boolean     mCancelOnError;
    /**
     * Volatile so that a thread other than the one running run() sees the error.
     */
    private volatile Throwable mError;

    /**
     * @param pCancelOnError cancel the other jobs once one has failed.
     */
    public WaitForAll(AsJob<?>[] pJobs, boolean pCancelOnError) {
        mJobs = pJobs;
        mCancelOnError = pCancelOnError;
    }

    @Override
    public void run() {
        for (AsJob<?> job : mJobs) {
            try {
                job.waitDone();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and records the interruption as the error, leaving
                // the later jobs unwaited.
                Thread.currentThread().interrupt();
                mError = e;
                return;
            }
            if (job.getError() != null && mError == null) {
                mError = job.getError();
                if (mCancelOnError) {
                    // Cancels all jobs, finished ones included; those not yet started then count
                    // as done, so the waits that follow return.
                    for (AsJob<?> other : mJobs) {
                        other.cancel();
                    }
                }
            }
        }
    }

    /**
     * @return true when every job ended without error and none was cancelled.
     */
    public boolean hasCompleted() {
        for (AsJob<?> job : mJobs) {
            if (!job.isDone() || job.getError() != null || job.isCancelled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the first error met, or null.
     */
    public Throwable getError() {
        return mError;
    }
}
