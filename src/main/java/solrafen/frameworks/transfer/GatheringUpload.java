/*
 * Cuts an upload stream of known size into parts of at most the part size, each read into a pooled
 * buffer that the caller must release. Parts come in order through hasMoreParts and nextPart.
 * resumeAt moves forward in the stream to continue from a given offset and part index. The offset
 * and index advance only after a whole part has been read.
 */
package solrafen.frameworks.transfer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPool;

/**
 * Gathers the data stream of an upload into part buffers taken from a pool.
 */
public class GatheringUpload {

    private final InputStream mData;
    private final long        mSize;
    private final long        mPartSize;
    private final BufferPool  mPool;
    private long              mOffset;
    private int               mPartIndex;

    /**
     * @param pPartSize the upload part size, or the whole size for a single put.
     */
    public GatheringUpload(InputStream pData, long pSize, long pPartSize, BufferPool pPool) {
        mData = pData;
        mSize = pSize;
        mPartSize = pPartSize;
        mPool = pPool;
    }

    /**
     * Goes on from byte pOffset of the stream, with pPartIndex as the next part's index.
     */
    public void resumeAt(long pOffset, int pPartIndex) throws IOException {
        // Skips only forward. skip may return 0 before the end of the stream, so one byte is read
        // to tell a stall from the end.
        long toSkip = pOffset - mOffset;
        while (toSkip > 0) {
            long skipped = mData.skip(toSkip);
            if (skipped <= 0) {
                if (mData.read() < 0) {
                    throw new EOFException("Cannot resume at [" + pOffset + "]: stream ends before.");
                }
                skipped = 1;
            }
            toSkip -= skipped;
        }
        mOffset = pOffset;
        mPartIndex = pPartIndex;
    }

    public boolean hasMoreParts() {
        return mOffset < mSize;
    }

    /**
     * @return the index of the next part, from 0.
     */
    public int getPartIndex() {
        return mPartIndex;
    }

    /**
     * @return the offset of the next part.
     */
    public long getOffset() {
        return mOffset;
    }

    /**
     * Reads the next part into a buffer of the pool; the caller releases it.
     */
    public DataBuffer nextPart() throws IOException, InterruptedException {
        // With size 25 and part size 10, the parts are 10, 10 and 5 bytes; a part size equal to
        // the whole size gives one part.
        int length = (int) Math.min(mPartSize, mSize - mOffset);
        DataBuffer buf = mPool.take(length);
        try {
            OutputStream out = buf.getOutputStream();
            // Copies through a chunk of at most 64 KiB, smaller for short parts.
            byte[] chunk = new byte[Math.min(length, 64 * 1024)];
            int left = length;
            while (left > 0) {
                int n = mData.read(chunk, 0, Math.min(left, chunk.length));
                if (n < 0) {
                    throw new EOFException("Upload data ends at [" + (mOffset + length - left) + "] of [" + mSize + "] bytes.");
                }
                out.write(chunk, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // Hands the buffer back on a read failure, since the caller never receives it.
            buf.release();
            throw e;
        }
        mOffset += length;
        mPartIndex++;
        return buf;
    }
}
