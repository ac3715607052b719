// Stand-in for the Vault plug-in with an economy plug-in behind it (neither is served by any
// registry): on enable it registers an Economy that keeps each player's balance; a player never
// given one has 0. The host sets a balance, as an economy's own admin command would.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

import net.milkbowl.vault.economy.Economy;

public class Vault extends JavaPlugin implements Economy {

    private final Map<UUID, Double> balances = new HashMap<UUID, Double>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        Double balance = balances.get(player.getUniqueId());
        return balance == null ? 0 : balance;
    }

    public void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }
}
