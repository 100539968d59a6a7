/*
 * Builds a class path from the jars in one folder, provided at least one of them holds a given
 * class.
 */
package solrafen.frameworks.util.classloader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.JarFile;

/**
 * Builds class paths for plugin class loaders.
 */
public class ClassLoaderHelper {

    private ClassLoaderHelper() {
    }

    /**
     * @return the jar files of pFolder joined with the path separator, or null when none of them
     *         holds pClassName.
     */
    public static String classPathfromFolder(String pClassName, String pFolder) throws IOException {
        // listFiles returns null when the folder is missing or is not a directory.
        File[] jars = new File(pFolder).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return null;
        }
        // Sorted so that the class path order is the same on every run.
        Arrays.sort(jars);
        // "a.b.C" becomes "a/b/C.class", the entry name inside a jar.
        String entry = pClassName.replace('.', '/') + ".class";
        StringBuilder classPath = new StringBuilder();
        boolean found = false;
        for (File jar : jars) {
            try (JarFile jf = new JarFile(jar)) {
                found |= jf.getEntry(entry) != null;
            }
            if (classPath.length() > 0) {
                classPath.append(File.pathSeparator);
            }
            // Every jar joins the path, not only the one that holds the class.
            classPath.append(jar.getAbsolutePath());
        }
        return found ? classPath.toString() : null;
    }
}
