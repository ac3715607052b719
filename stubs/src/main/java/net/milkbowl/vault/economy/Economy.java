// Stand-in for Vault's economy service (not served by any registry): the economy plug-in that
// registers it answers for the balances.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    double getBalance(OfflinePlayer player);
}
