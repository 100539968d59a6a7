/*
 * Parses a URI's query string into Properties.
 */
package solrafen.frameworks.remote;

import java.net.URI;
import java.util.Properties;

/**
 * Options given in the query of a session URI.
 */
public class QueryOptions {

    private QueryOptions() {
    }

    /**
     * @return the query's name=value pairs; a name without '=' maps to "".
     */
    public static Properties withURI(URI pURI) {
        Properties result = new Properties();
        // getQuery returns the decoded query, so an encoded '&' or '=' also splits.
        String query = pURI.getQuery();
        if (query == null) {
            return result;
        }
        // Empty pairs are skipped and a later duplicate name wins: "a=1&&b&a=x=y" gives a="x=y"
        // and b="".
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                result.setProperty(pair, "");
            } else {
                result.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return result;
    }
}
