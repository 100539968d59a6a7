/*
 * An exception that carries a TrapError kind alongside its message and cause.
 */
package solrafen.transfer.proxy;

/**
 * A proxy error with its kind.
 */
public class TrapException extends Exception {

    private static final long serialVersionUID = 1L;

    private final TrapError mError;

    public TrapException(TrapError pError, String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        mError = pError;
    }

    public TrapError getError() {
        return mError;
    }

    @Override
    public String toString() {
        // Gives for example "TrapException [TRANSFER_ERROR]: msg"; the cause is not included.
        return getClass().getSimpleName() + " [" + mError + "]: " + getMessage();
    }
}
