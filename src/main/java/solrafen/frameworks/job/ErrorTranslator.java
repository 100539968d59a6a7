/*
 * Maps a raised error to the one reported to callers.
 */
package solrafen.frameworks.job;

/**
 * Turns an error into the one the caller should see.
 */
public interface ErrorTranslator {

    public Throwable translate(Throwable pT);
}
