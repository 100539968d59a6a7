package solrafen.transfer.proxy.tx;

/**
 * Told when a transfer starts.
 */
public interface TxListener {

    /**
     * @param pStartErr why the transfer won't run, or null when it runs.
     */
    public void transferStarted(TrapTransfer pTransfer, InvalidRequestException pStartErr);
}
