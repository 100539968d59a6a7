/*
 * Holds annotations stating how stable a type's interface is.
 */
package solrafen.frameworks.plugin;

import java.lang.annotation.Documented;

/**
 * Tells how much a type may still change.
 */
public class InterfaceStability {

    /**
     * May change between minor releases.
     */
    @Documented
    public @interface Evolving {
    }

    private InterfaceStability() {
    }
}
