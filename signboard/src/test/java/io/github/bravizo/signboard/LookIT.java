/*
 * Checks what a player's sidebar shows as their gaze moves between signs, entities and empty
 * space: boards with colours and variables filled in, commands run on looking at and away, books
 * handed over, and the hand-off with FeatherBoard. writeConfig puts a config.yml in place before a
 * host starts, so those settings are there when the plugin enables.
 */
package io.github.bravizo.signboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Looking at a sign or an entity shows its board; looking away brings back the player's own. */
class LookIT {

    @TempDir
    Path folder;

    @Test
    void postSignNamingABoardShowsItInColour() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        host.perform("join Alex", "/sb board new shop", "/sb board shop line15 &bHi {PName} & co",
                "sign 3 64 0 post [shop]|||", "look 3 64 0");
        // Read straight from the scoreboard, the lines keep their colour codes, which host.sidebar
        // leaves out in the other tests.
        List<String> sidebar = host.player("Alex").getScoreboard().getSidebarLines();
        // Sixteen entries: the title at 0, then line15 at index 1, line14 at index 2, and so on.
        assertEquals(16, sidebar.size());
        assertEquals("\u00a7a===== [shop] =====", sidebar.get(0));
        // an '&' before no colour code is plain text
        assertEquals("\u00a7bHi Alex & co ", sidebar.get(1));
        // blank lines stay apart: each gets its own number of reset codes
        assertEquals("\u00a7eThis is your new board!!!!", sidebar.get(2));
        assertEquals("\u00a7r\u00a7r\u00a7r", sidebar.get(3));
        host.stop();
    }

    @Test
    void wallSignIsSeenThroughToItsAttachedBoard() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        // The attach on a wall sign is recorded under the sign's own coordinates, as for a post
        // sign.
        host.perform("join Alex", "/sb board new shop", "block 4 64 0 STONE", "sign 3 64 0 wall Hello|||",
                "look 3 64 0", "/sb sign attach shop");
        assertEquals("[shop]", host.data("attachments.yml").getString("attachments.world.3_64_0"));
        assertEquals("===== [shop] =====", host.sidebar("Alex").get(0));
        host.stop();
    }

    @Test
    void signBeyondViewDistanceShowsNothing() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        // From where Alex starts, the sign at x=7 is out of reach and nothing shows; moved to 3.5
        // 64 0.5 he is about four blocks from it and the board appears.
        host.perform("join Alex", "/sb board new shop", "sign 7 64 0 post [shop]|||", "look 7 64 0");
        assertEquals(Collections.emptyList(), host.sidebar("Alex"));
        host.perform("at 3.5 64 0.5", "look 7 64 0");
        assertEquals("===== [shop] =====", host.sidebar("Alex").get(0));
        host.stop();
    }

    @Test
    void lookingAwayRestoresThePlayersScoreboard() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        host.perform("join Alex");
        Scoreboard own = host.server.getScoreboardManager().getNewScoreboard();
        own.registerNewObjective("own", "dummy").setDisplaySlot(DisplaySlot.SIDEBAR);
        host.player("Alex").setScoreboard(own);
        host.perform("/sb board new shop", "sign 3 64 0 post [shop]|||", "look 3 64 0");
        assertEquals("===== [shop] =====", host.sidebar("Alex").get(0));
        host.perform("look 0 64 8");
        // assertSame checks that the very Scoreboard object Alex had is put back, not an equal
        // one.
        assertSame(own, host.player("Alex").getScoreboard());
        host.stop();
    }

    @Test
    void entityShowsItsBoardAndHidesItsNameTagWhileSeen() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        LivingEntity zombie = host.spawn("spawn ZOMBIE 0.5 64 4.5");
        zombie.setCustomName("Gus");
        // first a sign's board, then the entity's in its place
        host.perform("join Alex", "/sb board new shop", "/sb board new menu", "sign 3 64 0 post [shop]|||",
                "look 3 64 0", "look " + zombie.getEntityId(), "/sb entity attach menu", "/sb entity nametag hide");
        // The entities.yml record starts with the board name and then the world name.
        assertTrue(host.data("entities.yml").getString("entities." + zombie.getUniqueId()).startsWith("[menu] world 0 0 "));
        assertEquals("===== [menu] =====", host.sidebar("Alex").get(0));
        // While Alex looks at it, the zombie's custom name is blanked; looking away clears the
        // sidebar and restores Gus.
        assertEquals("", zombie.getCustomName());
        host.perform("look 0 64 -8");
        assertEquals(Collections.emptyList(), host.sidebar("Alex"));
        assertEquals("Gus", zombie.getCustomName());
        host.stop();
    }

    @Test
    void beforeAndAfterCommandsRunAsThePlayer() throws Exception {
        // The quoted cmd_before carries a '#' comment inside it, and both global commands are in
        // place when the plugin enables.
        writeConfig(new File(folder.toFile(), "plugins/SignBoard"),
                "cmd_before: 'probe global {PName} # a comment'", "cmd_after: probe bye");
        TestHost host = new TestHost(folder.toFile());
        final List<String> probed = new ArrayList<String>();
        PluginCommand probe = new PluginCommand("probe", null, null);
        probe.setExecutor(new CommandExecutor() {
            @Override
            public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                // Each call records its arguments and adds " as op" if the sender holds op at that
                // moment, so a run with op raised would show.
                probed.add(String.join(" ", args) + (((Player) sender).isOp() ? " as op" : ""));
                return true;
            }
        });
        host.server.registerCommand("probe", probe);
        host.perform("join Alex", "perm signboard.signcmds true", "/sb board new shop", "sign 3 64 0 post x|||",
                "look 3 64 0", "/sb sign attach shop", "/sb sign before /probe own|probe two",
                "/sb sign after probe own after", "look 0 64 8");
        // Only the runs from the next look and look-away are kept.
        probed.clear();
        host.perform("look 3 64 0", "look 0 64 8");
        // The order shows how the two sources nest: the sign's before value, split at '|' with its
        // leading slash dropped, runs first as own then two; then config cmd_before with {PName}
        // filled in and the '# a comment' part gone; on looking away, config cmd_after bye runs
        // before the sign's own after.
        assertEquals(Arrays.asList("own", "two", "global Alex", "bye", "own after"), probed);
        // No entry has " as op", and Alex is still not op afterwards.
        assertFalse(host.player("Alex").isOp());
        host.stop();
    }

    @Test
    void giveBookHandsTheBoardAsABookOnce() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        // Looking away and back again must not hand over a second book.
        host.perform("join Alex", "/sb board new shop", "sign 3 64 0 post x|||", "look 3 64 0",
                "/sb sign attach shop", "/sb sign give_book", "look 0 64 8", "look 3 64 0");
        List<BookMeta> books = new ArrayList<BookMeta>();
        for (ItemStack item : host.player("Alex").getInventory()) {
            if (item != null && item.getType() == Material.WRITTEN_BOOK) {
                books.add((BookMeta) item.getItemMeta());
            }
        }
        assertEquals(1, books.size());
        // The book's title is the board name, its author the player who looked, and its first page
        // holds the board's text.
        assertEquals("[shop]", books.get(0).getTitle());
        assertEquals("Alex", books.get(0).getAuthor());
        assertTrue(books.get(0).getPages().get(0).contains("This is your new"));
        host.stop();
    }

    @Test
    void variablesComeFromThePlayerAndTheServer() throws Exception {
        TestHost host = new TestHost(folder.toFile());
        LivingEntity pig = host.spawn("spawn PIG 0.5 64 20");
        // Alex kills the pig before the board is read, so {PMobKills} is 1 while {PKills} and
        // {PDeaths} stay 0.
        host.perform("join Alex", "kill " + pig.getEntityId(), "/sb board new vars",
                "/sb board vars line15 {PName}/{PDisplayName}", "/sb board vars line14 {PHealth} {PCoords}",
                "/sb board vars line13 {PMobKills} {PKills} {PDeaths}", "/sb board vars line12 {PlayersNow}/{PlayersMax}",
                "/sb board vars line11 {PTimeAlive}", "/sb board vars line10 {ServerDate} {ServerTime}",
                "/sb board vars line9 {PMoney}", "/sb board vars line8 {Nope} {PName}", "sign 3 64 0 post [vars]|||", "look 3 64 0");
        List<String> sidebar = host.sidebar("Alex");
        assertEquals("Alex/Alex ", sidebar.get(1));
        // {PHealth} shows two decimals and {PCoords} whole x:y:z numbers, here 0:64:0.
        assertEquals("20.00 0:64:0 ", sidebar.get(2));
        assertEquals("1 0 0 ", sidebar.get(3));
        // One player online out of a maximum of 20.
        assertEquals("1/20 ", sidebar.get(4));
        // Time alive is seconds since joining, so with the host running straight through it reads
        // between 1 and 9 seconds.
        assertTrue(sidebar.get(5).matches("0d 0h00m0[1-9]s "), sidebar.get(5));
        assertTrue(sidebar.get(6).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d "), sidebar.get(6));
        // Without Vault the money code becomes a notice instead of a number.
        assertEquals("Requires Vault plugin. ", sidebar.get(7));
        // an unknown code is left for the placeholder plug-ins; the codes after it are replaced
        assertEquals("{Nope} Alex ", sidebar.get(8));
        host.stop();
    }

    @Test
    void moneyAndPlaceholdersComeFromTheOtherPlugins() throws Exception {
        // The extra names make the host present those plugins, so Vault supplies money and the two
        // placeholder plugins fill %...% and {player} codes.
        TestHost host = new TestHost(folder.toFile(), "Vault", "PlaceholderAPI", "MVdWPlaceholderAPI");
        host.perform("join Alex", "money Alex 4.5", "/sb board new vars", "/sb board vars line15 {PMoney}",
                "/sb board vars line14 %player_name% in %player_world%", "/sb board vars line13 {player} here",
                "sign 3 64 0 post [vars]|||", "look 3 64 0");
        List<String> sidebar = host.sidebar("Alex");
        // Money shows as 4.5, not with the two decimals health gets.
        assertEquals("4.5 ", sidebar.get(1));
        assertEquals("Alex in world ", sidebar.get(2));
        assertEquals("Alex here ", sidebar.get(3));
        host.stop();
    }

    @Test
    void featherBoardMakesWayForTheBoardOnlyWhenFeatherboardAware() throws Exception {
        TestHost host = new TestHost(folder.resolve("aware").toFile(), "FeatherBoard");
        host.perform("join Alex", "/sb board new shop", "sign 0 64 3 post [shop]|||", "look 0 64 3");
        // Right after looking, FeatherBoard's own lines still fill the sidebar.
        assertEquals(Arrays.asList("FeatherBoard", "Alex"), host.sidebar("Alex"));
        host.perform("tick 7");
        // After 7 ticks the plugin has run fb off -s as Alex and its board has taken the sidebar.
        assertTrue(host.server.getDispatchedCommands().contains("[Alex runs] fb off -s"));
        assertEquals("===== [shop] =====", host.sidebar("Alex").get(0));
        host.perform("look 0 80 20");
        // Looking away runs fb on -s as Alex and FeatherBoard's lines come back.
        assertTrue(host.server.getDispatchedCommands().contains("[Alex runs] fb on -s"));
        assertEquals(Arrays.asList("FeatherBoard", "Alex"), host.sidebar("Alex"));
        // Alex looks away before the delayed board shows; Bob's board still goes when he looks away
        host.perform("join Bob", "look 0 64 3", "tick 7", "as Alex", "look 0 64 3", "look 0 80 20", "as Bob", "look 0 80 20");
        assertEquals(Arrays.asList("FeatherBoard", "Bob"), host.sidebar("Bob"));
        host.stop();

        // A separate folder keeps this host off the first one's config, and featherboard_aware:
        // false turns the hand-off off.
        writeConfig(folder.resolve("unaware/plugins/SignBoard").toFile(), "featherboard_aware: false");
        host = new TestHost(folder.resolve("unaware").toFile(), "FeatherBoard");
        host.perform("join Alex", "/sb board new shop", "sign 0 64 3 post [shop]|||", "look 0 64 3", "look 0 80 20");
        // No fb command may run as any player when the hand-off is off.
        for (String command : host.server.getDispatchedCommands()) {
            assertFalse(command.contains("runs] fb "), command);
        }
        host.stop();
    }

    /**
     * Creates the data folder if needed and overwrites config.yml with a version: 1.1.0 line
     * followed by the given lines, one per line.
     */
    static void writeConfig(File dataFolder, String... lines) throws IOException {
        dataFolder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dataFolder, "config.yml"))) {
            writer.write("version: 1.1.0\n" + String.join("\n", lines) + "\n");
        }
    }
}
