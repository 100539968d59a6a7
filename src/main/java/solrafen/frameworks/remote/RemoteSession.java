/*
 * Contract for a session to a remote storage: connect, disconnect, and report the storage's
 * configuration and capabilities, such as multipart upload.
 */
package solrafen.frameworks.remote;

/**
 * The remote side of a proxy session.
 */
public interface RemoteSession {

    public void connect() throws Exception;

    public boolean disconnect();

    public StorageConfig getServiceConfig();

    public Capabilities getCapabilities();

    /**
     * What the remote side can do.
     */
    public interface Capabilities {

        public boolean hasMultipartUploadSupport();
    }
}
