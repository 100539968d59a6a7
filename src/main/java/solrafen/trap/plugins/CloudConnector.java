/*
 * Adapts a ConnectorPlugin to the AbstractConnector and RemoteSession contracts, delegating almost
 * every call to the plugin. configureFromUri lets the plugin consume the URI, then turns its
 * TransferConfiguration into a TransferConfig, filling defaults and rejecting unusable gathering
 * policies. That config is wrapped in the StorageConfig returned by getServiceConfig. connect runs
 * the base step before the plugin, and disconnect runs the plugin first. The download, upload and
 * part-upload methods check the plugin connection, delegate, log timings at debug level, and close
 * the passed stream in a finally block.
 */
package solrafen.trap.plugins;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.trap.plugins.job.PluginRetryHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector using a {@link ConnectorPlugin} to access a filesystem.
 */
public class CloudConnector extends AbstractConnector<Void, IOException> implements CloudConstants, RemoteSession.Capabilities {

    static final        Logger  sLog    = LoggerFactory.getLogger(CloudConnector.class);

    private final       ConnectorPlugin                mPlugin;
    private final       PluginRetryHandler             mJobRetryHandler;
    /**
     * Null until configureFromUri runs with a non-null URI, so getServiceConfig returns null
     * before then. Each later call replaces it.
     */
    private  StorageConfig                             mStorageConfig;

    public CloudConnector(ConnectorPlugin pPlugin) {
        if (pPlugin == null) {
            throw new IllegalArgumentException("Null plugin not allowed.");
        }
        sLog.info("Constructing " + getClass().getSimpleName() + "..");
        mPlugin = pPlugin;
        mJobRetryHandler = new PluginRetryHandler(this);
    }

    public ConnectorPlugin getPlugin() {
        return mPlugin;
    }

    /**
     * Part sizes of zero or less fall back to 64 MiB. The single-put limit is replaced only when
     * negative, so 0 is kept while -1 becomes 67108864. A null or ONE_TO_ONE gathering policy
     * throws IllegalArgumentException.
     */
    TransferConfig toTransferConfig(final TransferConfiguration pPluginConfig) {
        if (pPluginConfig == null) {
            throw new IllegalStateException("[" + mPlugin + "] must provide a TransferConfiguration.");
        }
        TransferConfig result = new TransferConfig(new Properties());
        long dpart = pPluginConfig.getDownloadPartSize();
        result.setDownloadPartSize(dpart <= 0 ? DEFAULT_DOWNLOAD_PART : dpart);
        long put =   pPluginConfig.getSinglePutMaximumSize();
        result.setSinglePutMaximumSize(put < 0 ? DEFAULT_SINGLE_PUT : put);
        long upart = pPluginConfig.getUploadPartSize();
        result.setUploadPartSize(upart <= 0 ? DEFAULT_UPLOAD_PART : upart);
        GatheringPolicy pol = pPluginConfig.getGatheringPolicy();
        if (pol == null) {
            throw new IllegalArgumentException("No GatheringPolicy provided");
        }
        if (pol == GatheringPolicy.ONE_TO_ONE) {
            throw new IllegalArgumentException("GatheringPolicy.ONE_TO_ONE must not be used by plugin.");
        }
        result.setGatheringPolicy(pol);
        return result;
    }

    /**
     * A null URI leaves any earlier configuration in place. The plugin sees the URI before its
     * transfer configuration is read.
     */
    public void configureFromUri(final URI pURI) {
        if (pURI == null) {
            // Nothing.
            return;
        }
        // Let the plugin consume the URI.
        mPlugin.configureFromUri(pURI);
        // Cache the transfer config.
        // Create the remote service config.
        final TransferConfig cfg = toTransferConfig(mPlugin.getTransferConfiguration());
        mStorageConfig = new StorageConfig() {
            @Override
            public TransferConfig getTransferConfig() {
                return cfg;
            }
            @Override
            public HttpClientConfig getHttpConfig() {
                // No HTTP client settings are supplied to the storage config.
                return null;
            }
        };
    }

    @Override
    public void connect() throws Exception {
        // If the base connect throws, the plugin is never connected.
        super.connect();
        // Then connect the plugin.
        mPlugin.connect();
    }

    @Override
    public boolean disconnect() {
        // Disconnect the plugin.
        mPlugin.disconnect();
        // Runs after the plugin disconnect, so a runtime exception from the plugin skips the base
        // disconnect.
        return super.disconnect();
    }

    public FileInfo getFileInfo(URI pURI) throws Exception {
        // Always returns null, whatever the URI.
        return null;
    }


    // ===========================
    // == Browse methods.

    public BrowseSession createBrowseSession() {
        // Creates the browse executor before the plugin builds its session.
        getOrCreateBrowseExecutor();
        return getPlugin().createBrowseSession();
    }

    protected JobExecutor createBrowseExecutor() {
        // The thread limit comes from the plugin's getMaxBrowseThreadCount.
        return new ThreadedJobExecutor(-1, "browse-plugin-exe", mPlugin.getMaxBrowseThreadCount());
    }

    // ===========================
    // Capabilities.

    public RemoteSession.Capabilities getCapabilities() {
        // The connector itself implements Capabilities.
        return this;
    }

    public boolean supportMetadata() {
        // Force upload of metadata if they are provided.
        return true;
    }

    public StorageConfig getServiceConfig() {
        return mStorageConfig;
    }

    public StorageSpec getStorageSpec() {
        StorageSpec result = mPlugin.getStorageSpec();
        // A null spec throws instead of defaulting, so hasMultipartUploadSupport also throws
        // rather than returning false.
        if (result == null) {
            throw new IllegalArgumentException("Missing storage spec.");
        }
        return result;
    }

    protected void checkConnected() throws IOException {
        mPlugin.throwIfNotConnected();
    }

    /**
     * Any Throwable from the plugin's connection check, including runtime errors, counts as
     * disconnected.
     */
    public boolean isConnected() {
        try {
            checkConnected();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean hasMultipartUploadSupport() {
        return getStorageSpec().hasMultipartSupport();
    }

    public void notifyTransferStarted(Transfer pTransfer, InvalidRequestException pStartErr) throws IOException {
        // The InvalidRequestException is passed on as the plugin's generic Exception parameter,
        // and may be null.
        mPlugin.transferStarted(pTransfer, pStartErr);
    }

    public void notifyTransferFinished(Transfer pTransfer) {
        mPlugin.transferFinished(pTransfer);
    }


    public JobRetryHandler getJobRetryHandler() {
        return mJobRetryHandler;
    }

    // ===========================
    // == Cloud methods.

    @Override
    public Void download(URI pURI, Long pSrcOffset, Long pLength, OutputStream pOutputStream) throws IOException {
        // This check runs outside the try block, so when the plugin is not connected the
        // IOException propagates and pOutputStream is not closed here.
        checkConnected();
        if (sLog.isDebugEnabled()) {
            sLog.debug("Starting download of [" +pLength + "] bytes from ["+pSrcOffset+"] at ["+pURI.getPath()+"]");
        }
        final Chrono chrono = new Chrono();
        try {
            mPlugin.download(pURI, pSrcOffset, pLength, pOutputStream);
            if (sLog.isDebugEnabled()) {
                sLog.debug("Retrieved [" + pLength + "] bytes at offset["+pSrcOffset+"] from [" + pURI.getPath() + "] in [" + chrono.elapsedMillis() + "] millis.");
            }
        } finally {
            if (pOutputStream != null) {
                try {
                    // Close errors are swallowed, so they cannot replace an exception thrown by
                    // the plugin download.
                    pOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
        // Void result: always null once the plugin returns.
        return null;
    }

    // UPLOAD.

    public ResumeUpload startUpload(Transfer pTransfer) throws Exception {
        // Transfer started.
        return mPlugin.startUpload(pTransfer);
    }

    public void uploadCancelled(Transfer pTransfer) {
        mPlugin.uploadCancelled(pTransfer);
    }

    public void finalizeMultipartUpload(Transfer pTransfer) throws IOException {
        mPlugin.finalizeMultipartUpload(pTransfer);
    }

    public void upload(URI pUri, InputStream pStream, long pSize, Map<String, Object> pMetaData) throws IOException {
        // A null URI is rejected before the connection check, and before the stream is touched.
        if (pUri == null) {
            throw new IllegalArgumentException("Null destination URI not allowed.");
        }
        checkConnected();
        if (sLog.isDebugEnabled()) {
            sLog.debug("Starting upload of ["+pSize+"] bytes to ["+pUri.getPath()+"]");
        }
        final Chrono chrono = new Chrono();
        try {
            mPlugin.upload(pUri, pStream, pSize, pMetaData);
            if (sLog.isDebugEnabled()) {
                sLog.debug("Uploaded ["+pSize+"] bytes to ["+pUri.getPath()+"] in ["+chrono.elapsedMillis()+"] millis.");
            }
        } finally {
            if (pStream != null) {
                try {
                    pStream.close();
                } catch (Exception e) {}
            }
        }
    }

    public void multipartUploadPart(Transfer pTransfer, InputStream pStream, int pDestBlock, long pSize) throws IOException {
        // A null transfer is rejected before the connection check, because getURI is called on it
        // for logging.
        if (pTransfer == null) {
            throw new IllegalArgumentException("Null transfer not allowed.");
        }
        checkConnected();
        if (sLog.isDebugEnabled()) {
            sLog.debug("Starting part upload of ["+pSize+"] bytes to ["+pTransfer.getURI().getPath()+"]");
        }
        final Chrono chrono = new Chrono();
        try {
            mPlugin.multipartUploadPart(pTransfer, pStream, pDestBlock, pSize);
            if (sLog.isDebugEnabled()) {
                sLog.debug("Uploaded ["+pSize+"] bytes to ["+pTransfer.getURI().getPath()+"] in ["+chrono.elapsedMillis()+"] millis.");
            }
        } finally {
            if (pStream != null) {
                try {
                    pStream.close();
                } catch (Exception e) {}
            }
        }
    }
}
