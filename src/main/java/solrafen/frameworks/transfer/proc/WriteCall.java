/*
 * A write to the remote storage expressed as a Callable. The caller sets the input stream and
 * length before each call, and reads the retry handler to decide on retries.
 */
package solrafen.frameworks.transfer.proc;

import java.io.InputStream;
import java.util.concurrent.Callable;

import solrafen.frameworks.job.JobRetryHandler;

/**
 * One write to the remote storage, run by a write job over a data buffer.
 */
public interface WriteCall<T> extends Callable<T> {

    public JobRetryHandler getRetryHandler();

    /**
     * The data to write, given anew before each try.
     */
    public void setInputStream(InputStream pStream);

    /**
     * The length of the data to write.
     */
    public void setNewLength(long pLength);
}
