package solrafen.frameworks.httpclient;

/**
 * Configuration of the HTTP client of a remote storage.
 */
public interface HttpClientConfig {
}
