package solrafen.frameworks.transfer;

/**
 * How an upload is sent.
 */
public enum UploadPolicy {

    /** The whole file in one request. */
    SINGLE_PUT,

    /** The file in numbered parts, joined by the storage at the end. */
    MULTIPART
}
