/*
 * A transfer job that sends one filled buffer to a destination offset; each try rereads the same
 * bytes.
 */
package solrafen.frameworks.transfer.job;

import java.io.InputStream;

import solrafen.frameworks.io.buffer.DataBuffer;

/**
 * Writes one buffer to the remote storage; the buffer goes back to its pool when the job ends.
 */
public abstract class WriteJob<T> extends BaseWriteJob<T> {

    private final DataBuffer mDataBuffer;
    private final long       mDestOffset;

    protected WriteJob(DataBuffer pDataBuffer, long pSrcBlock, long pDestOffset) {
        super(pSrcBlock);
        mDataBuffer = pDataBuffer;
        mDestOffset = pDestOffset;
    }

    @Override
    public void run() {
        try {
            super.run();
        } finally {
            // In finally, so the pool gets the buffer back whether the tries succeed, fail or are
            // cancelled.
            mDataBuffer.release();
        }
    }

    /**
     * @return a stream over the buffer, from its start on each try.
     */
    protected InputStream openStream() {
        // A new stream from byte 0 on each call, so a retried write resends the whole buffer.
        return mDataBuffer.getInputStream();
    }

    public long getSize() {
        return mDataBuffer.getLength();
    }

    @Override
    protected void toStringImpl(StringBuffer pBuf) {
        super.toStringImpl(pBuf);
        pBuf.append(", dest-offset: " + mDestOffset + ", size: " + getSize());
    }
}
