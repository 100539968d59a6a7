/*
 * A URLClassLoader whose URLs come from a class path string, with loading delegated to the given
 * parent first, as URLClassLoader does.
 */
package solrafen.frameworks.util.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * A class loader over the entries of a class path.
 */
public class MultiSourceClassLoader extends URLClassLoader {

    public MultiSourceClassLoader(ClassLoader pParent, String pClassPath) throws MalformedURLException {
        super(toURLs(pClassPath), pParent);
    }

    private static URL[] toURLs(String pClassPath) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String entry : pClassPath.split(File.pathSeparator)) {
            // Entries are trimmed and blanks skipped, so a leading, trailing or doubled separator
            // adds nothing.
            if (!entry.trim().isEmpty()) {
                urls.add(new File(entry.trim()).toURI().toURL());
            }
        }
        return urls.toArray(new URL[0]);
    }
}
