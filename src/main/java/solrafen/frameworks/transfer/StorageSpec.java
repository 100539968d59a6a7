/*
 * Tells whether a storage supports multipart transfers.
 */
package solrafen.frameworks.transfer;

/**
 * What a storage supports.
 */
public interface StorageSpec {

    public boolean hasMultipartSupport();
}
