package solrafen.trap.plugins;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;
import solrafen.frameworks.transfer.UploadPolicy;

import java.net.URI;
import java.util.Map;

/**
 * Encapsulates all information relative to an upload or download in progress.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public interface Transfer {

    /**
     * Get the transfer ID.
     * @return the transfer ID.
     */
    public String getId();

    /**
     * CloudConnector logs getURI().getPath() around part uploads, so this must not return null
     * there.
     */
    public URI getURI();

    public boolean isResumeAllowed();

    public UploadPolicy getUploadPolicy();

    public Map<String, Object> getMetaData();

}
