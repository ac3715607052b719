// Stand-in for the Minecraft server's Bukkit API: loads plug-in jars, enables them, and hands
// events to their listeners by priority.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
    private final List<Object[]> handlers = new ArrayList<Object[]>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        JavaPlugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Reads the jar's plugin.yml, loads its main class and registers its commands. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        PluginDescriptionFile description;
        try (JarFile jarFile = new JarFile(jar); InputStream yml = jarFile.getInputStream(jarFile.getEntry("plugin.yml"))) {
            description = new PluginDescriptionFile(yml);
        }
        // The jar's own classes come from the jar, fresh for each load, as a server loads them;
        // everything else from the server's class path.
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    try {
                        return loaded != null ? loaded : findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), jar);
        ConfigurationSection commands = description.getCommands();
        if (commands != null) {
            for (String name : commands.getKeys(false)) {
                PluginCommand command = new PluginCommand(name, plugin, commands.getString(name + ".usage"));
                // Commands are registered while the plug-in loads; Bukkit registers a plug-in's
                // commands only when it enables it.
                server.registerCommand(name, command);
                for (String alias : commands.getStringList(name + ".aliases")) {
                    server.registerCommand(alias, command);
                }
            }
        }
        plugins.put(description.getName(), plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        // An exception from onEnable reaches the caller here; Bukkit catches and logs it.
        plugin.setEnabled(true);
    }

    /**
     * Disables in load order and keeps every listener registered; Bukkit disables in reverse load
     * order and drops each plug-in's listeners, tasks and services.
     */
    public void disablePlugins() {
        for (JavaPlugin plugin : plugins.values()) {
            plugin.setEnabled(false);
        }
    }

    /** The default any plug-in declares for the permission, or null. */
    public String getPermissionDefault(String node) {
        for (JavaPlugin plugin : plugins.values()) {
            String declared = plugin.getDescription().getPermissionDefault(node);
            if (declared != null) {
                return declared;
            }
        }
        return null;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Finds only public methods and accepts a disabled plug-in; Bukkit also takes private
        // handlers and throws IllegalPluginAccessException when the plug-in is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler marker = method.getAnnotation(EventHandler.class);
            if (marker != null && method.getParameterTypes().length == 1) {
                int at = handlers.size();
                while (at > 0 && ((EventHandler) handlers.get(at - 1)[2]).priority().compareTo(marker.priority()) > 0) {
                    at--;
                }
                handlers.add(at, new Object[] {listener, method, marker});
            }
        }
    }

    /** Hands the event to each listener method that takes it, from the lowest priority up. */
    public void callEvent(Event event) {
        for (Object[] handler : new ArrayList<Object[]>(handlers)) {
            Method method = (Method) handler[1];
            EventHandler marker = (EventHandler) handler[2];
            if (!method.getParameterTypes()[0].isInstance(event)
                    || (marker.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled())) {
                continue;
            }
            try {
                method.invoke(handler[0], event);
            } catch (InvocationTargetException e) {
                server.reportError("Could not pass event " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.reportError("Could not pass event " + event.getClass().getSimpleName(), e);
            }
        }
    }
}
