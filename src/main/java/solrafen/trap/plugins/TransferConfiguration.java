package solrafen.trap.plugins;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;
import solrafen.frameworks.transfer.GatheringPolicy;

/**
 * Transfer configuration parameters for a cloud plugin.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public interface TransferConfiguration {

    /**
     *  @return the maximum size uploaded with a single put.
     */
    public long getSinglePutMaximumSize();

    /**
     *
     * @return the policy (file packing)
     */
    public GatheringPolicy getGatheringPolicy();

    /**
     * @return the preferred upload part size
     */
    public long getUploadPartSize();

    /**
     * @return the preferred download part size
     */
    public long getDownloadPartSize();
}
