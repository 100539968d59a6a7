package solrafen.frameworks.job;

/**
 * Decides whether a failed job runs again.
 */
public interface JobRetryHandler {

    /**
     * @param pExecCount how many times the job has run, this failed run included.
     * @return true to run the job again.
     */
    public boolean retryRequest(Throwable pThrowable, int pExecCount);
}
