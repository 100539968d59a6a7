/*
 * Runs proxy transfers through a connector plugin picked by the URI scheme and wrapped in a
 * CloudConnector, which serves as this session's remote side. Each TrapTransfer is copied into a
 * plugin-facing Transfer snapshot, and the plugin is told when a transfer starts and finishes. At
 * start it can veto the transfer by throwing. Reads run as Downloader jobs. Uploads go through
 * PluginUploadStrategy, which asks the plugin where to resume, hands out single-put or per-part
 * write calls, and adds a finisher job that waits for all part jobs before finalizing. Jobs and
 * calls take their retry handler from the connector.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.HasErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.ReadJob;
import solrafen.frameworks.transfer.job.WriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransferConfigurator;
import solrafen.transfer.proxy.tx.TxListener;
import solrafen.transfer.proxy.tx.TxManager;
import solrafen.transfer.proxy.tx.UploadStrategy;
import solrafen.trap.plugins.CloudConnector;
import solrafen.trap.plugins.ConnectorPlugin;
import solrafen.trap.plugins.PluginErrors;
import solrafen.trap.plugins.ResumeUpload;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginProxySession extends BaseProxySession
{
  private static final Logger sLog = LoggerFactory.getLogger(PluginProxySession.class);
  
  /**
   * Holds the URI scheme and is returned as the session name; it stays null until createPlugin
   * runs.
   */
  private String mName;
  
  public PluginProxySession(TrapServices pTrapServices, SessionKey pKey, SessionConfig pConfig, String pProperties) throws InvalidRequestException
  {
    super(pTrapServices, pKey, pConfig, pProperties);
  }

  @Override
  protected String getSessionName()
  {
    return mName;
  }

  /**
   * Records the scheme before trying to build the plugin so the failure message can name it. Any
   * exception from plugin creation, checked or not, becomes an InvalidRequestException with
   * SESSION_INIT_FAILURE. The plugin receives the session URI and the JVM system properties.
   */
  ConnectorPlugin createPlugin(SessionKey pKey) throws InvalidRequestException
  {
    mName = pKey.getURI().getScheme();
    try
    {
      return TrapPlugins.createConnectorPlugin(pKey.getURI(), System.getProperties());
    }
    catch(Exception e)
    {
      throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, "Error creating plugin for [" + mName + "]", e);
    }
  }
  
  @Override
  protected CloudConnector createRemoteSession(SessionKey pKey) throws InvalidRequestException
  {
    // The connector is built around the new plugin first and then configured from the same URI, so
    // the plugin exists before any URI settings are applied.
    CloudConnector result = new CloudConnector(createPlugin(pKey));
    result.configureFromUri(pKey.getURI());
    return result;
  }

  @Override
  protected CloudConnector getRemoteSession()
  {
    // The cast assumes the remote session is the CloudConnector built by createRemoteSession.
    return (CloudConnector)super.getRemoteSession();
  }

  @Override
  protected ErrorTranslator getErrorTranslator()
  {
    return PluginErrors.TRANSLATOR;
  }

  /**
   * The plugin is notified even when the start already failed, and it receives that error as well.
   * An IOException from the plugin is treated as a veto.
   */
  @Override
  protected void notifyTransferStarted(TxListener pListener, TrapTransfer pTransfer, InvalidRequestException pStartErr)
  {
    InvalidRequestException veto = null; 
    try { getRemoteSession().notifyTransferStarted(Transfer.fromTrap(pTransfer), pStartErr); }
    catch(IOException e)
    {
      String orig = "";
      if(pStartErr != null)
        orig = ", original error: [" + pStartErr + "]";
      String msg = "Plugin canceled transfer with [" + e + "]" + orig;
      sLog.warn(msg);
      veto = new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR, msg, e);
    }

    // A veto only takes effect when the start had succeeded: the transfer is then cancelled and
    // the veto becomes the reported error. If pStartErr was already set, the original error is
    // kept and the veto is only logged, so a start failing with error A and a plugin throwing B
    // still reports A.
    if(veto != null && pStartErr == null)
    {
      super.cancelTransfer(pTransfer.getId());
      pStartErr = veto;
    }

    super.notifyTransferStarted(pListener, pTransfer, pStartErr);
  }
  
  @Override
  protected void transferFinished(TrapTransfer pTransfer)
  {
    // Failures in the plugin's finish notification are logged, with the stack trace at debug
    // level, and never propagated, so they cannot change the transfer's outcome.
    try { getRemoteSession().notifyTransferFinished(Transfer.fromTrap(pTransfer)); }
    catch(Throwable t)
    {
      String err = "Error when notifying plugin for finished transfer [" + pTransfer + "], error: " + t;
      sLog.warn(err);
      if(sLog.isDebugEnabled())
        sLog.debug("Stack trace for [" + err + "]", t);
    }
  }
  
  @Override
  protected void verifyConfiguredUpload(TrapTransfer pTransfer)
  {
    // The base checks run first, and then any upload carrying a transfer section is rejected as a
    // parallel upload.
    super.verifyConfiguredUpload(pTransfer);

    if(pTransfer.getTransferSection() != null)
      throw new UnsupportedOperationException("Parallel uploads not supported");
  }
  
  @Override
  protected UploadStrategy createUploadStrategy(ConfiguredUpload pUpload)
  {
    // Each configured upload gets its own strategy, bound to this session's connector, the
    // executor for that transfer and the upload's gathering state.
    return 
        new PluginUploadStrategy(
          pUpload.getTransfer(), 
          getRemoteSession(), 
          getTransferExecutor(pUpload.getTransfer()),
          pUpload.getGatheringUpload()
        );
  }
  

  /**
   * No read-access check is done for plugin sessions.
   */
  @Override
  protected void checkReadAccess(TxManager.ReceiverTx pReceiver)
  {
  }

  @Override
  protected ReadJob<?> createReadJob(BufferPool pBufferPool, long pSrcBlock, long pSrcOffset, long pLength, URI pUri)
  {
    return new Downloader(pBufferPool, pSrcBlock, pSrcOffset, pLength, pUri);
  }

  /**
   * Plugin-facing snapshot of a TrapTransfer. Its fields are final and read when fromTrap is
   * called, and its metadata map is built from the transfer's timestamps plus its metadata.
   */
  static class Transfer implements solrafen.trap.plugins.Transfer
  {
    private final String     mId;
    private final URI        mURI;
    private final boolean    mAllowResume;
    private final UploadPolicy mUploadPolicy;
    private final Map<String, Object> mMetaData;
    
    static Transfer fromTrap(TrapTransfer pTransfer)
    {
      return new Transfer(
          pTransfer.getId(), 
          pTransfer.getURI(), 
          pTransfer.isAllowResume(),
          pTransfer.getUploadPolicy(),
          StorageMetaData.toMetaData(pTransfer.getTimeStamps(), pTransfer.getMetadata())
         );
    }
    
    Transfer(String pId, URI pURI, boolean pAllowResume, UploadPolicy pPol, Map<String, Object> pMetaData) { mId = pId; mURI = pURI; mAllowResume = pAllowResume; mUploadPolicy = pPol; mMetaData = pMetaData;  }
    
    @Override
    public String getId() { return mId; }
    @Override
    public URI getURI() { return mURI; }
    @Override
    public boolean isResumeAllowed() { return mAllowResume; }
    @Override
    public UploadPolicy getUploadPolicy() { return mUploadPolicy; }
    @Override
    public Map<String, Object> getMetaData() { return mMetaData; }
    
    @Override
    public String toString()
    {
      String pol = "";
      if(mUploadPolicy != null)
        pol = ", upload-policy [" + mUploadPolicy + "]";
      // The upload-policy segment is omitted when no policy is set. mURI must be non-null here
      // because getPath is called on it.
      return "Transfer id [" + mId + "], uri-path [" + mURI.getPath() + "], resume [" + mAllowResume + "]" + pol;
    }
  }
  
  /**
   * Read job that streams a byte range of a URI out of the plugin. The source offset is kept here
   * because the ReadJob constructor is not given it.
   */
  class Downloader extends ReadJob<Void>
  {
    private final URI mUri;
    private final long mSrcOffset;

    Downloader(BufferPool pBufferPool, long pSrcBlock, long pSrcOffset, long pLength, URI pUri)
    {
      super(pBufferPool, pSrcBlock, pSrcBlock, pLength);
      
      mUri = pUri;
      mSrcOffset = pSrcOffset;
    }
    
    @Override
    protected void initializeTransfer() throws Exception
    {
      super.initializeTransfer();
      // The retry handler is replaced after base initialization, so retries follow the connector's
      // policy.
      setRetryHandler(PluginProxySession.this.getRemoteSession().getJobRetryHandler());
    }

    @Override
    protected void runImpl() throws Exception
    {
      // A zero-length read returns before openStream is called, so the plugin is never asked for
      // an empty range.
      if(getSrcLength() == 0)
      {
        if(sLog.isDebugEnabled())
          sLog.debug("Source length is zero for [" + mUri.getPath() + "] returning.");
        return;
      }
      // The plugin writes the range starting at mSrcOffset, getSrcLength bytes long, into the
      // job's output stream.
      PluginProxySession.this.getRemoteSession().download(
          mUri, mSrcOffset, getSrcLength(), openStream());
    }
    
    @Override
    protected void toStringImpl(StringBuffer pBuf)
    {
      super.toStringImpl(pBuf);
      pBuf.append(", uri-path: " + mUri.getPath());
    }

    @Override
    public Void getResult()
    {
      return null;
    }
  }
  
  /**
   * Write job that sends its whole data buffer to the plugin as a single upload, with block and
   * offset both 0.
   */
  class Uploader extends WriteJob<Void>
  {
    private final URI mUri;
    private final Map<String, Object> mMetaData;

    Uploader(DataBuffer pDataBuffer, URI pUri, Map<String, Object> pMetaData)
    {
      super(pDataBuffer, 0, 0);
      
      mUri = pUri;
      mMetaData = pMetaData;
    }
    
    @Override
    protected void initializeTransfer() throws Exception
    {
      super.initializeTransfer();
      setRetryHandler(PluginProxySession.this.getRemoteSession().getJobRetryHandler());
    }

    @Override
    protected void runImpl() throws Exception
    {
      PluginProxySession.this.getRemoteSession().upload(
          mUri, openStream(), getSize(), mMetaData);
    }
    
    @Override
    protected void toStringImpl(StringBuffer pBuf)
    {
      super.toStringImpl(pBuf);
      pBuf.append(", uri-path: " + mUri.getPath());
    }

    @Override
    public Void getResult()
    {
      return null;
    }
  }
  
  /**
   * Write call for a non-multipart upload. setInputStream must be called before call(), because
   * the stream is passed on as it is.
   */
  public class SinglePutUpload implements WriteCall<Void>, HasErrorTranslator
  {
    private final Transfer mTransfer;
    private long mSize;
    private final Map<String, Object> mMetaData;
    private InputStream mStream;
    
    public SinglePutUpload(Transfer pTransfer, long pSize, Map<String, Object> pMetaData) 
    { 
      mTransfer = pTransfer; 
      // mSize is mutable because setNewLength may replace the size given at construction, and
      // call() sends whichever value is current.
      mSize = pSize;
      mMetaData = pMetaData;
    }

    @Override
    public JobRetryHandler getRetryHandler() 
    { 
      return PluginProxySession.this.getRemoteSession().getJobRetryHandler();
    }

    @Override
    public void setInputStream(InputStream pStream)
    {
      mStream = pStream;
    }

    @Override
    public Void call() throws IOException
    {
      getRemoteSession().upload(
          mTransfer.getURI(),
          mStream,
          mSize,
          mMetaData
      );
      return null;
    }
    
    @Override
    public void setNewLength(long pLength)
    {
      mSize = pLength;
    }
    
    @Override
    public ErrorTranslator getErrorTranslator()
    {
      return PluginErrors.TRANSLATOR;
    }
    
    @Override
    public String toString()
    {
      return getClass().getSimpleName() + " to [" + mTransfer.getURI().getPath() + "]";
    }
  }
  
  /**
   * Write call for one part of a multipart upload. As with SinglePutUpload, the stream must be set
   * before call() and the size can be changed by setNewLength.
   */
  public class UploadMultipartPart implements WriteCall<Void>, HasErrorTranslator
  {
    private final Transfer mTransfer;
    private final int mDestBlock;
    private long mSize;
    private InputStream mStream;
    
    public UploadMultipartPart(Transfer pTransfer, int pDestBlock, long pSize) 
    { 
      mTransfer = pTransfer; 
      mDestBlock = pDestBlock;
      mSize = pSize;
    }

    @Override
    public JobRetryHandler getRetryHandler() 
    { 
      return PluginProxySession.this.getRemoteSession().getJobRetryHandler();
    }

    @Override
    public void setInputStream(InputStream pStream)
    {
      mStream = pStream;
    }

    @Override
    public Void call() throws IOException
    {
      // Zero-based block indexes are shifted to the plugin's part numbers, so block 4 is sent as
      // part 5.
      getRemoteSession().multipartUploadPart(
          mTransfer,
          mStream,
          mDestBlock + 1, // parts start at 1...
          mSize
      );
      return null;
    }
    
    @Override
    public void setNewLength(long pLength)
    {
      mSize = pLength;
    }
    
    @Override
    public ErrorTranslator getErrorTranslator()
    {
      return PluginErrors.TRANSLATOR;
    }
    
    @Override
    public String toString()
    {
      return getClass().getSimpleName() + " to [" + mTransfer.getURI().getPath() + "]";
    }
  }
  
  /**
   * Upload strategy that routes starting, writing, cancelling and finalizing to the plugin.
   * mPluginTransfer is a snapshot taken once, at construction, and is used for start, cancel and
   * finalize. The per-call write objects build fresh snapshots instead.
   */
  class PluginUploadStrategy extends UploadStrategy
  {
    protected final Transfer mPluginTransfer;
    
    PluginUploadStrategy(TrapTransfer pTransfer, CloudConnector pConnector, JobExecutor pExecutor, GatheringUpload pGathering)
    {
      super(pTransfer, pConnector, pExecutor, pGathering);
      
      mPluginTransfer = Transfer.fromTrap(pTransfer);
    }
    
    @Override
    protected CloudConnector getRemoteSession()
    {
      return (CloudConnector)super.getRemoteSession();
    }

    @Override
    protected AsJob<?> createUploadStarter()
    {
      // No separate starter job is supplied, because the plugin's upload start is made in
      // startTransfer.
      return null;
    }

    @Override
    protected void startTransfer() throws Exception
    {
      super.startTransfer();
      
      // A null answer from the plugin is treated as ResumeUpload.NO_RESUME, so the log line and
      // configureResume always get a value.
      ResumeUpload resume = getRemoteSession().startUpload(mPluginTransfer);
      if(resume == null)
        resume = ResumeUpload.NO_RESUME;
      if(sLog.isInfoEnabled())
        sLog.info("Resuming at [" + resume.getLowestContiguousByte() + "] for [" + getTransfer() + "]");
      
      // The plugin's lowest contiguous byte and last part id configure the gathering upload,
      // together with the connector's storage spec.
      TrapTransferConfigurator.configureResume(
          getGatheringUpload(), 
          getRemoteSession().getStorageSpec(), 
          resume.getLowestContiguousByte(), 
          resume.getLastPartId(), 
          getTransfer()
          );    
    }

    @Override
    protected void doRemoteCancel() throws Exception
    {
      // The base cancel runs first, and then the plugin is told the upload was cancelled.
      super.doRemoteCancel();
      getRemoteSession().uploadCancelled(mPluginTransfer);
    }

    @Override
    protected WriteCall<?> createWriteFileCall(long pLength)
    {
      // The metadata is built from the current transfer's timestamps and metadata when each call
      // is created.
      return new SinglePutUpload(Transfer.fromTrap(getTransfer()), pLength, StorageMetaData.toMetaData(getTransfer().getTimeStamps(), getTransfer().getMetadata()));
    }

    @Override
    protected WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength)
    {
      return new UploadMultipartPart(Transfer.fromTrap(getTransfer()), pPartIndex, pPartLength);
    }

    @Override
    protected AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs)
    {
      // The finalizer waits on every part job created for this upload.
      return new MultipartUploadFinish(mPluginTransfer, pJobs, getTransfer().getUploadPolicy());
    }

    /**
     * Nothing is sent here. The plugin learns of a cancellation through uploadCancelled in
     * cancelUpload and doRemoteCancel.
     */
    @Override
    protected void abortMultipartUpload() throws Exception
    {
    }

    @Override
    protected void cancelUpload() throws Exception
    {
      getRemoteSession().uploadCancelled(mPluginTransfer);
    }
  }
  
  /**
   * Job that runs after all part jobs and finalizes a multipart upload through the plugin.
   */
  class MultipartUploadFinish extends BaseTransferJob<Void>
  {
    private final Transfer mTransfer;
    private final WaitForAll mWaitForParts;
    private final UploadPolicy mUploadPolicy;
    
    MultipartUploadFinish(Transfer pTransfer, AsJob<?> [] pJobs, UploadPolicy pUploadPolicy)
    {
      super(-2L); // not tied to a data block
      mTransfer = pTransfer;
      mUploadPolicy = pUploadPolicy;
      mWaitForParts = new WaitForAll(pJobs, true);
    }
    
    @Override
    protected void initializeTransfer() throws Exception
    {
      super.initializeTransfer();
      setRetryHandler(PluginProxySession.this.getRemoteSession().getJobRetryHandler());
    }

    @Override
    protected void runImpl() throws Throwable
    {
      // Blocks until the part jobs finish. Finalizing happens only when the wait completed and the
      // policy is MULTIPART. When the parts completed under any other policy, the finalize is
      // skipped and only the error branch is checked. A part error is rethrown unless this job has
      // been cancelled.
      mWaitForParts.run();
      if(mWaitForParts.hasCompleted() && mUploadPolicy == UploadPolicy.MULTIPART)
        PluginProxySession.this.getRemoteSession().finalizeMultipartUpload(mTransfer);
      else if(!isCancelled() && mWaitForParts.getError() != null)
        throw mWaitForParts.getError();
    }

    @Override
    public Void getResult()
    {
      return null;
    }
    
    @Override
    protected String getDescription()
    {
      return super.getDescription() + " for [" + mTransfer.getURI().getPath() + "]";
    }
  }
}
