/*
 * Gives a remote storage's transfer settings and HTTP client settings.
 */
package solrafen.frameworks.remote;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.transfer.TransferConfig;

/**
 * Configuration of a remote storage service.
 */
public interface StorageConfig {

    public TransferConfig getTransferConfig();

    public HttpClientConfig getHttpConfig();
}
