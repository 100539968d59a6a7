package solrafen.transfer.proxy;

/**
 * What went wrong in the proxy.
 */
public enum TrapError {

    /** The session could not be created or connected. */
    SESSION_INIT_FAILURE,

    /** The transfer was refused before it started. */
    TRANSFER_INIT_ERROR,

    /** The transfer failed while it ran. */
    TRANSFER_ERROR
}
