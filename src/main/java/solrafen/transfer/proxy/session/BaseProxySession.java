/*
 * Base of a proxy session. Its constructor opens and connects a remote session, and it then runs
 * uploads and downloads for callers, leaving the remote session, upload strategy, read jobs,
 * access check and error translation to the subclass. An upload picks single put or multipart from
 * its size, registers its UploadStrategy in the TxManager so cancelTransfer can reach it, tells
 * the listener through start, runs the strategy on the caller's thread and unregisters it. A
 * download spreads its range over read jobs on the shared executor and writes their buffers to the
 * receiver's output in block order. Both translate failures with the subclass's ErrorTranslator
 * and call transferFinished from a finally block.
 */
package solrafen.transfer.proxy.session;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.job.ReadJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxListener;
import solrafen.transfer.proxy.tx.TxManager;
import solrafen.transfer.proxy.tx.UploadStrategy;

/**
 * A proxy session: moves the data of its transfers between the caller and a remote session,
 * which the subclass creates.
 */
public abstract class BaseProxySession implements AutoCloseable {

    private static final Logger sLog       = LoggerFactory.getLogger(BaseProxySession.class);
    /** The most download blocks being read while the first of them is not yet written out. */
    private static final int    READ_AHEAD = 4;

    private final TrapServices  mTrapServices;
    private final RemoteSession mRemoteSession;
    /**
     * Holds only uploads, by transfer id, so cancelTransfer called from another thread can find a
     * running upload; downloads never enter it.
     */
    private final TxManager     mTxManager = new TxManager();

    /**
     * Creates the remote session and connects it.
     */
    protected BaseProxySession(TrapServices pTrapServices, SessionKey pKey, SessionConfig pConfig, String pProperties) throws InvalidRequestException {
        mTrapServices = pTrapServices;
        try {
            mRemoteSession = createRemoteSession(pKey);
            mRemoteSession.connect();
        } catch (InvalidRequestException e) {
            // An InvalidRequestException from the subclass passes through with its own error; any
            // other failure, including one from connect, becomes SESSION_INIT_FAILURE naming the
            // session.
            throw e;
        } catch (Exception e) {
            throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, "Error opening session for [" + getSessionName() + "]", e);
        }
    }

    protected abstract String getSessionName();

    protected abstract RemoteSession createRemoteSession(SessionKey pKey) throws InvalidRequestException;

    protected RemoteSession getRemoteSession() {
        return mRemoteSession;
    }

    /**
     * Translates the errors that reach the caller.
     */
    protected abstract ErrorTranslator getErrorTranslator();

    protected abstract UploadStrategy createUploadStrategy(ConfiguredUpload pUpload);

    /**
     * @return the job that reads pLength bytes at pSrcOffset of pUri, as block pSrcBlock.
     */
    protected abstract ReadJob<?> createReadJob(BufferPool pBufferPool, long pSrcBlock, long pSrcOffset, long pLength, URI pUri);

    protected abstract void checkReadAccess(TxManager.ReceiverTx pReceiver);

    /**
     * The base ignores the transfer and hands out the shared executor; a subclass may override
     * this to choose an executor per transfer.
     */
    protected JobExecutor getTransferExecutor(TrapTransfer pTransfer) {
        return mTrapServices.getTransferExecutor();
    }

    /**
     * Tells the listener that the transfer starts, or why it won't.
     */
    protected void notifyTransferStarted(TxListener pListener, TrapTransfer pTransfer, InvalidRequestException pStartErr) {
        pListener.transferStarted(pTransfer, pStartErr);
    }

    protected void transferFinished(TrapTransfer pTransfer) {
        sLog.info("Transfer finished [" + pTransfer + "]");
    }

    /**
     * Throws when the session cannot run the configured upload.
     */
    protected void verifyConfiguredUpload(TrapTransfer pTransfer) {
        // Reads the policy that upload() has just set, so it must run after setUploadPolicy; a
        // single put is never refused here.
        if (pTransfer.getUploadPolicy() == UploadPolicy.MULTIPART && !mRemoteSession.getCapabilities().hasMultipartUploadSupport()) {
            throw new UnsupportedOperationException("Multipart upload not supported by [" + getSessionName() + "]");
        }
    }

    /**
     * Cancels a running upload.
     *
     * @return false when no upload of that id runs.
     */
    public boolean cancelTransfer(String pId) {
        // Only uploads are registered, so a download id gives false. An upload stays registered
        // until upload() returns, so a cancel made during the listener's start call already finds
        // it.
        UploadStrategy upload = mTxManager.get(pId);
        if (upload == null) {
            return false;
        }
        try {
            upload.cancel();
        } catch (Exception e) {
            // A failing cancel is only logged; the caller still gets true because the upload was
            // found.
            sLog.warn("Error cancelling transfer [" + pId + "]: " + e);
        }
        return true;
    }

    /**
     * Uploads the transfer's size in bytes of pData: in a single put up to the single-put maximum,
     * else in parts.
     *
     * @return true when the upload ran to its end, false when it was refused or cancelled.
     */
    public boolean upload(TrapTransfer pTransfer, InputStream pData, TxListener pListener) throws Exception {
        // With a single-put maximum of 1000, a 900-byte transfer is one SINGLE_PUT whose only part
        // is all 900 bytes, while 3500 bytes go MULTIPART in parts of the upload part size. A size
        // equal to the maximum still counts as single.
        TransferConfig cfg = mRemoteSession.getServiceConfig().getTransferConfig();
        boolean single = pTransfer.getSize() <= cfg.getSinglePutMaximumSize();
        pTransfer.setUploadPolicy(single ? UploadPolicy.SINGLE_PUT : UploadPolicy.MULTIPART);
        GatheringUpload gathering = new GatheringUpload(pData, pTransfer.getSize(),
                single ? pTransfer.getSize() : cfg.getUploadPartSize(), mTrapServices.getBufferPool());
        // A refusal from verifyConfiguredUpload is not thrown here; it becomes the start error the
        // listener receives, and start then returns false.
        InvalidRequestException startErr = null;
        try {
            verifyConfiguredUpload(pTransfer);
        } catch (RuntimeException e) {
            startErr = new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR, String.valueOf(e), e);
        }
        // The strategy is registered before the listener is told, so a listener that cancels from
        // transferStarted finds it; isCancelled is checked right after start for that case.
        UploadStrategy strategy = createUploadStrategy(new ConfiguredUpload(pTransfer, gathering));
        mTxManager.add(pTransfer.getId(), strategy);
        try {
            if (!start(pListener, pTransfer, startErr) || strategy.isCancelled()) {
                return false;
            }
            strategy.run();
            return !strategy.isCancelled();
        } catch (Throwable t) {
            // Any throwable, Errors included, goes through the session's translator; toCallerError
            // throws a translated Error itself.
            throw toCallerError(t);
        } finally {
            // Runs on every path, refused and cancelled ones included, so the id is freed and
            // transferFinished is called once.
            mTxManager.remove(pTransfer.getId());
            transferFinished(pTransfer);
        }
    }

    /**
     * Downloads the receiver's byte range in blocks of the download part size, written out in
     * order.
     *
     * @return true when the download ran, false when it was refused.
     */
    public boolean download(TxManager.ReceiverTx pReceiver, TxListener pListener) throws Exception {
        TrapTransfer transfer = pReceiver.getTransfer();
        // Runs outside the try, so a failure here reaches the caller untranslated and without
        // transferFinished.
        checkReadAccess(pReceiver);
        try {
            if (!start(pListener, transfer, null)) {
                return false;
            }
            long block = mRemoteSession.getServiceConfig().getTransferConfig().getDownloadPartSize();
            // The block count is the range length rounded up to whole blocks: 3200 bytes in blocks
            // of 700 gives (3200 + 699) / 700 = 5 reads, of 700, 700, 700, 700 and 400 bytes.
            long length = pReceiver.getLength();
            // At least one block, so that an empty range still runs its job.
            long count = Math.max(1, (length + block - 1) / block);
            // Read jobs in block order. At most READ_AHEAD run at once, and the head is always the
            // next block to write, so the output stays in order even when later blocks finish
            // first.
            Deque<ReadJob<?>> reading = new ArrayDeque<>();
            long next = 0;
            Throwable err = null;
            // Keeps looping while jobs are out, even after an error, so every submitted job is
            // waited for and its buffer released; new jobs are added only while no error has been
            // seen.
            while (!reading.isEmpty() || (err == null && next < count)) {
                while (err == null && next < count && reading.size() < READ_AHEAD) {
                    // Block offsets are relative to the range, and the receiver's offset is added
                    // for the source: from offset 100, block 2 reads 700 bytes at 1500. The last
                    // block takes only the remainder, and a zero-length range gives one job of
                    // length 0.
                    long offset = next * block;
                    ReadJob<?> job = createReadJob(mTrapServices.getBufferPool(), next, pReceiver.getOffset() + offset,
                            Math.min(block, length - offset), transfer.getURI());
                    reading.add(job);
                    getTransferExecutor(transfer).execute(job);
                    next++;
                }
                ReadJob<?> job = reading.poll();
                job.waitDone();
                // Only the first error is kept. The jobs still queued are cancelled, and the loop
                // then drains them without writing.
                if (err == null && job.getError() != null) {
                    err = job.getError();
                    reading.forEach(ReadJob::cancel);
                }
                DataBuffer buf = job.getBuffer();
                // The buffer may be null. When there is one, it is released whether or not it was
                // written.
                if (buf != null) {
                    if (err == null) {
                        buf.getInputStream().transferTo(pReceiver.getOutput());
                    }
                    buf.release();
                }
            }
            // The first read error is thrown only after all jobs are drained, and is then
            // translated below.
            if (err != null) {
                throw err;
            }
            return true;
        } catch (Throwable t) {
            throw toCallerError(t);
        } finally {
            transferFinished(transfer);
        }
    }

    /**
     * Tells the listener through notifyTransferStarted.
     *
     * @return false when the transfer got a start error.
     */
    private boolean start(TxListener pListener, TrapTransfer pTransfer, InvalidRequestException pStartErr) {
        // A one-element array because the lambda cannot assign a local. Refusal is read from the
        // start error the listener actually receives, so a subclass that overrides
        // notifyTransferStarted with its own error also refuses the transfer; if the override
        // never calls the listener, the transfer runs.
        final boolean[] refused = {false};
        notifyTransferStarted((transfer, startErr) -> {
            refused[0] = startErr != null;
            // A null listener is allowed, as download callers may pass; the refusal is recorded
            // either way.
            if (pListener != null) {
                pListener.transferStarted(transfer, startErr);
            }
        }, pTransfer, pStartErr);
        return !refused[0];
    }

    private Exception toCallerError(Throwable pT) {
        // Errors are thrown at once. Exceptions are returned for the caller to throw, and a
        // throwable that is neither is wrapped in a plain Exception.
        Throwable t = getErrorTranslator().translate(pT);
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof Exception ? (Exception) t : new Exception(t);
    }

    /**
     * Disconnects the remote session.
     */
    @Override
    public void close() {
        mRemoteSession.disconnect();
    }
}
