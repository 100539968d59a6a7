/*
 * A fixed-capacity byte array that belongs to a pool. A writer fills it through getOutputStream,
 * readers then stream the filled bytes, and release returns it to the pool for reuse.
 */
package solrafen.frameworks.io.buffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import solrafen.frameworks.io.pool.BufferPool;

/**
 * The bytes of one block or part, with their filled length.
 */
public class DataBuffer {

    private final BufferPool mPool;
    private final byte[]     mBytes;
    /**
     * Bytes filled so far, from 0 up to capacity; only the output stream raises it.
     */
    private int              mLength;

    public DataBuffer(BufferPool pPool, int pCapacity) {
        mPool = pPool;
        mBytes = new byte[pCapacity];
    }

    public int getCapacity() {
        return mBytes.length;
    }

    public int getLength() {
        return mLength;
    }

    /**
     * @return a stream that fills the buffer again from its start.
     */
    public OutputStream getOutputStream() {
        // Reset here, so every call starts filling again from byte 0.
        mLength = 0;
        return new OutputStream() {
            @Override
            public void write(int pByte) throws IOException {
                write(new byte[] {(byte) pByte}, 0, 1);
            }

            @Override
            public void write(byte[] pBytes, int pOffset, int pLength) throws IOException {
                // Compared against the remaining space so that mLength + pLength cannot overflow;
                // with capacity 10 and 8 filled, a 3-byte write throws and copies nothing.
                if (pLength > mBytes.length - mLength) {
                    throw new IOException("Buffer full: capacity [" + mBytes.length + "] bytes.");
                }
                System.arraycopy(pBytes, pOffset, mBytes, mLength, pLength);
                mLength += pLength;
            }
        };
    }

    /**
     * @return a stream over the bytes the buffer holds, from its start.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mBytes, 0, mLength);
    }

    /**
     * Hands the buffer back to its pool.
     */
    public void release() {
        // The pool may hand this same object out again and refill it, so it must not be used after
        // this call.
        mPool.giveBack(this);
    }
}
