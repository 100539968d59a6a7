/*
 * Checks how TrapPlugins picks a ConnectorPlugin class for a URI: by the scheme with a plugin
 * query parameter, by a definition file, by a service registration, or by the trap.mem.impl
 * property, which wins over the query. Every lookup goes through the lookup helper, which builds
 * the plugin and keeps only its class. The definition tests write small property files into a
 * folder that JUnit creates and removes around each test. One test compiles a plugin class at run
 * time into a jar, so loading it can only have used the definition's own class path.
 */
package solrafen.transfer.proxy.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import folder.FolderPlugin;
import solrafen.trap.plugins.ConnectorPlugin;

public class TrapPluginsTest {

    /** Registered for "mem" by plugins/mem-plugin.properties, a definition without classpath. */
    public static class DefinedPlugin extends FolderPlugin {
    }

    /** Registered for "mem" by META-INF/services, after the folder definitions. */
    public static class ServicePlugin extends FolderPlugin {
        /**
         * Overrides FolderPlugin's folder scheme so the service registration lists this class
         * under mem; DefinedPlugin keeps folder, because its mem registration comes from the
         * definition file.
         */
        @Override
        public String getScheme() {
            return "mem";
        }
    }

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so definition files
     * and the compiled jar never outlive a test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Only the class is compared, because the tests care which implementation was chosen; any
     * exception from createConnectorPlugin reaches assertThrows unchanged.
     */
    private static Class<?> lookup(String pUri, Properties pConf) throws IOException {
        return TrapPlugins.createConnectorPlugin(URI.create(pUri), pConf).getClass();
    }

    @Test
    public void findsPluginBySchemeAndName() throws Exception {
        Properties none = new Properties();
        assertEquals(FolderPlugin.class, lookup("folder:///tmp/a.bin?plugin=FolderPlugin", none));
        // plugin=true takes the mem definition from the plugins folder, which is DefinedPlugin.
        assertEquals(DefinedPlugin.class, lookup("mem:///a?plugin=true", none));
        // With a simple class name, the same scheme gives the service-registered ServicePlugin
        // instead, so both sources are searched.
        assertEquals(ServicePlugin.class, lookup("mem:///a?plugin=ServicePlugin", none));
        Properties conf = new Properties();
        // The property overrides the plugin named in the query: the URI still asks for
        // ServicePlugin, but FolderPlugin comes back.
        conf.setProperty("trap.mem.impl", FolderPlugin.class.getName());
        assertEquals(FolderPlugin.class, lookup("mem:///a?plugin=ServicePlugin", conf));
    }

    @Test
    public void refusesUnknownOrMissingPlugin() {
        Properties none = new Properties();
        // A missing plugin parameter or plugin=false is refused as a bad argument, while an
        // unregistered scheme or an unknown class name below gives IOException.
        assertThrows(IllegalArgumentException.class, () -> lookup("mem:///a", none));
        assertThrows(IllegalArgumentException.class, () -> lookup("mem:///a?plugin=false", none));
        assertThrows(IOException.class, () -> lookup("nope:///a?plugin=true", none));
        assertThrows(IOException.class, () -> lookup("mem:///a?plugin=Unknown", none));
    }

    @Test
    public void definitionLoadsPluginFromItsClassPath() throws Exception {
        File jar = buildPluginJar();
        // The class is not on the test class path, so the loads below can only come from the
        // definition's own path.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("ext.JarPlugin"));
        // The same definition is tried once with classpath naming the jar and once with
        // dir-classpath naming the folder that holds it.
        for (String classPath : new String[] {"classpath=" + jar, "dir-classpath=" + jar.getParent()}) {
            File def = definition("classname=ext.JarPlugin\nscheme=ext\n" + classPath);
            TrapPlugins.PluginDefinition pd = new TrapPlugins.PluginDefinition(def);
            assertEquals("ext", pd.getScheme());
            Class<? extends ConnectorPlugin> clazz = pd.getConnectorPluginClass();
            assertEquals("ext.JarPlugin", clazz.getName());
            // Class equality shows that the loaded class links against the same FolderPlugin the
            // test sees, not a second copy from another loader.
            assertEquals(FolderPlugin.class, clazz.getSuperclass());
        }
    }

    @Test
    public void definitionNeedsClassNameAndScheme() throws Exception {
        File noClass = definition("scheme=x");
        File noScheme = definition("classname=x.Y");
        assertThrows(IllegalArgumentException.class, () -> new TrapPlugins.PluginDefinition(noClass));
        assertThrows(IllegalArgumentException.class, () -> new TrapPlugins.PluginDefinition(noScheme));
    }

    /**
     * Each call makes a new, uniquely named file, so the loop in
     * definitionLoadsPluginFromItsClassPath never overwrites an earlier definition.
     */
    private File definition(String pText) throws IOException {
        File f = mTmp.newFile();
        Files.writeString(f.toPath(), pText);
        return f;
    }

    /**
     * Compiles a plugin class that is not on the test class path into a jar of its own folder.
     */
    private File buildPluginJar() throws Exception {
        File src = new File(mTmp.newFolder("src"), "JarPlugin.java");
        Files.writeString(src.toPath(), "package ext; public class JarPlugin extends folder.FolderPlugin {}");
        File out = mTmp.newFolder("out");
        // getLocation gives the classes folder or jar of each class; joined by the platform
        // separator, they form the compiler's -cp.
        String cp = new File(FolderPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(ConnectorPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // run returns 0 on success, and null streams mean the standard ones; getSystemJavaCompiler
        // is null without a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", out.getPath(), src.getPath()));
        // The jar sits alone in its lib folder, so the dir-classpath case finds only this jar.
        File jar = new File(mTmp.newFolder("lib"), "ext.jar");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            // The entry name must follow the package path for a class loader to find ext.JarPlugin
            // inside the jar.
            jos.putNextEntry(new JarEntry("ext/JarPlugin.class"));
            Files.copy(new File(out, "ext/JarPlugin.class").toPath(), jos);
        }
        return jar;
    }
}
