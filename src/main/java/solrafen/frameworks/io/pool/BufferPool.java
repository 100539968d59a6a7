/*
 * Bounds how many buffers are lent at once and keeps returned ones for reuse. take blocks while
 * the limit is reached, and giveBack wakes the waiters.
 */
package solrafen.frameworks.io.pool;

import java.util.ArrayList;
import java.util.List;

import solrafen.frameworks.io.buffer.DataBuffer;

/**
 * Hands out data buffers and takes them back for reuse. At most a set number of buffers are out,
 * or kept, at once, so that a large file never sits whole in memory.
 */
public class BufferPool {

    private final int              mMaxBuffers;
    private final List<DataBuffer> mFree = new ArrayList<>();
    /**
     * Buffers lent and not yet given back.
     */
    private int                    mOut;

    public BufferPool(int pMaxBuffers) {
        mMaxBuffers = pMaxBuffers;
    }

    /**
     * Waits until a buffer may be handed out.
     *
     * @return a buffer of at least pCapacity bytes.
     */
    public synchronized DataBuffer take(int pCapacity) throws InterruptedException {
        while (mOut >= mMaxBuffers) {
            wait();
        }
        mOut++;
        // Reuses the first kept buffer that is large enough, which may be bigger than asked.
        for (int i = 0; i < mFree.size(); i++) {
            if (mFree.get(i).getCapacity() >= pCapacity) {
                return mFree.remove(i);
            }
        }
        // None fits: drop a kept one so that the pool does not grow past its maximum.
        if (mOut + mFree.size() > mMaxBuffers) {
            mFree.remove(0);
        }
        return new DataBuffer(this, pCapacity);
    }

    public synchronized void giveBack(DataBuffer pBuffer) {
        mFree.add(pBuffer);
        mOut--;
        notifyAll();
    }
}
