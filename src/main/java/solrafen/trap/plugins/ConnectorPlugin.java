package solrafen.trap.plugins;

import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;
import solrafen.frameworks.transfer.StorageSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;

/**
 * Let's you implement your own Cloud connector.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public interface ConnectorPlugin {

    /**
     * TrapPlugins registers the class under this value. It is also called on a ServiceLoader
     * instance that has never been configured or connected.
     */
    public String getScheme();

    /**
     * CloudConnector calls this before getTransferConfiguration, so that config may depend on the
     * URI.
     */
    public void configureFromUri(URI pURI);

    /**
     * Called after the connector's own connect. disconnect is called before the connector's own
     * disconnect.
     */
    public void connect() throws Exception;

    public void disconnect();

    /**
     * Indicate if the error is recoverable. If it is recoverable we can retry the job. Otherwise, we'll get an error.
     * @param pThrowable the error
     * @return true if the job can be retried.
     */
    public boolean isRecoverable(Throwable pThrowable);

    public int getJobsMaxRetryCount();

    /**
     * @return the max threads used to resolve browse.
     */
    @Deprecated
    public int getMaxBrowseThreadCount();

    // ====================
    // Browse.

    public BrowseSession createBrowseSession();

    /**
     * Checked before every download and upload. isConnected treats any Throwable from it as not
     * connected.
     */
    public void throwIfNotConnected() throws IOException;

    // ====================
    // Transfers.

    /**
     * @return the {@link StorageSpec} for this plugin.
     *         It dissociates terms used in APIs.
     */
    public StorageSpec getStorageSpec();

    /**
     * @return the {@link TransferConfiguration} to use.
     */
    public TransferConfiguration getTransferConfiguration();

    /**
     * CloudConnector passes an InvalidRequestException as pStartErr.
     */
    public void transferStarted(Transfer pTransfer, Exception pStartErr) throws IOException;

    public void transferFinished(Transfer pTransfer);

    // DOWNLOAD.

    /**
     * Download the block from source to the stream.
     * @param pUri          the source URI.
     * @param pSrcOffset    the offset in the source.
     * @param pLength       the length of the block to download.
     * @param pBuf          the stream to download the block into.
     * @throws IOException  on transfer error.
     */
    public void download(URI pUri, Long pSrcOffset, Long pLength, OutputStream pBuf) throws IOException;

    // UPLOAD MULTIPART.

    public ResumeUpload startUpload(Transfer pTransfer) throws IOException;

    public void uploadCancelled(Transfer pTransfer);

    public void finalizeMultipartUpload(Transfer pTransfer) throws IOException;

    /**
     * The connector closes pStream after this returns or throws.
     */
    public void multipartUploadPart(Transfer pTransfer, InputStream pStream, int pDestBlock, long pSize) throws IOException;

    // UPLOAD file (one part).

    /**
     * Upload a whole file in one part.
     * @param pUri          the destination URI.
     * @param pStream       the content to upload.
     * @param pSize         the size of the content.
     * @param pMetaData     the metadata to attach.
     * @throws IOException  on transfer error.
     */
    public void upload(URI pUri, InputStream pStream, long pSize, Map<String, Object> pMetaData) throws IOException;
}
