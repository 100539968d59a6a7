package solrafen.frameworks.browse;

/**
 * A session that lists a remote storage.
 */
public interface BrowseSession {
}
