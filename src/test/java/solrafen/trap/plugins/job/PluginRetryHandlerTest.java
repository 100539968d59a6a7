/*
 * Checks that PluginRetryHandler leaves both the retry limit and the recoverability of an error to
 * the wrapped connector's plugin.
 */
package solrafen.trap.plugins.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Test;

import folder.FolderPlugin;
import solrafen.trap.plugins.CloudConnector;

public class PluginRetryHandlerTest {

    @Test
    public void retriesRecoverableErrorsUpToThePluginsMaximum() {
        // The stand-in allows 3 retries and calls an IOException recoverable unless a file is missing.
        PluginRetryHandler handler = new PluginRetryHandler(new CloudConnector(new FolderPlugin()));
        // Count 3 equals the maximum and still retries, while 4 is past it; the
        // FileNotFoundException is refused at count 1, so recoverability is checked apart from the
        // count.
        assertTrue(handler.retryRequest(new IOException("busy"), 3));
        assertFalse(handler.retryRequest(new IOException("busy"), 4));
        assertFalse(handler.retryRequest(new FileNotFoundException("gone"), 1));
    }
}
