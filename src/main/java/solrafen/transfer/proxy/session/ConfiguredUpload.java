/*
 * Pairs a transfer, whose upload policy upload() has already set, with the GatheringUpload that
 * cuts its stream into parts. It is handed to createUploadStrategy and holds no logic of its own.
 */
package solrafen.transfer.proxy.session;

import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.transfer.proxy.tx.TrapTransfer;

/**
 * An upload whose policy is set, with the gathering of its data.
 */
public class ConfiguredUpload {

    private final TrapTransfer    mTransfer;
    private final GatheringUpload mGatheringUpload;

    public ConfiguredUpload(TrapTransfer pTransfer, GatheringUpload pGatheringUpload) {
        mTransfer = pTransfer;
        mGatheringUpload = pGatheringUpload;
    }

    public TrapTransfer getTransfer() {
        return mTransfer;
    }

    public GatheringUpload getGatheringUpload() {
        return mGatheringUpload;
    }
}
