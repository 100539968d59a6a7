/*
 * Drives one upload on the caller's thread. run first runs the optional starter job, then either a
 * single write over the whole gathered buffer, or one part write job per gathered part submitted
 * to the executor followed by a finalizer over all part jobs. Every job goes into a shared list so
 * cancel can reach it from another thread. A flag pair kept under the object's lock decides how a
 * cancel acts: before run marks the start, cancelUpload tells the storage; after it,
 * doRemoteCancel cancels the recorded jobs. Subclasses supply the starter, write calls, finalizer,
 * abort and cancel.
 */
package solrafen.transfer.proxy.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.HasErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.WriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;

/**
 * Runs an upload: its start, then one write for a single put, or a write job per part and a
 * finalizer for a multipart upload. The write calls come from the subclass.
 */
public abstract class UploadStrategy {

    private static final Logger   sLog  = LoggerFactory.getLogger(UploadStrategy.class);

    private final TrapTransfer    mTransfer;
    private final RemoteSession   mRemoteSession;
    private final JobExecutor     mExecutor;
    private final GatheringUpload mGatheringUpload;
    /**
     * Copy-on-write, because run adds jobs while a cancel on another thread iterates them.
     */
    private final List<AsJob<?>>  mJobs = new CopyOnWriteArrayList<>();
    /**
     * Read and written only inside synchronized(this), so it changes together with mCancelled.
     */
    private boolean               mStarted;
    private volatile boolean      mCancelled;

    protected UploadStrategy(TrapTransfer pTransfer, RemoteSession pRemoteSession, JobExecutor pExecutor, GatheringUpload pGatheringUpload) {
        mTransfer = pTransfer;
        mRemoteSession = pRemoteSession;
        mExecutor = pExecutor;
        mGatheringUpload = pGatheringUpload;
    }

    protected TrapTransfer getTransfer() {
        return mTransfer;
    }

    protected RemoteSession getRemoteSession() {
        return mRemoteSession;
    }

    protected GatheringUpload getGatheringUpload() {
        return mGatheringUpload;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Runs the upload to its end, unless it is cancelled.
     */
    public void run() throws Throwable {
        // Checked and set under the lock that cancel also takes: either the cancel came first and
        // run does nothing, or the cancel sees mStarted and takes the doRemoteCancel path.
        synchronized (this) {
            if (mCancelled) {
                return;
            }
            mStarted = true;
        }
        startTransfer();
        // A single put writes the one gathered buffer on this thread, with block and offset 0.
        if (mTransfer.getUploadPolicy() == UploadPolicy.SINGLE_PUT) {
            DataBuffer buf = mGatheringUpload.nextPart();
            CallJob job = new CallJob(createWriteFileCall(buf.getLength()), buf, 0, 0);
            addJob(job);
            job.run();
            // After a cancel the job's error is dropped and run returns normally; the caller then
            // reads isCancelled.
            if (job.getError() != null && !mCancelled) {
                throw job.getError();
            }
            return;
        }
        List<BaseWriteJob<?>> parts = new ArrayList<>();
        // Each part job is submitted without waiting, so several parts may be in flight at once. A
        // cancel stops new parts from being added, while those already submitted are reached
        // through doRemoteCancel.
        while (!mCancelled && mGatheringUpload.hasMoreParts()) {
            int index = mGatheringUpload.getPartIndex();
            long offset = mGatheringUpload.getOffset();
            DataBuffer buf = mGatheringUpload.nextPart();
            CallJob job = new CallJob(createWritePartCall(index, offset, buf.getLength()), buf, index, offset);
            parts.add(job);
            addJob(job);
            mExecutor.execute(job);
        }
        // The finalizer receives every submitted part job and runs on this thread. After a cancel
        // it is still built, but addJob cancels it before it runs.
        AsJob<?> finalizer = createMultipartFinalizer(parts.toArray(new BaseWriteJob<?>[0]));
        addJob(finalizer);
        finalizer.run();
        // A finalizer error triggers abortMultipartUpload before the error is thrown; if the abort
        // itself throws, that exception propagates instead.
        if (finalizer.getError() != null) {
            sLog.warn("Multipart upload [" + mTransfer.getId() + "] failed, aborting.");
            abortMultipartUpload();
            throw finalizer.getError();
        }
    }

    /**
     * A job added after a cancel is cancelled at once.
     */
    private void addJob(AsJob<?> pJob) {
        // The job is added before the flag is read. cancel sets the flag before iterating the
        // list, so a job added during a cancel is cancelled either by that loop or here.
        mJobs.add(pJob);
        if (mCancelled) {
            pJob.cancel();
        }
    }

    /**
     * Before the start the storage is told that the upload is cancelled; while it runs, its jobs
     * are cancelled through doRemoteCancel.
     */
    public void cancel() throws Exception {
        boolean started;
        synchronized (this) {
            // A second cancel does nothing.
            if (mCancelled) {
                return;
            }
            mCancelled = true;
            started = mStarted;
        }
        // The storage call runs outside the lock, so run is not held up waiting on it.
        if (started) {
            doRemoteCancel();
        } else {
            cancelUpload();
        }
    }

    protected void startTransfer() throws Exception {
        // No starter means nothing runs before the data. A starter error is thrown, wrapped in an
        // Exception when it is not one.
        AsJob<?> starter = createUploadStarter();
        if (starter != null) {
            starter.run();
            Throwable err = starter.getError();
            if (err != null) {
                throw err instanceof Exception ? (Exception) err : new Exception(err);
            }
        }
    }

    protected void doRemoteCancel() throws Exception {
        // Cancels every job recorded so far, finished ones included; the snapshot iteration never
        // fails on jobs added meanwhile.
        for (AsJob<?> job : mJobs) {
            job.cancel();
        }
    }

    /**
     * @return a job to run before the data is sent, or null.
     */
    protected abstract AsJob<?> createUploadStarter();

    protected abstract WriteCall<?> createWriteFileCall(long pLength);

    protected abstract WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength);

    protected abstract AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs);

    protected abstract void abortMultipartUpload() throws Exception;

    protected abstract void cancelUpload() throws Exception;

    /**
     * Runs a write call over a buffer: the call gets the buffer's stream and length before each
     * try, retries as its handler says, and translates its error when it can.
     */
    private static class CallJob extends WriteJob<Object> {

        private final WriteCall<?> mCall;
        private volatile Object    mResult;

        /**
         * pBlock is the part index, 0 for a single put, and pOffset is the part's offset in the
         * upload.
         */
        CallJob(WriteCall<?> pCall, DataBuffer pBuffer, long pBlock, long pOffset) {
            super(pBuffer, pBlock, pOffset);
            mCall = pCall;
        }

        @Override
        protected void initializeTransfer() throws Exception {
            // The retry handler comes from the call, so the call decides which failures are tried
            // again.
            super.initializeTransfer();
            setRetryHandler(mCall.getRetryHandler());
        }

        @Override
        protected void runImpl() throws Exception {
            mCall.setInputStream(openStream());
            mCall.setNewLength(getSize());
            mResult = mCall.call();
        }

        @Override
        public Object getResult() {
            return mResult;
        }

        @Override
        public Throwable getError() {
            // Translated through the call's own translator when it has one, so run and any other
            // reader of getError see the storage-specific error.
            Throwable err = super.getError();
            if (err != null && mCall instanceof HasErrorTranslator) {
                return ((HasErrorTranslator) mCall).getErrorTranslator().translate(err);
            }
            return err;
        }

        @Override
        protected String getDescription() {
            return String.valueOf(mCall);
        }
    }
}
