// The stand-in server's plug-in class loader: child-first for the plug-in's own classes, parent-first for the API.
package standin.server;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;

public final class StandInClassLoader extends URLClassLoader {
    /** Packages the server provides; everything else is looked up in the plug-in first, so no static state leaks between starts. */
    private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "org.bukkit.", "io.papermc.", "me.clip.",
            "com.vexsoftware.", "net.milkbowl.", "net.md_5.", "org.yaml.", "com.google.gson.", "standin."};

    /** Companion APIs that are not installed, so the plug-in cannot see them, as on a server without them. */
    private final java.util.List<String> absent = new java.util.ArrayList<>();
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private volatile boolean enabled;

    StandInClassLoader(Path location, ClassLoader parent, PluginDescriptionFile description, File dataFolder, Logger logger,
            java.util.Set<String> with) throws java.net.MalformedURLException {
        super(new URL[] {location.toUri().toURL()}, parent);
        if (!with.contains("PlaceholderAPI")) absent.add("me.clip.");
        if (!with.contains("NuVotifier")) absent.add("com.vexsoftware.");
        if (!with.contains("Vault")) absent.add("net.milkbowl.");
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : absent) {
            if (name.startsWith(prefix)) throw new ClassNotFoundException(name);
        }
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                try {
                    found = findClass(name);
                } catch (ClassNotFoundException notInPlugin) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(found);
            return found;
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    /** A resource from the plug-in's own jar or folder only, as JavaPlugin#getResource reads it. */
    public URL pluginResource(String name) { return findResource(name); }

    public PluginDescriptionFile description() { return description; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }
    public boolean isEnabled() { return enabled; }
    void setEnabled(boolean enabled) { this.enabled = enabled; }
}
