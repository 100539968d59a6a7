/*
 * Static helpers that read typed values from Properties.
 */
package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Typed access to configuration properties.
 */
public class ConfigProps {

    private ConfigProps() {
    }

    /**
     * @return the trimmed value of pName, or pDefault when it is absent or blank.
     */
    public static String getStringProperty(Properties pProps, String pName, String pDefault) {
        String value = pProps.getProperty(pName);
        // Blank counts as absent: "  " yields pDefault, while " a " yields "a".
        if (value == null || value.trim().isEmpty()) {
            return pDefault;
        }
        return value.trim();
    }
}
