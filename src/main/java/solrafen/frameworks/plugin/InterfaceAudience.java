/*
 * Holds annotations stating which users a type is meant for.
 */
package solrafen.frameworks.plugin;

import java.lang.annotation.Documented;

/**
 * Tells who may use a type.
 */
public class InterfaceAudience {

    /**
     * For plugin authors and any other user of the framework.
     */
    @Documented
    public @interface Public {
    }

    private InterfaceAudience() {
    }
}
