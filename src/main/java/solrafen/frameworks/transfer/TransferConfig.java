/*
 * Typed view over the given Properties object, not a copy: setters write into it, so every holder
 * of the same Properties sees the change. Getters parse on each call; an absent size reads as 0
 * and an absent policy as ONE_TO_ONE.
 */
package solrafen.frameworks.transfer;

import java.util.Properties;

/**
 * Part sizes and policies of a storage's transfers, kept in the given properties.
 */
public class TransferConfig {

    private static final String DOWNLOAD_PART_SIZE  = "download-part-size";
    private static final String UPLOAD_PART_SIZE    = "upload-part-size";
    private static final String SINGLE_PUT_MAX_SIZE = "single-put-max-size";
    private static final String GATHERING_POLICY    = "gathering-policy";

    private final Properties mProps;

    public TransferConfig(Properties pProps) {
        mProps = pProps;
    }

    public long getDownloadPartSize() {
        // A non-numeric value throws NumberFormatException.
        return Long.parseLong(mProps.getProperty(DOWNLOAD_PART_SIZE, "0"));
    }

    public void setDownloadPartSize(long pSize) {
        mProps.setProperty(DOWNLOAD_PART_SIZE, Long.toString(pSize));
    }

    public long getUploadPartSize() {
        return Long.parseLong(mProps.getProperty(UPLOAD_PART_SIZE, "0"));
    }

    public void setUploadPartSize(long pSize) {
        mProps.setProperty(UPLOAD_PART_SIZE, Long.toString(pSize));
    }

    public long getSinglePutMaximumSize() {
        return Long.parseLong(mProps.getProperty(SINGLE_PUT_MAX_SIZE, "0"));
    }

    public void setSinglePutMaximumSize(long pSize) {
        mProps.setProperty(SINGLE_PUT_MAX_SIZE, Long.toString(pSize));
    }

    public GatheringPolicy getGatheringPolicy() {
        // The stored text must match a constant name exactly, or valueOf throws
        // IllegalArgumentException.
        return GatheringPolicy.valueOf(mProps.getProperty(GATHERING_POLICY, GatheringPolicy.ONE_TO_ONE.name()));
    }

    public void setGatheringPolicy(GatheringPolicy pPolicy) {
        mProps.setProperty(GATHERING_POLICY, pPolicy.name());
    }
}
