/*
 * Exercises PluginProxySession against folder-based plugins in a temporary directory. The URI
 * query sets the plugin, part size, single-put maximum and download block size, so 900 bytes go as
 * one put, 3500 and 9500 bytes go as parts, and downloads read blocks of 700. PartPlugin lets a
 * test hook each part write to fail it, count it or block it, and FinishPlugin makes the finished
 * notification fail. Each test opens its own session on TrapServices with 2 threads, which are
 * closed after it.
 */
package solrafen.transfer.proxy.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import folder.FolderPlugin;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxManager;
import solrafen.trap.plugins.Transfer;

/**
 * Transfers through a PluginProxySession on the FolderPlugin stand-in: parts of 1000 bytes above a
 * single-put maximum of 1000, downloads in blocks of 700.
 */
public class PluginProxySessionTest {

    /**
     * Called with the part's block number before the part is stored; throwing fails that part.
     */
    interface PartHook {
        void before(int pPart) throws IOException;
    }

    /** Runs sHook before each part. */
    public static class PartPlugin extends FolderPlugin {
        /**
         * Static and volatile because the session creates the plugin instance and part writes run
         * on executor threads; each test sets it before opening its session.
         */
        static volatile PartHook sHook;

        @Override
        public void multipartUploadPart(Transfer pTransfer, InputStream pStream, int pDestBlock, long pSize) throws IOException {
            sHook.before(pDestBlock);
            super.multipartUploadPart(pTransfer, pStream, pDestBlock, pSize);
        }
    }

    public static class FinishPlugin extends FolderPlugin {
        @Override
        public void transferFinished(Transfer pTransfer) {
            // Fails every finished notification, to show that this does not undo a completed
            // upload.
            throw new IllegalStateException("notification failed");
        }
    }

    @Rule
    public TemporaryFolder           mTmp        = new TemporaryFolder();
    private TrapServices             mServices;
    private File                     mObject;
    private URI                      mURI;
    /**
     * Start errors the listener received, collected from whichever thread calls it.
     */
    private final List<InvalidRequestException> mStartErrs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        mServices = new TrapServices(2);
        mObject = new File(mTmp.newFolder("store"), "object.bin");
        // The object sits in a fresh store folder, and a multipart upload keeps its parts in the
        // sibling folder that partsFolder names.
        mURI = URI.create("folder://" + mObject.getPath() + "?plugin=FolderPlugin&part-size=1000&single-put-max=1000&download-part-size=700");
    }

    @After
    public void tearDown() {
        mServices.close();
    }

    private PluginProxySession open(URI pURI, Class<?> pPlugin) throws InvalidRequestException {
        if (pPlugin != null) {
            // The plugin class is chosen through a system property that is cleared in finally,
            // even when construction fails, so later tests get the default plugin.
            System.setProperty("trap.folder.impl", pPlugin.getName());
        }
        try {
            return new PluginProxySession(mServices, new SessionKey(pURI), new SessionConfig(), null);
        } finally {
            System.clearProperty("trap.folder.impl");
        }
    }

    private static TrapTransfer transfer(URI pURI, long pSize) {
        // Every transfer has id tx-1, allows resume and carries one time stamp and one metadata
        // entry, which the single-put test expects in the properties file.
        return new TrapTransfer("tx-1", pURI, pSize, true, Map.of("mtime", 1234L), Map.of("owner", "me"));
    }

    private boolean upload(PluginProxySession pSession, TrapTransfer pTransfer, byte[] pData) throws Exception {
        return pSession.upload(pTransfer, new ByteArrayInputStream(pData), (t, err) -> {
            if (err != null) {
                mStartErrs.add(err);
            }
        });
    }

    /**
     * Seeded with the size, so the same size always gives the same bytes.
     */
    private static byte[] data(int pSize) {
        byte[] bytes = new byte[pSize];
        new Random(pSize).nextBytes(bytes);
        return bytes;
    }

    private byte[] download(PluginProxySession pSession, long pOffset, long pLength) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passes no listener, and a refused download fails the test here.
        assertTrue(pSession.download(new TxManager.ReceiverTx(transfer(mURI, pLength), pOffset, pLength, out), null));
        return out.toByteArray();
    }

    private File partsFolder() {
        return new File(mObject.getPath() + ".parts");
    }

    /**
     * Closing disconnects the remote session. An unknown scheme fails during construction as
     * SESSION_INIT_FAILURE, with the scheme in the message.
     */
    @Test
    public void openConnectsAndUnknownSchemeFails() throws Exception {
        PluginProxySession session = open(mURI, null);
        assertTrue(session.getRemoteSession().isConnected());
        session.close();
        assertFalse(session.getRemoteSession().isConnected());

        InvalidRequestException e = assertThrows(InvalidRequestException.class, () -> open(URI.create("nostore:///a?plugin=true"), null));
        assertEquals(TrapError.SESSION_INIT_FAILURE, e.getError());
        assertTrue(e.getMessage().contains("nostore"));
    }

    /**
     * 900 bytes is within the 1000-byte single-put maximum, so no parts folder appears, and the
     * .properties file beside the object holds the time stamp and the metadata.
     */
    @Test
    public void singlePutWritesObjectWithMetadataAndTimeStamps() throws Exception {
        byte[] bytes = data(900);
        PluginProxySession session = open(mURI, null);
        assertTrue(upload(session, transfer(mURI, bytes.length), bytes));
        assertFalse(partsFolder().exists());
        assertArrayEquals(bytes, Files.readAllBytes(mObject.toPath()));
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(mObject.getPath() + ".properties")) {
            meta.load(in);
        }
        assertEquals("1234", meta.getProperty("mtime"));
        assertEquals("me", meta.getProperty("owner"));
    }

    @Test
    public void multipartUploadThenDownloadGivesBackTheBytes() throws Exception {
        // 3500 bytes exceed the maximum and go as parts, and the parts folder is gone once the
        // upload ends. The download that follows reads 3200 bytes from offset 100 as five blocks
        // at 100, 800, 1500, 2200 and 2900, the last one 400 bytes long.
        byte[] bytes = data(3500);
        PluginProxySession session = open(mURI, null);
        assertTrue(upload(session, transfer(mURI, bytes.length), bytes));
        assertArrayEquals(bytes, Files.readAllBytes(mObject.toPath()));
        assertFalse(partsFolder().exists());
        // Blocks of 700 from 100: the range spans several blocks, joined in order.
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 3300), download(session, 100, 3200));
    }

    /**
     * A zero-length range still makes one read job of length 0, because the block count is at
     * least one.
     */
    @Test
    public void emptyDownloadCallsNoPlugin() throws Exception {
        // The object does not exist: a plugin call would fail.
        assertEquals(0, download(open(mURI, null), 0, 0).length);
    }

    @Test
    public void failingPartFailsTheUploadWithoutFinalize() throws Exception {
        // Part 2 always fails, so no retry helps: the upload fails with TRANSFER_ERROR and no
        // object is written.
        PartPlugin.sHook = part -> {
            if (part == 2) {
                throw new IOException("part lost");
            }
        };
        PluginProxySession session = open(mURI, PartPlugin.class);
        TrapException e = assertThrows(TrapException.class, () -> upload(session, transfer(mURI, 3500), data(3500)));
        assertEquals(TrapError.TRANSFER_ERROR, e.getError());
        assertFalse(mObject.exists());
    }

    @Test
    public void recoverablePartFailureIsRetried() throws Exception {
        List<Integer> sent = new CopyOnWriteArrayList<>();
        // Part 2 fails only on its first send, while sent holds it once; the write call's retry
        // handler sends it again, so it is recorded twice.
        PartPlugin.sHook = part -> {
            sent.add(part);
            if (part == 2 && sent.indexOf(2) == sent.lastIndexOf(2)) {
                throw new IOException("busy");
            }
        };
        byte[] bytes = data(3500);
        assertTrue(upload(open(mURI, PartPlugin.class), transfer(mURI, bytes.length), bytes));
        assertEquals(2, sent.stream().filter(p -> p == 2).count());
        assertArrayEquals(bytes, Files.readAllBytes(mObject.toPath()));
    }

    @Test
    public void resumeSendsOnlyTheMissingParts() throws Exception {
        byte[] bytes = data(3500);
        // An earlier run stored parts 1 and 2.
        File parts = partsFolder();
        // Parts 1 and 2 hold the first 2000 bytes, so only parts 3 and 4 of the 3500 bytes should
        // be sent.
        parts.mkdirs();
        Files.write(new File(parts, "1").toPath(), Arrays.copyOfRange(bytes, 0, 1000));
        Files.write(new File(parts, "2").toPath(), Arrays.copyOfRange(bytes, 1000, 2000));
        List<Integer> sent = new CopyOnWriteArrayList<>();
        PartPlugin.sHook = sent::add;
        assertTrue(upload(open(mURI, PartPlugin.class), transfer(mURI, bytes.length), bytes));
        // Parts run on two threads and may arrive in any order, so the list is sorted before it is
        // compared.
        sent.sort(null);
        assertEquals(List.of(3, 4), sent);
        assertArrayEquals(bytes, Files.readAllBytes(mObject.toPath()));
    }

    @Test
    public void cancelBeforeTheStartTellsThePlugin() throws Exception {
        File parts = partsFolder();
        parts.mkdirs();
        PluginProxySession session = open(mURI, null);
        // The listener cancels from inside the start notification, before run marks the start, so
        // the plugin is told of the cancel; the prepared parts folder is expected to be removed
        // and upload to return false.
        boolean ran = session.upload(transfer(mURI, 3500), new ByteArrayInputStream(data(3500)),
                (t, err) -> session.cancelTransfer(t.getId()));
        assertFalse(ran);
        assertFalse(parts.exists());
        assertFalse(mObject.exists());
    }

    @Test
    public void cancelWhileRunningStopsThePartsWithoutFinalize() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Every part write blocks until release, and entered signals that the upload is running,
        // so the cancel takes the path for a started upload.
        PartPlugin.sHook = part -> {
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        };
        PluginProxySession session = open(mURI, PartPlugin.class);
        // 9500 bytes make ten parts, more than the two threads can run at once.
        FutureTask<Boolean> upload = new FutureTask<>(() -> upload(session, transfer(mURI, 9500), data(9500)));
        new Thread(upload).start();
        entered.await();
        // The parts folder is expected to be gone as soon as cancelTransfer returns, while a part
        // is still blocked; release then lets that part end, and upload reports false.
        assertTrue(session.cancelTransfer("tx-1"));
        assertFalse(partsFolder().exists());
        release.countDown();
        assertFalse(upload.get());
        assertFalse(mObject.exists());
    }

    @Test
    public void pluginVetoKeepsTheTransferFromRunning() throws Exception {
        // A URI ending in a slash names the folder, not an object. The plugin refuses the
        // transfer, and the refusal reaches the listener once as TRANSFER_INIT_ERROR.
        URI folderUri = URI.create("folder://" + mObject.getParent() + "/?plugin=FolderPlugin");
        assertFalse(upload(open(folderUri, null), transfer(folderUri, 10), data(10)));
        assertEquals(1, mStartErrs.size());
        assertEquals(TrapError.TRANSFER_INIT_ERROR, mStartErrs.get(0).getError());
        assertTrue(mStartErrs.get(0).getMessage().contains("No object named"));
    }

    @Test
    public void failingFinishedNotificationLeavesTheUploadDone() throws Exception {
        byte[] bytes = data(10);
        // 10 bytes, a single put; the failing finished notification must leave the result true and
        // the data written.
        assertTrue(upload(open(mURI, FinishPlugin.class), transfer(mURI, bytes.length), bytes));
        assertArrayEquals(bytes, Files.readAllBytes(mObject.toPath()));
    }

    @Test
    public void transferSectionIsRefused() throws Exception {
        // A transfer that carries a section is refused at start with TRANSFER_INIT_ERROR, and
        // nothing is written.
        TrapTransfer section = transfer(mURI, 10);
        section.setTransferSection(new TrapTransfer.TransferSection(0, 10));
        assertFalse(upload(open(mURI, null), section, data(10)));
        assertEquals(TrapError.TRANSFER_INIT_ERROR, mStartErrs.get(0).getError());
        assertFalse(mObject.exists());
    }
}
