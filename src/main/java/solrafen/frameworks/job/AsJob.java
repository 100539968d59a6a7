/*
 * Contract of a runnable job with a result and an error, whose end can be awaited. Cancelling a
 * job that has not started makes it count as done, so waiters wake.
 */
package solrafen.frameworks.job;

/**
 * A job run once by an executor, whose end can be waited for.
 */
public interface AsJob<T> extends Runnable {

    public T getResult();

    /**
     * @return true once the job ended, or was cancelled before it started.
     */
    public boolean isDone();

    public void waitDone() throws InterruptedException;

    /**
     * @return the error the job ended with, or null.
     */
    public Throwable getError();

    public boolean isCancelled();

    /**
     * A job not started yet won't run; a running job is not retried.
     */
    public void cancel();
}
