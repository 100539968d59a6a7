/*
 * Common parent for jobs that write blocks to the remote storage.
 */
package solrafen.frameworks.transfer.job;

/**
 * The base of the jobs that write to the remote storage.
 */
public abstract class BaseWriteJob<T> extends BaseTransferJob<T> {

    protected BaseWriteJob(long pBlock) {
        super(pBlock);
    }
}
