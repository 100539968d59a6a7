/*
 * Contract for handing jobs to background threads and stopping them.
 */
package solrafen.frameworks.job;

/**
 * Runs jobs on its own threads.
 */
public interface JobExecutor {

    public void execute(AsJob<?> pJob);

    /**
     * Runs the jobs already given, then ends the threads.
     */
    public void shutdown();
}
