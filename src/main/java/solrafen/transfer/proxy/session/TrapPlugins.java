/*
 * Resolves a URI scheme to a ConnectorPlugin class and creates an instance of it. A lazily created
 * single instance builds a scheme-to-classes registry once. It first reads *-plugin.properties
 * files, in file-name order, from a "plugins" folder found on the system classpath, then adds
 * plugins discovered by ServiceLoader. createConnectorPlugin reads the plugin name from the URI
 * query, and getConnectorPluginClass then picks a class: a "trap.<scheme>.impl" property wins,
 * then a registered class whose simple name matches, then, when no name is given, the scheme's
 * first entry. newInstance calls the chosen class's no-arg constructor, caching the constructor
 * per class.
 */
package solrafen.transfer.proxy.session;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.util.classloader.ClassLoaderHelper;
import solrafen.frameworks.util.classloader.MultiSourceClassLoader;
import solrafen.trap.plugins.ConnectorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrapPlugins {

    private static final Logger                               sLog              = LoggerFactory.getLogger(TrapPlugins.class);
    private static final Class<?>[]                           EMPTY_ARRAY       = new Class<?>[0];
    private static final String                               PLUGINS_FOLDER = "plugins";
    private static final String                               PLUGIN_FILE_SUFFIX = "-plugin.properties";
    /**
     * Null until the first getTrapPlugins call, and only written under the class lock.
     */
    private static TrapPlugins                                TRAP_PLUGINS      = null;

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    static synchronized TrapPlugins getTrapPlugins() {
        if (TRAP_PLUGINS == null) {
            TRAP_PLUGINS = new TrapPlugins();
        }
        return TRAP_PLUGINS;
    }

    /**
     * Volatile so the unlocked check in getConnectorPluginClass sees the flag set at the end of
     * loadTrapPlugins, along with the map entries written before it.
     */
    private volatile boolean                                  mTrapPluginsLoaded = false;

    /**
     * Read and written without a lock. If two threads miss the same class at once, both look the
     * constructor up and the later put overwrites the entry with one for the same class.
     */
    private final Map<Class<? extends ConnectorPlugin>, Constructor<? extends ConnectorPlugin>> mConstructorCache = new ConcurrentHashMap<>();
    /**
     * Maps each scheme to its candidate classes in registration order; index 0 is the scheme's
     * default. Written only inside synchronized loadTrapPlugins.
     */
    private final Map<String, List<Class<? extends ConnectorPlugin>>> mTrapPlugins = new LinkedHashMap<>();

    private TrapPlugins() {
    }

    /**
     * Returns the first classpath root directory that has a child directory named pFolder, or null
     * when none has. An empty or null name is rejected up front. A root URL with bad URI syntax
     * ends the whole search with an IOException instead of being skipped.
     */
    private File findFolderInClasspath(final String pFolder) throws IOException {
        if(pFolder== null || pFolder.length() == 0) {
            String msg = pFolder == null ? "null": "empty";
            throw new IllegalArgumentException("Need at least one folder name, not: "+msg);
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("Searching folder [" + pFolder + "] on classpath");
        }
        // Resources named "" are the classpath roots, visited in the system class loader's order,
        // so the first matching root wins.
        Enumeration<URL> en = ClassLoader.getSystemResources("");
        File dir = null;
        while (en.hasMoreElements()) {
            final URL url = en.nextElement();
            if (sLog.isTraceEnabled()) {
                sLog.trace("Url on classpath [" + url + "]");
            }
            try {
                dir = new File(url.toURI());
                if (dir.isDirectory()) {
                    File folder = new File(dir, pFolder);
                    if (folder.isDirectory()) {
                        return folder;
                    }
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    /**
     * Turns any failure into a logged null, for example the IllegalArgumentException that new
     * File(URI) throws for a non-file URI. Loading then goes on with the ServiceLoader plugins
     * alone.
     */
    private File findPluginFolder() {
        File result;
        try {
            result = findFolderInClasspath(PLUGINS_FOLDER);
        } catch (Exception e) {
            result = null;
            sLog.error("Cannot find [" + PLUGINS_FOLDER + "], error: " + e);
        }
        return result;
    }

    /**
     * Creates the scheme's list on first use. Duplicates are kept, so a class that is both defined
     * in the folder and listed for ServiceLoader appears twice.
     */
    private void addPlugin(final String pScheme, final Class<? extends ConnectorPlugin> pClzz) {
        List<Class<? extends ConnectorPlugin>> plugs = mTrapPlugins.get(pScheme);
        if (plugs == null) {
            plugs = new ArrayList<>();
            mTrapPlugins.put(pScheme, plugs);
        }
        plugs.add(pClzz);
    }

    private void searchPluginsFolder() {
        final File plugins = findPluginFolder();
        if (sLog.isTraceEnabled()) {
            sLog.trace("Plugins folder [" + (plugins == null ? "" : plugins.getAbsolutePath()) + "]");
        }
        if (plugins == null) {
            return;
        }
        final File[] files = plugins.listFiles();
        // Consistent plugins order.
        Arrays.sort(files);
        for (File f : files) {
            // Only regular files with the suffix count: "s3-plugin.properties" is read, while
            // "s3.properties" and sub-directories are ignored.
            if (f.isFile() && f.getName().endsWith(PLUGIN_FILE_SUFFIX)) {
                if (sLog.isTraceEnabled()) {
                    sLog.trace("Looking for plugin definition in [" + f + "]");
                }
                PluginDefinition def = null;
                // A definition that fails to parse or load is logged and skipped, and the
                // remaining files are still read.
                try {
                    def = new PluginDefinition(f);
                    addPlugin(def.getScheme(), def.getConnectorPluginClass());
                } catch (Exception e) {
                    sLog.error("Error reading plugin definition in [" + f.getAbsolutePath() + "], error: " + e);
                }
            }
        }
    }

    /**
     * Folder definitions are registered before ServiceLoader providers, so for a scheme with both,
     * the folder class sits at index 0. ServiceLoader instantiates each provider only to ask its
     * scheme; only the class is kept. The flag is set last so the volatile write publishes the
     * filled map.
     */
    private synchronized void loadTrapPlugins() {
        if (!mTrapPluginsLoaded) {
            searchPluginsFolder();
            // search class path.
            ServiceLoader<ConnectorPlugin> serviceLoader = ServiceLoader.load(ConnectorPlugin.class);
            for (ConnectorPlugin plugin : serviceLoader) {
                addPlugin(plugin.getScheme(), plugin.getClass());
            }
            mTrapPluginsLoaded = true;
        }
    }

    Class<? extends ConnectorPlugin> getConnectorPluginClass(final String pScheme, final String pPluginName, final Properties pProps) throws IOException {
        // An unlocked fast-path check; loadTrapPlugins re-checks the flag under its lock.
        if (!mTrapPluginsLoaded) {
            loadTrapPlugins();
        }
        Class<? extends ConnectorPlugin> clazz = null;
        // Proposed plugin.
        if (pProps != null) {
            // Check property: 'trap.<scheme>.impl'.
            String s = ConfigProps.getStringProperty(pProps, "trap." + pScheme + ".impl", null);
            if (s != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends ConnectorPlugin> cl = (Class<? extends ConnectorPlugin>) Class.forName(s, true, getClass().getClassLoader());
                    clazz = cl;
                } catch (Exception e) {
                    throw new IOException("Could not load class [" + s + "]", e);
                }
            }
        }
        if (clazz == null) {
            final List<Class<? extends ConnectorPlugin>> plugs = mTrapPlugins.get(pScheme);
            if (plugs != null) {
                // Matches by simple name, so "FooPlugin" selects a class named FooPlugin in any
                // package. With no match, clazz stays null and an IOException follows, even if the
                // scheme has other plugins.
                if (pPluginName != null && pPluginName.isEmpty() == false) {
                    for (final Class<? extends ConnectorPlugin> cl : plugs) {
                        if (cl.getSimpleName().equals(pPluginName)) {
                            clazz = cl;
                            break;
                        }
                    }
                } else {
                    // A null or empty name picks the first class registered for the scheme.
                    clazz = plugs.get(0);
                }
            }
        }
        if (clazz == null) {
            throw new IOException("No plugin for scheme [" + pScheme + "]");
        }
        return clazz;
    }

    /**
     * Requires a declared no-arg constructor, which setAccessible makes usable even when it is
     * private. Any reflective failure, including an exception thrown by the constructor, is
     * wrapped in an IOException.
     */
    ConnectorPlugin newInstance(final Class<? extends ConnectorPlugin> pTheClass) throws IOException {
        try {
            Constructor<? extends ConnectorPlugin> constructor = mConstructorCache.get(pTheClass);
            if (constructor == null) {
                constructor = pTheClass.getDeclaredConstructor(EMPTY_ARRAY);
                constructor.setAccessible(true);
                mConstructorCache.put(pTheClass, constructor);
            }
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the 'plugin' value from the URI query, or null for "true" (in any case): the scheme's
     * first plugin. A missing query, a query without 'plugin', or a value that is absent or "false"
     * (in any case) throws IllegalArgumentException.
     */
    private static String getPluginName(URI pUri) {
        if (pUri != null && pUri.getQuery() != null) {
            if (pUri.getQuery().contains("plugin")) {
                final Properties props = QueryOptions.withURI(pUri);
                String plug = props.getProperty("plugin");
                if (plug != null && plug.equalsIgnoreCase("false") == false && Boolean.parseBoolean(plug) == false) {
                    return plug;
                }
                if (Boolean.parseBoolean(plug)) {
                    return null;
                }
            }
            throw new IllegalArgumentException("Trap-plugin: uri is expected to have a query defining a plugin.");
        }
        throw new IllegalArgumentException("Trap-plugin: uri is expected to have a query.");
    }

    /**
     * A null pConf skips the property override. Name parsing runs before the class lookup, so a
     * URI without a suitable query fails with IllegalArgumentException before any plugin loading.
     */
    static ConnectorPlugin createConnectorPlugin(URI pUri, Properties pConf) throws IOException {
        TrapPlugins plugins = TrapPlugins.getTrapPlugins();
        Class<? extends ConnectorPlugin> clazz = plugins.getConnectorPluginClass(pUri.getScheme(), getPluginName(pUri), pConf);
        return plugins.newInstance(clazz);
    }

    /**
     * One parsed *-plugin.properties file: the required classname and scheme, plus an optional
     * class loader built from dir-classpath or classpath.
     */
    static class PluginDefinition {

        static final String    SCHEME_PROP         = "scheme";
        static final String    CLASS_PROP          = "classname";
        static final String    CLASSPATH_PROP      = "classpath";
        static final String    DIR_CLASSPATH_PROP  = "dir-classpath";

        private final String   mScheme;
        private final String   mClassName;
        private final MultiSourceClassLoader mClassLoader;

        /**
         * Reads the file as UTF-8. A missing classname or scheme throws IllegalArgumentException,
         * which searchPluginsFolder catches and logs.
         */
        PluginDefinition(File pFile) throws IOException {
            Properties p = new Properties();
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(pFile), StandardCharsets.UTF_8)) {
                p.load(reader);
            }
            if (sLog.isTraceEnabled()) {
                sLog.trace("Plugin [" + pFile.getName() + "] : " + p);
            }
            mClassName = ConfigProps.getStringProperty(p, CLASS_PROP, null);
            if (mClassName == null) {
                throw new IllegalArgumentException("No class definition found in [" + pFile.getCanonicalPath() + "]");
            }
            mScheme = ConfigProps.getStringProperty(p, SCHEME_PROP, null);
            if (mScheme == null) {
                throw new IllegalArgumentException("No scheme found in [" + pFile.getCanonicalPath() + "]");
            }
            // Compute the classpath.
            String dirClassPathFolder = ConfigProps.getStringProperty(p, DIR_CLASSPATH_PROP, null);
            // The expanded folder classpath is stored under 'classpath' in a copy of the loaded
            // properties. A null expansion only produces a warning.
            if (dirClassPathFolder != null) {
                // A non-null result replaces any explicit 'classpath' value, so dir-classpath
                // takes precedence over classpath.
                String dirClassPath = ClassLoaderHelper.classPathfromFolder(mClassName, dirClassPathFolder);
                if (dirClassPath == null) {
                    sLog.warn("No classpath from [" + dirClassPathFolder + "]");
                } else {
                    Properties tmp = new Properties();
                    tmp.putAll(p);
                    tmp.setProperty(CLASSPATH_PROP, dirClassPath);
                    p = tmp;
                }
            }
            String classPathDef = ConfigProps.getStringProperty(p, CLASSPATH_PROP, null);
            // Compute classloader.
            mClassLoader = classPathDef != null ? new MultiSourceClassLoader(ClassLoader.getSystemClassLoader(), classPathDef) : null;
        }

        String getClassName() {
            return mClassName;
        }

        String getScheme() {
            return mScheme;
        }

        /**
         * Null when the definition has neither classpath nor a usable dir-classpath.
         */
        ClassLoader getClassLoader() {
            return mClassLoader;
        }

        @SuppressWarnings("unchecked")
        Class<? extends ConnectorPlugin> getConnectorPluginClass() throws IOException {
            Class<?> c = null;
            try {
                // Loaded without initializing, by the definition's own loader or else the one
                // that loaded TrapPlugins. A class that does not implement ConnectorPlugin only
                // produces a warning and is still returned.
                c = Class.forName(mClassName, false, mClassLoader != null ? mClassLoader : TrapPlugins.class.getClassLoader());
            } catch (ClassNotFoundException x) {
                throw new IOException("Plugin [" + mClassName + "] not found");
            }
            if (ConnectorPlugin.class.isAssignableFrom(c) == false) {
                sLog.warn("Class [" + mClassName + "] not a ConnectorPlugin.");

            }
            return (Class<? extends ConnectorPlugin>) c;
        }

    }
}
