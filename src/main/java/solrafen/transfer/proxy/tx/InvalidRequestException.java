/*
 * Carries a TrapError code with its message and cause. Sessions throw it on open as
 * SESSION_INIT_FAILURE and hand it to listeners as TRANSFER_INIT_ERROR.
 */
package solrafen.transfer.proxy.tx;

import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

/**
 * A request the proxy refuses: a session it cannot open, a transfer it won't start.
 */
public class InvalidRequestException extends TrapException {

    private static final long serialVersionUID = 1L;

    public InvalidRequestException(TrapError pError, String pMessage, Throwable pCause) {
        super(pError, pMessage, pCause);
    }
}
