package solrafen.trap.plugins;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

/**
 * Describes the progress of an upload, so that it can be resumed.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public interface ResumeUpload {

    /**
     * Shared instance reporting 0 for both values, for an upload with no recorded progress.
     */
    public static ResumeUpload NO_RESUME = new ResumeUpload() {
        @Override
        public long getLowestContiguousByte() {
            return 0;
        }
        @Override
        public int getLastPartId() {
            return 0;
        }
    };

    /**
     * Get the lowest offset without a gap in uploaded blocks.
     *
     * @return the last contiguous byte we have uploaded.
     */
    long getLowestContiguousByte();

    /**
     * Get the id of the last part.
     *
     * @return the last part id assigned.
     */
    int getLastPartId();
}
