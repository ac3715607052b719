// Stand-in for the Minecraft server's Bukkit API: a service one plug-in offers the others.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {

    private final T provider;

    RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
