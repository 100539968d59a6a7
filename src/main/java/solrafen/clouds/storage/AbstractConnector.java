/*
 * Base for remote storage connectors. Subclasses supply the download and a factory for the browse
 * executor. This class builds that executor on first use and shuts it down on disconnect. Both
 * executor paths lock the instance, so after a disconnect the next request builds a fresh
 * executor.
 */
package solrafen.clouds.storage;

import java.io.OutputStream;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.remote.RemoteSession;

/**
 * Base of the connectors to a remote storage.
 *
 * @param <R> what a download returns.
 * @param <E> what a download throws.
 */
public abstract class AbstractConnector<R, E extends Exception> implements RemoteSession {

    private static final Logger sLog = LoggerFactory.getLogger(AbstractConnector.class);

    /**
     * Null until first asked for, and null again after a disconnect; guarded by the instance lock.
     */
    private JobExecutor         mBrowseExecutor;

    public abstract R download(URI pURI, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws E;

    protected abstract JobExecutor createBrowseExecutor();

    @Override
    public void connect() throws Exception {
        sLog.info("Connecting " + getClass().getSimpleName() + "..");
    }

    /**
     * Stops the browse executor, if one was made.
     */
    @Override
    public boolean disconnect() {
        synchronized (this) {
            if (mBrowseExecutor != null) {
                mBrowseExecutor.shutdown();
                mBrowseExecutor = null;
            }
        }
        sLog.info("Disconnected " + getClass().getSimpleName() + ".");
        // Always reports success, whether or not there was an executor to stop.
        return true;
    }

    protected synchronized JobExecutor getOrCreateBrowseExecutor() {
        if (mBrowseExecutor == null) {
            mBrowseExecutor = createBrowseExecutor();
        }
        return mBrowseExecutor;
    }
}
