/*
 * Command-line entry point. It checks the arguments, opens the shared services and one plugin
 * session for the URI, then uploads a local file or downloads the first bytes of an object into a
 * local file. Both resources close through try-with-resources, the session before the services. A
 * refusal reported through the callback, or any exception, gives exit code 1.
 */
package solrafen.transfer.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import solrafen.transfer.proxy.session.PluginProxySession;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.SessionKey;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxManager;

/**
 * The command line: uploads a local file through a plugin session, or downloads the start of an
 * object into a local file.
 */
public class TrapMain {

    private static final String USAGE   = "usage: upload <local-file> <uri> [name=value ...]\n"
                                        + "       download <uri> <length> <local-file>";
    private static final int    THREADS = 4;

    public static void main(String[] pArgs) {
        int code = run(pArgs);
        // System.exit is called only on failure, so a success ends when main returns.
        if (code != 0) {
            System.exit(code);
        }
    }

    /**
     * @return the exit code: 0 done, 1 error or refused, 2 wrong arguments.
     */
    static int run(String[] pArgs) {
        // Each extra upload argument must hold '=' after at least one character, so a metadata
        // name is never empty.
        boolean upload = pArgs.length >= 3 && pArgs[0].equals("upload")
                && Arrays.stream(pArgs, 3, pArgs.length).allMatch(arg -> arg.indexOf('=') > 0);
        // Digits only, so the length is never negative; a number too large for a long fails in
        // parseLong and exits 1.
        boolean download = pArgs.length == 4 && pArgs[0].equals("download") && pArgs[2].matches("\\d+");
        if (!upload && !download) {
            System.err.println(USAGE);
            return 2;
        }
        try (TrapServices services = new TrapServices(THREADS)) {
            URI uri = new URI(upload ? pArgs[2] : pArgs[1]);
            try (PluginProxySession session = new PluginProxySession(services, new SessionKey(uri), new SessionConfig(), null)) {
                return upload ? upload(session, uri, pArgs) : download(session, uri, pArgs);
            }
        } catch (Exception e) {
            System.err.println("Error: " + e);
            return 1;
        }
    }

    private static int upload(PluginProxySession pSession, URI pURI, String[] pArgs) throws Exception {
        File file = new File(pArgs[1]);
        Map<String, Object> metadata = new LinkedHashMap<>();
        for (int i = 3; i < pArgs.length; i++) {
            int eq = pArgs[i].indexOf('=');
            // Splits at the first '=', so "k=a=b" maps k to "a=b"; a repeated name keeps its last
            // value.
            metadata.put(pArgs[i].substring(0, eq), pArgs[i].substring(eq + 1));
        }
        // File.length is 0 for a missing file; opening that file then throws, and run exits 1.
        TrapTransfer transfer = new TrapTransfer(UUID.randomUUID().toString(), pURI, file.length(), true,
                Map.of("mtime", file.lastModified()), metadata);
        try (InputStream in = new FileInputStream(file)) {
            if (!pSession.upload(transfer, in, TrapMain::printRefused)) {
                return 1;
            }
        }
        System.out.println("Uploaded " + transfer.getSize() + " bytes (" + transfer.getUploadPolicy() + ")");
        return 0;
    }

    private static int download(PluginProxySession pSession, URI pURI, String[] pArgs) throws Exception {
        long length = Long.parseLong(pArgs[2]);
        TrapTransfer transfer = new TrapTransfer(UUID.randomUUID().toString(), pURI, length, false, Map.of(), Map.of());
        // The output file is created or truncated before the download starts, so it exists even
        // when the download is refused.
        try (OutputStream out = new FileOutputStream(pArgs[3])) {
            if (!pSession.download(new TxManager.ReceiverTx(transfer, 0, length, out), TrapMain::printRefused)) {
                return 1;
            }
        }
        System.out.println("Downloaded " + length + " bytes");
        return 0;
    }

    private static void printRefused(TrapTransfer pTransfer, InvalidRequestException pStartErr) {
        // Nothing is printed for a null error.
        if (pStartErr != null) {
            System.err.println("Refused: " + pStartErr.getMessage());
        }
    }
}
