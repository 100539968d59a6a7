/*
 * Marks a type that provides its own ErrorTranslator.
 */
package solrafen.frameworks.job;

public interface HasErrorTranslator {

    public ErrorTranslator getErrorTranslator();
}
