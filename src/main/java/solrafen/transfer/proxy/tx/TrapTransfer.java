/*
 * Describes one transfer: its id, target URI, size, whether resume is allowed, and its time stamp
 * and metadata maps, all fixed at construction. Two values are set later: the upload policy,
 * chosen by upload() from the size, and an optional section of a parallel upload. The maps are
 * stored as passed, not copied, so later changes by the caller show through here.
 */
package solrafen.transfer.proxy.tx;

import java.net.URI;
import java.util.Map;

import solrafen.frameworks.transfer.UploadPolicy;

/**
 * An upload or download handled by a proxy session.
 */
public class TrapTransfer {

    private final String            mId;
    private final URI               mURI;
    private final long              mSize;
    private final boolean           mAllowResume;
    private final Map<String, Long> mTimeStamps;
    private final Map<String, Object> mMetadata;
    /**
     * Null until upload() sets it; verifyConfiguredUpload, configureResume and UploadStrategy.run
     * all branch on it.
     */
    private volatile UploadPolicy   mUploadPolicy;
    /**
     * Null unless set; a session may refuse a transfer that carries a section.
     */
    private TransferSection         mTransferSection;

    public TrapTransfer(String pId, URI pURI, long pSize, boolean pAllowResume, Map<String, Long> pTimeStamps, Map<String, Object> pMetadata) {
        mId = pId;
        mURI = pURI;
        mSize = pSize;
        mAllowResume = pAllowResume;
        mTimeStamps = pTimeStamps;
        mMetadata = pMetadata;
    }

    public String getId() {
        return mId;
    }

    public URI getURI() {
        return mURI;
    }

    public long getSize() {
        return mSize;
    }

    public boolean isAllowResume() {
        return mAllowResume;
    }

    public Map<String, Long> getTimeStamps() {
        return mTimeStamps;
    }

    public Map<String, Object> getMetadata() {
        return mMetadata;
    }

    /**
     * @return the upload's policy, set when the upload is configured; null for a download.
     */
    public UploadPolicy getUploadPolicy() {
        return mUploadPolicy;
    }

    public void setUploadPolicy(UploadPolicy pUploadPolicy) {
        mUploadPolicy = pUploadPolicy;
    }

    /**
     * @return the section of a parallel upload this transfer is, or null.
     */
    public TransferSection getTransferSection() {
        return mTransferSection;
    }

    public void setTransferSection(TransferSection pTransferSection) {
        mTransferSection = pTransferSection;
    }

    @Override
    public String toString() {
        // Shows only id, URI and size; this is what the transferFinished log line prints.
        return "TrapTransfer id [" + mId + "], uri [" + mURI + "], size [" + mSize + "]";
    }

    /**
     * The byte range of a file that one transfer of a parallel upload sends.
     */
    public static class TransferSection {

        /**
         * Offset and length can be read only through toString.
         */
        private final long mOffset;
        private final long mLength;

        public TransferSection(long pOffset, long pLength) {
            mOffset = pOffset;
            mLength = pLength;
        }

        @Override
        public String toString() {
            return "section [" + mOffset + ", " + mLength + "]";
        }
    }
}
