/*
 * Maps transfer ids to running UploadStrategy objects in a concurrent map, because uploads are
 * added and removed on their caller's thread while cancelTransfer looks them up from another
 * thread. ReceiverTx, nested here, describes a download instead.
 */
package solrafen.transfer.proxy.tx;

import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running uploads of a session, by transfer id.
 */
public class TxManager {

    private final Map<String, UploadStrategy> mUploads = new ConcurrentHashMap<>();

    /**
     * An id already present is replaced, so the map holds one upload per id.
     */
    public void add(String pId, UploadStrategy pUpload) {
        mUploads.put(pId, pUpload);
    }

    public UploadStrategy get(String pId) {
        return mUploads.get(pId);
    }

    public void remove(String pId) {
        mUploads.remove(pId);
    }

    /**
     * A download: a byte range of the transfer's object, written to an output.
     */
    public static class ReceiverTx {

        /**
         * Offset and length count bytes of the transfer's object; a length of 0 still makes
         * download run one read job.
         */
        private final TrapTransfer mTransfer;
        private final long         mOffset;
        private final long         mLength;
        private final OutputStream mOutput;

        public ReceiverTx(TrapTransfer pTransfer, long pOffset, long pLength, OutputStream pOutput) {
            mTransfer = pTransfer;
            mOffset = pOffset;
            mLength = pLength;
            mOutput = pOutput;
        }

        public TrapTransfer getTransfer() {
            return mTransfer;
        }

        public long getOffset() {
            return mOffset;
        }

        public long getLength() {
            return mLength;
        }

        public OutputStream getOutput() {
            return mOutput;
        }
    }
}
