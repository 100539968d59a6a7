/*
 * Checks that PluginErrors.TRANSLATOR wraps an IOException in a TrapException carrying
 * TRANSFER_ERROR, with the original as its cause, and returns any other throwable unchanged.
 */
package solrafen.trap.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

public class PluginErrorsTest {

    @Test
    public void onlyIOExceptionsBecomeTransferErrors() {
        IOException io = new IOException("disk");
        Throwable translated = PluginErrors.TRANSLATOR.translate(io);
        assertTrue(translated instanceof TrapException);
        assertEquals(TrapError.TRANSFER_ERROR, ((TrapException) translated).getError());
        assertSame(io, translated.getCause());

        IllegalStateException other = new IllegalStateException();
        // assertSame shows that a non-I/O error is neither wrapped nor copied.
        assertSame(other, PluginErrors.TRANSLATOR.translate(other));
    }
}
