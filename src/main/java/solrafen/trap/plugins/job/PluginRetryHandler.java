/*
 * Decides whether a failed job should run again. A retry is refused once the execution count
 * passes the plugin's maximum; otherwise the session's plugin judges whether the throwable is
 * recoverable. The plugin is fetched from the session on every call rather than cached. Each
 * decision is logged with a summary of the error.
 */
package solrafen.trap.plugins.job;

import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.trap.plugins.CloudConnector;
import solrafen.trap.plugins.ConnectorPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RetryHandler using the ConnectorPlugin to know
 * if the current request and exception is retriable.
 * 
 */
public class PluginRetryHandler implements JobRetryHandler {

    /** log */
    private static final Logger sLog = LoggerFactory
            .getLogger(PluginRetryHandler.class);

    /**
     * Supplies the plugin whose limits and recoverability rules drive every decision; it is
     * non-null by construction.
     */
    private final CloudConnector mSession;

    /**
     * Construct the PluginRetryHandler using the given session.
     * 
     * @param pSession
     *            the CloudConnector linked to the current request. Cannot be
     *            null.
     * @throws IllegalArgumentException
     *             in case pSession is null.
     */
    public PluginRetryHandler(CloudConnector pSession) {
        if (pSession == null) {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        mSession = pSession;
    }

    /**
     * @return the plugin
     */
    ConnectorPlugin getPlugin() {
        return mSession.getPlugin();
    }

    /**
     * Builds a log prefix such as "error: class X, err-code: detail, with cause: Y: ". The cause
     * name stays "-" when there is no cause, and the err-code part appears only for a
     * BrowseException.
     */
    private static String buildErrorMessage(Throwable pThrowable) {
        String causeName = "-";
        if (pThrowable.getCause() != null) {
            causeName = pThrowable.getCause().getClass().getName();
        }
        String msg = "error: " + pThrowable.getClass();

        if (pThrowable instanceof BrowseException) {
            BrowseException be = (BrowseException) pThrowable;

            String detail = "";
            if (be.getBrowseErrCode() != null) {
                detail = be.getBrowseErrCode().getMessage();
                // Falls back to the code's string form when its message is null or empty.
                if (detail == null || detail.length() == 0) {
                    detail = String.valueOf(be.getBrowseErrCode());
                }
            }
            msg += ", err-code: " + detail;
        }

        msg += ", with cause: " + causeName + ": ";
        return msg;
    }

    @Override
    @SuppressWarnings("boxing")
    public boolean retryRequest(Throwable pThrowable, int pExecCount) {

        // With a maximum of 3, a count of 3 may still retry while 4 is refused before the plugin
        // is asked about recoverability.
        if (pExecCount > getPlugin().getJobsMaxRetryCount()) {
            sLog.warn("Won't retry (exec count: " + pExecCount + ") after "
                    + pThrowable);
            return false;
        }

        String msg = buildErrorMessage(pThrowable);
        if (getPlugin().isRecoverable(pThrowable)) {

            // Skips building the message when info logging is off.
            if (sLog.isInfoEnabled()) {
                sLog.info("Will retry (exec count: " + pExecCount + ")"
                        + " after recoverable " + msg);
            }


            return true;
        } else {
            sLog.warn("Won't retry (exec count: " + pExecCount + ") after "
                    + msg);
            return false;
        }
    }
}
