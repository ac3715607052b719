package io.github.bravizo.signboard;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;

/** Vault's economy, when a plugin named Vault is there and an economy is registered; else null. */
public class VaultEconomy extends PluginDependent {

    /**
     * Callers have to handle null, which also happens when Vault is loaded but no plugin has
     * registered an Economy.
     */
    public Economy economy = null;

    public VaultEconomy(SignBoard plugin) {
        super(plugin);
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Economy> provider = getServer().getServicesManager().getRegistration(Economy.class);
            if (provider != null) economy = provider.getProvider();
        }
    }
}
