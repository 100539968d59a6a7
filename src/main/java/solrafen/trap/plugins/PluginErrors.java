/*
 * Maps plugin failures to trap errors. TRANSLATOR and translateToTrap(Throwable) wrap any
 * IOException in a TrapException with TrapError.TRANSFER_ERROR, using its String.valueOf text as
 * the message and the original as the cause. Any other Throwable is returned unchanged.
 */
package solrafen.trap.plugins;

import solrafen.frameworks.job.ErrorTranslator;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;

import java.io.IOException;

/**
 * Translates plugin errors into trap exceptions.
 */
public class PluginErrors {

    public static final ErrorTranslator TRANSLATOR = new ErrorTranslator() {
         @Override
        public Throwable translate(Throwable pT) {
            return translateToTrap(pT);
        }
    };

    private PluginErrors() {
    }

    public static TrapException translateToTrap(IOException pEx) {
        return new TrapException(TrapError.TRANSFER_ERROR, String.valueOf(pEx), pEx);
    }

    public static Throwable translateToTrap(Throwable pThrowable) {
        if (pThrowable instanceof IOException) {
            return translateToTrap((IOException) pThrowable);
        }
        return pThrowable;
    }

}
