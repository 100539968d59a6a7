package solrafen.frameworks.io;

/**
 * Description of a remote file.
 */
public interface FileInfo {
}
