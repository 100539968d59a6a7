/*
 * Static helper that decides whether an upload resumes. It moves the GatheringUpload past bytes
 * already stored only when every condition holds, and otherwise leaves it at its start.
 */
package solrafen.transfer.proxy.tx;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.UploadPolicy;

/**
 * Sets up the gathering of an upload.
 */
public class TrapTransferConfigurator {

    private static final Logger sLog = LoggerFactory.getLogger(TrapTransferConfigurator.class);

    private TrapTransferConfigurator() {
    }

    /**
     * A multipart upload that allows resume goes on from pLowestContiguousByte, its next part
     * following pLastPartId; any other upload starts from its first byte.
     */
    public static void configureResume(GatheringUpload pGathering, StorageSpec pSpec, long pLowestContiguousByte, int pLastPartId, TrapTransfer pTransfer) throws IOException {
        // All four must hold: a positive byte count, resume allowed on the transfer, a MULTIPART
        // policy (so this must run after the policy is set) and multipart support in the storage.
        // Called with 2000 and part 2, the gathering goes on at byte 2000 after part 2.
        if (pLowestContiguousByte > 0 && pTransfer.isAllowResume()
                && pTransfer.getUploadPolicy() == UploadPolicy.MULTIPART && pSpec.hasMultipartSupport()) {
            sLog.info("Resuming [" + pTransfer.getId() + "] at byte [" + pLowestContiguousByte + "] after part [" + pLastPartId + "]");
            pGathering.resumeAt(pLowestContiguousByte, pLastPartId);
        }
    }
}
