/*
 * STAND-IN, not part of the product: a small working replacement for a cloud object storage,
 * reached through the plugin interface as a plugin author's code would be. Each object is a local
 * file at the URI's path (folder:///some/dir/object.bin?plugin=FolderPlugin), its metadata a
 * properties file beside it, and the parts of a multipart upload files in a folder beside it.
 */
package folder;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.trap.plugins.ConnectorPlugin;
import solrafen.trap.plugins.ResumeUpload;
import solrafen.trap.plugins.Transfer;
import solrafen.trap.plugins.TransferConfiguration;

/**
 * Keeps every object as a local file at the URI's path, with its metadata in a properties file
 * beside it, and sizes for parts and single puts read from the URI query in configureFromUri. For
 * a multipart upload, startUpload either resumes after the contiguous parts 1..k found in the
 * ".parts" folder or clears that folder and recreates it. Each part is then written as a temporary
 * file and moved to its number. finalizeMultipartUpload joins parts 1, 2, … up to the first
 * missing number, writes the metadata and deletes the folder, while upload writes a single file
 * and its metadata directly.
 */
public class FolderPlugin implements ConnectorPlugin {

    private static final Logger sLog         = LoggerFactory.getLogger(FolderPlugin.class);
    private static final String PARTS_SUFFIX = ".parts";
    private static final String META_SUFFIX  = ".properties";

    private volatile boolean    mConnected;
    private long                mPartSize;
    private long                mSinglePutMax = -1;
    private long                mDownloadPartSize;

    @Override
    public String getScheme() {
        return "folder";
    }

    /**
     * Sizes in bytes from the query: part-size, single-put-max, download-part-size.
     */
    @Override
    public void configureFromUri(URI pURI) {
        Properties query = QueryOptions.withURI(pURI);
        mPartSize = Long.parseLong(ConfigProps.getStringProperty(query, "part-size", "0"));
        mSinglePutMax = Long.parseLong(ConfigProps.getStringProperty(query, "single-put-max", "-1"));
        mDownloadPartSize = Long.parseLong(ConfigProps.getStringProperty(query, "download-part-size", "0"));
    }

    @Override
    public void connect() throws Exception {
        mConnected = true;
    }

    @Override
    public void disconnect() {
        mConnected = false;
    }

    /**
     * A missing file won't appear on a retry; other I/O errors may pass.
     */
    @Override
    public boolean isRecoverable(Throwable pThrowable) {
        return pThrowable instanceof IOException && !(pThrowable instanceof FileNotFoundException)
                && !(pThrowable instanceof NoSuchFileException);
    }

    @Override
    public int getJobsMaxRetryCount() {
        return 3;
    }

    @Override
    public int getMaxBrowseThreadCount() {
        return 2;
    }

    @Override
    public BrowseSession createBrowseSession() {
        return new BrowseSession() {
        };
    }

    @Override
    public void throwIfNotConnected() throws IOException {
        if (!mConnected) {
            throw new IOException("Not connected.");
        }
    }

    @Override
    public StorageSpec getStorageSpec() {
        return () -> true;
    }

    @Override
    public TransferConfiguration getTransferConfiguration() {
        return new TransferConfiguration() {
            @Override
            public long getSinglePutMaximumSize() {
                return mSinglePutMax;
            }
            @Override
            public GatheringPolicy getGatheringPolicy() {
                return GatheringPolicy.MANY_TO_ONE;
            }
            @Override
            public long getUploadPartSize() {
                return mPartSize;
            }
            @Override
            public long getDownloadPartSize() {
                return mDownloadPartSize;
            }
        };
    }

    /**
     * Refuses a transfer whose path names no object.
     */
    @Override
    public void transferStarted(Transfer pTransfer, Exception pStartErr) throws IOException {
        String path = pTransfer.getURI().getPath();
        if (path == null || path.isEmpty() || path.endsWith("/")) {
            throw new IOException("No object named in [" + path + "]");
        }
        sLog.info("Transfer started [" + pTransfer + "]" + (pStartErr == null ? "" : ", start error: " + pStartErr));
    }

    @Override
    public void transferFinished(Transfer pTransfer) {
        sLog.info("Transfer finished [" + pTransfer + "]");
    }

    @Override
    public void download(URI pUri, Long pSrcOffset, Long pLength, OutputStream pBuf) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(pUri.getPath(), "r")) {
            file.seek(pSrcOffset);
            byte[] chunk = new byte[(int) Math.min(64 * 1024, pLength)];
            long left = pLength;
            while (left > 0) {
                int n = file.read(chunk, 0, (int) Math.min(chunk.length, left));
                if (n < 0) {
                    throw new EOFException("[" + pUri.getPath() + "] ends before [" + (pSrcOffset + pLength) + "]");
                }
                pBuf.write(chunk, 0, n);
                left -= n;
            }
        }
    }

    /**
     * A multipart upload that allows resume goes on after its parts 1..k already here; any other
     * starts afresh.
     */
    @Override
    public ResumeUpload startUpload(Transfer pTransfer) throws IOException {
        if (pTransfer.getUploadPolicy() != UploadPolicy.MULTIPART) {
            return ResumeUpload.NO_RESUME;
        }
        File parts = partsFolder(pTransfer);
        long bytes = 0;
        int last = 0;
        File part;
        while (pTransfer.isResumeAllowed() && (part = new File(parts, Integer.toString(last + 1))).isFile()) {
            bytes += part.length();
            last++;
        }
        if (last == 0) {
            deleteFolder(parts);
            Files.createDirectories(parts.toPath());
            return ResumeUpload.NO_RESUME;
        }
        final long lowest = bytes;
        final int lastPartId = last;
        return new ResumeUpload() {
            @Override
            public long getLowestContiguousByte() {
                return lowest;
            }
            @Override
            public int getLastPartId() {
                return lastPartId;
            }
        };
    }

    @Override
    public void uploadCancelled(Transfer pTransfer) {
        sLog.info("Upload cancelled [" + pTransfer + "]");
        deleteFolder(partsFolder(pTransfer));
    }

    /**
     * Joins the parts, in order, into the object.
     */
    @Override
    public void finalizeMultipartUpload(Transfer pTransfer) throws IOException {
        File parts = partsFolder(pTransfer);
        File object = new File(pTransfer.getURI().getPath());
        try (OutputStream out = new FileOutputStream(object)) {
            File part;
            for (int i = 1; (part = new File(parts, Integer.toString(i))).isFile(); i++) {
                Files.copy(part.toPath(), out);
            }
        }
        writeMetaData(object, pTransfer.getMetaData());
        deleteFolder(parts);
    }

    /**
     * Part N is written aside, then moved in place, so that only whole parts count for a resume.
     */
    @Override
    public void multipartUploadPart(Transfer pTransfer, InputStream pStream, int pDestBlock, long pSize) throws IOException {
        File parts = partsFolder(pTransfer);
        File tmp = new File(parts, pDestBlock + ".tmp");
        long written;
        try (OutputStream out = new FileOutputStream(tmp)) {
            written = pStream.transferTo(out);
        }
        if (written != pSize) {
            throw new IOException("Part [" + pDestBlock + "] has [" + written + "] bytes, not [" + pSize + "]");
        }
        Files.move(tmp.toPath(), new File(parts, Integer.toString(pDestBlock)).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void upload(URI pUri, InputStream pStream, long pSize, Map<String, Object> pMetaData) throws IOException {
        File object = new File(pUri.getPath());
        Files.createDirectories(object.getAbsoluteFile().getParentFile().toPath());
        long written;
        try (OutputStream out = new FileOutputStream(object)) {
            written = pStream.transferTo(out);
        }
        if (written != pSize) {
            throw new IOException("[" + pUri.getPath() + "] got [" + written + "] bytes, not [" + pSize + "]");
        }
        writeMetaData(object, pMetaData);
    }

    private static File partsFolder(Transfer pTransfer) {
        return new File(pTransfer.getURI().getPath() + PARTS_SUFFIX);
    }

    private static void writeMetaData(File pObject, Map<String, Object> pMetaData) throws IOException {
        Properties props = new Properties();
        if (pMetaData != null) {
            pMetaData.forEach((name, value) -> props.setProperty(name, String.valueOf(value)));
        }
        try (OutputStream out = new FileOutputStream(pObject.getPath() + META_SUFFIX)) {
            props.store(out, null);
        }
    }

    private static void deleteFolder(File pFolder) {
        File[] files = pFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        pFolder.delete();
    }
}
