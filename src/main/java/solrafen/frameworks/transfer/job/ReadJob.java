/*
 * A transfer job that reads one source block into a pooled buffer sized to the block length. The
 * buffer stays with the job after it ends, and this class never releases it.
 */
package solrafen.frameworks.transfer.job;

import java.io.OutputStream;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPool;

/**
 * Reads one block of the remote storage into a buffer of the pool, which the session then writes
 * out and releases.
 */
public abstract class ReadJob<T> extends BaseTransferJob<T> {

    private final BufferPool    mBufferPool;
    private final long          mDestBlock;
    private final long          mSrcLength;
    /**
     * Null until openStream first runs, which may never happen if the job is cancelled or fails
     * first.
     */
    private volatile DataBuffer mBuffer;

    protected ReadJob(BufferPool pBufferPool, long pSrcBlock, long pDestBlock, long pSrcLength) {
        super(pSrcBlock);
        mBufferPool = pBufferPool;
        mDestBlock = pDestBlock;
        mSrcLength = pSrcLength;
    }

    public long getSrcLength() {
        return mSrcLength;
    }

    /**
     * @return a stream filling the job's buffer from its start; each try fills it again.
     */
    protected OutputStream openStream() throws InterruptedException {
        // Taken once and reused by retries, so a retry neither waits on the pool again nor holds a
        // second buffer.
        if (mBuffer == null) {
            mBuffer = mBufferPool.take((int) mSrcLength);
        }
        return mBuffer.getOutputStream();
    }

    /**
     * @return the buffer holding the block, null when nothing was read.
     */
    public DataBuffer getBuffer() {
        return mBuffer;
    }

    @Override
    protected void toStringImpl(StringBuffer pBuf) {
        super.toStringImpl(pBuf);
        pBuf.append(", dest-block: " + mDestBlock + ", length: " + mSrcLength);
    }
}
