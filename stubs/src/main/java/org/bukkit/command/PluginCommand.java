// Stand-in for the Minecraft server's Bukkit API: a command a plug-in declares in its plugin.yml,
// handed to the executor the plug-in sets.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {

    private final JavaPlugin owner;
    private final String usage;
    private CommandExecutor executor;

    public PluginCommand(String name, JavaPlugin owner, String usage) {
        super(name);
        this.owner = owner;
        this.usage = usage;
    }

    public JavaPlugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** False, with the usage told, when nothing handles the command or its executor refuses it. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A null executor counts as a refusal; Bukkit falls back to the owning plug-in.
        if (executor != null && executor.onCommand(sender, this, label, args)) {
            return true;
        }
        if (usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return false;
    }
}
