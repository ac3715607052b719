/*
 * Drives the /sb command tree end to end: before each test a fresh TestHost starts in an empty
 * temporary folder, and the test scripts players joining, looking and typing through perform, then
 * checks the reply lines and the YAML files read back through data. Replies are tagged with the
 * speaker in brackets, and List.contains compares whole lines, so each expected string must equal
 * one reply line exactly, spacing included. A "join" or "as" step sets who types the commands
 * after it, and op and permission steps apply to that player.
 */
package io.github.bravizo.signboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /sb as players and the console type it. */
class CommandsIT {

    /**
     * JUnit makes a new empty directory for each test, so boards and signs written by one test
     * never show up in another.
     */
    @TempDir
    Path folder;

    TestHost host;

    @BeforeEach
    void start() throws Exception {
        host = new TestHost(folder.toFile());
    }

    @Test
    void helpAnswersEachTopic() {
        // Alex joins with no op or permission step, so these are the replies a plain player gets
        // for each help topic.
        host.perform("join Alex");
        assertTrue(host.perform("/sb help").contains("[Alex] /sb help full - Shows long list of all SignBoard commands."));
        assertTrue(host.perform("/sb help full").contains("[Alex] Create 'boards' containing up to 16 lines of text, then"));
        assertTrue(host.perform("/sb board").contains("[Alex] /sb board new [board] - Make new board for use in signs."));
        assertTrue(host.perform("/sb sign").contains("[Alex] /sb sign attach [board] - Attaches a board to a sign."));
        assertTrue(host.perform("/sb entity").contains("[Alex] /sb entity nametag ignore|hide|show - Entity nametag options."));
        assertTrue(host.perform("/sb howto").contains("[Alex] 1. Use /sb board new [boardname] to create a new board."));
        assertTrue(host.perform("/sb variables").contains("[Alex] {PMoney}         = the player's money (requires Vault)."));
        String adminLine = "[Alex] /sb cleanup - (OP only) cleans signs.yml and attachments.yml  of 'dead' signs - signs that no longer exist in the game.";
        // Without signboard.admin the admin line must stay out of the help, and the same /sb after
        // granting it must list it.
        assertFalse(host.perform("/sb").contains(adminLine));
        assertTrue(host.perform("perm signboard.admin true", "/sb").contains(adminLine));
        host.stop();
    }

    @Test
    void consoleHasItsOwnSet() {
        host.perform("join Alex", "/sb board new shop");
        // The console reaches OP-only entries such as /sb version with no op or permission step,
        // while a plain player is refused them in adminCommandsNeedOpOrPermission.
        assertTrue(host.perform("console sb").contains("[console] /sb version <nbr>- (OP only) shows SignBoard version history."));
        assertTrue(host.perform("console sb help full").contains("[console] /sb board list all - (OP only) List board names for all players."));
        // Listing from the console groups boards under their owner's name; shop has nothing
        // attached yet, hence 0 signs, 0 entities.
        List<String> listed = host.perform("console sb board list");
        assertTrue(listed.contains("[console] Boards for player Alex:"));
        assertTrue(listed.contains("[console] [shop] -- (0 signs, 0 entities)"));
        assertTrue(host.perform("console sb version 1.1.0").contains("[console] Version 1.1.0 history:"));
        assertTrue(host.perform("console sb reload").contains("[console] Reloaded plugin.yml, boards.yml, signs.yml, attachments.yml"));
        assertTrue(host.perform("console sb update").contains("[console] SignBoard will automatically check for and install updates."));
        host.stop();
    }

    @Test
    void adminCommandsNeedOpOrPermission() {
        host.perform("join Alex");
        assertTrue(host.perform("/sb version").contains("[Alex] You don't have permission to run this command"));
        assertTrue(host.perform("/sb reload").contains("[Alex] You don't have permission to run this command"));
        // Steve joins as op and becomes the one typing; version with no number lists the versions
        // that have a history, here [1.1.0].
        host.perform("join Steve op");
        assertTrue(host.perform("/sb version").contains("[Steve] <nbr> can be one of:  [1.1.0]"));
        assertTrue(host.perform("/sb version 1.1.0").contains("[Steve] - Signs and entities can give their board as a written book."));
        assertTrue(host.perform("/sb version 0.9").contains("[Steve] There is no history for version 0.9"));
        assertTrue(host.perform("/sb reload").contains("[Steve] Reloaded plugin.yml, boards.yml, signs.yml, attachments.yml, actions.yml"));
        // as Alex switches the typist back, and the admin permission alone, with no op, now lets
        // Alex run version.
        host.perform("as Alex", "perm signboard.admin true");
        assertTrue(host.perform("/sb version").contains("[Alex] Running SignBoard version 1.1.0"));
        host.stop();
    }

    @Test
    void cleanupRunsOnlyWhenRepeatedWithinThirtySeconds() {
        // The sign is attached and then its block set to AIR, leaving dead entries; the first
        // cleanup only asks for a repeat, and 600 ticks, 30 s at 20 ticks per second, let that
        // request lapse.
        host.perform("join Steve op", "/sb board new shop", "sign 3 64 0 post x|||", "look 3 64 0", "/sb sign attach shop",
                "block 3 64 0 AIR", "/sb cleanup", "tick 600");
        // Because the earlier request has lapsed, this call asks again instead of cleaning, so the
        // attachment is still on file.
        List<String> said = host.perform("/sb cleanup");
        assertTrue(said.contains("[Steve] Please REPEAT the cleanup command within 30s to confirm."));
        assertEquals("[shop]", host.data("attachments.yml").getString("attachments.world.3_64_0"));
        // Repeated at once it falls within the window and removes the dead sign from both files.
        assertTrue(host.perform("/sb cleanup").contains("[Steve] signs.yml and attachments.yml were cleaned up."));
        assertNull(host.data("attachments.yml").getString("attachments.world.3_64_0"));
        // getKeys(true) yields every nested key under signs, owner and world levels included, so
        // indexOf < 0 shows no key still names 3_64_0.
        assertTrue(host.data("signs.yml").getConfigurationSection("signs").getKeys(true).toString().indexOf("3_64_0") < 0);
        host.stop();
    }

    @Test
    void boardsAreMadeListedEditedCopiedRenamedAndDeleted() {
        // Names are stored with brackets, so shop is kept as [shop]; line16 maps to content index
        // 0 and line1 to index 15, and the copy is taken before line1 changes.
        host.perform("join Alex", "/sb board new shop", "/sb board shop line16 &cMenu", "/sb board copy shop menu",
                "/sb board rename menu [carte]", "/sb board shop line1 Bottom");
        YamlConfiguration boards = host.data("boards.yml");
        assertEquals(new HashSet<String>(Arrays.asList("[carte]", "[shop]")), boards.getConfigurationSection("boards").getKeys(false));
        // Stored lines gain a trailing space, so &cMenu comes back as "&cMenu ".
        assertEquals("&cMenu ", boards.getStringList("boards.[carte].content").get(0));
        // the copy keeps its own lines
        assertEquals("&r", boards.getStringList("boards.[carte].content").get(15));
        assertEquals("Bottom ", boards.getStringList("boards.[shop].content").get(15));
        // The owner is stored as the player's UUID string, not the name.
        assertEquals(host.player("Alex").getUniqueId().toString(), boards.getString("boards.[shop].owner"));
        // Listing one board prints each line as number - text, so index 0 shows as 16 and index 15
        // as 1.
        List<String> lines = host.perform("/sb board list [shop]");
        assertTrue(lines.contains("[Alex] 16 - &cMenu "));
        assertTrue(lines.contains("[Alex] 1 - Bottom "));
        host.perform("sign 3 64 0 post x|||", "look 3 64 0", "/sb sign attach shop");
        assertTrue(host.perform("/sb board list").contains("[Alex] [shop] -- (1 signs, 0 entities)"));
        // Deleting the board also removes its attachment, so the sign's entry leaves
        // attachments.yml too.
        assertTrue(host.perform("/sb board delete shop").contains("[Alex] Board [shop] was deleted and all its attachments were removed."));
        assertNull(host.data("boards.yml").get("boards.[shop]"));
        assertNull(host.data("attachments.yml").getString("attachments.world.3_64_0"));
        host.stop();
    }

    @Test
    void boardNamesAreChecked() {
        // Lengths count the brackets: [a] has 3 characters and [abcdefghijklmn] has 16, so both
        // fall outside 4 to 15.
        host.perform("join Alex");
        assertTrue(host.perform("/sb board new [a]").contains("[Alex] Board name [a] must have between 4 and 15 characters."));
        assertTrue(host.perform("/sb board new abcdefghijklmn").contains("[Alex] Board name [abcdefghijklmn] must have between 4 and 15 characters."));
        // Server and all count as existing names though no player made them.
        assertTrue(host.perform("/sb board new Server").contains("[Alex] A board by that name already exists."));
        assertTrue(host.perform("/sb board new all").contains("[Alex] A board by that name already exists."));
        assertTrue(host.perform("/sb board new shop").contains("[Alex] Board [shop] created."));
        // [shop] and shop name the same board, because a bare name is wrapped in brackets before
        // the check.
        assertTrue(host.perform("/sb board new [shop]").contains("[Alex] A board by that name already exists."));
        // rename applies the same length rule to the new name, and shop stays the only board on
        // file.
        assertTrue(host.perform("/sb board rename shop a").contains("[Alex] Board name [a] must have between 4 and 15 characters."));
        assertEquals(1, host.data("boards.yml").getConfigurationSection("boards").getKeys(false).size());
        host.stop();
    }

    @Test
    void boardLinesAreOneToSixteenAndNeverAlike() {
        host.perform("join Alex", "/sb board new shop");
        // One usage reply covers numbers below 1, above 16 and text that is no number.
        String usage = "[Alex] /sb board [board] lineX <text> - X must be 1-16.";
        assertTrue(host.perform("/sb board shop line0 x").contains(usage));
        assertTrue(host.perform("/sb board shop line17 x").contains(usage));
        assertTrue(host.perform("/sb board shop lineX x").contains(usage));
        host.perform("/sb board shop line3 same");
        // Two lines may not hold the same text, so line4 is refused while line3 already has it.
        assertTrue(host.perform("/sb board shop line4 same").contains("[Alex] A line with that content already exists. A board cannot contain duplicate lines."));
        // Index 8, which is line8, still holds text the board was created with.
        assertEquals("&cImportant:", host.data("boards.yml").getStringList("boards.[shop].content").get(8));
        host.stop();
    }

    @Test
    void othersBoardsAreRefusedAndAnOpConfirms() throws Exception {
        host.perform("join Alex", "/sb board new shop", "join Bob");
        assertTrue(host.perform("/sb board shop line3 mine").contains("[Bob] Board [shop] doesn't belong to you."));
        assertTrue(host.perform("/sb board delete shop").contains("[Bob] You can only delete boards that you own."));
        host.perform("join Steve op");
        // An op deleting another player's board is first told the owner.
        List<String> asked = host.perform("/sb board delete shop");
        assertTrue(asked.contains("[Steve] Board [shop] belongs to Alex."));
        // After 600 ticks the first request no longer counts, so the next delete asks to be
        // confirmed and only the repeat deletes.
        host.perform("tick 600");
        assertTrue(host.perform("/sb board delete shop").contains("[Steve] Please confirm the command by repeating it within 30 seconds."));
        assertTrue(host.perform("/sb board delete shop").contains("[Steve] Board [shop] was deleted and all its attachments were removed."));
        // a reserved name is no board, and a board written without an owner belongs to nobody
        assertTrue(host.perform("/sb board delete server").contains("[Steve] No board named [server] exists."));
        // A board written straight into boards.yml with no owner key, then loaded by a console
        // reload, is reported as belonging to nobody.
        YamlConfiguration boards = host.data("boards.yml");
        boards.set("boards.[orphan].content", Arrays.asList("Orphan", "line"));
        boards.save(new File(host.plugin.getDataFolder(), "boards.yml"));
        host.perform("console sb reload");
        assertTrue(host.perform("/sb board delete orphan").contains("[Steve] Board [orphan] belongs to nobody."));
        host.stop();
    }

    @Test
    void aPlayerWithoutPermissionIsTold() {
        // With signboard.board set false the create command is refused and nothing reaches
        // boards.yml.
        host.perform("join Alex", "perm signboard.board false");
        assertTrue(host.perform("/sb board new shop").contains("[Alex] You don't have permission to run this command"));
        assertNull(host.data("boards.yml").get("boards.[shop]"));
        host.stop();
    }

    @Test
    void signsTakeBoardsActionsAndLines() {
        host.perform("join Alex", "perm signboard.signcmds true", "/sb board new shop", "sign 3 64 0 post old|||",
                "look 3 64 0");
        // Before any attach, show_board is refused because the sign has no board yet.
        assertTrue(host.perform("/sb sign show_board").contains("[Alex] The sign must belong to you and have a board attached to it."));
        // One show_board leaves show_board false in actions.yml and one give_book leaves give_book
        // true; command text is stored as typed, its '|' and {PName} unreplaced.
        host.perform("/sb sign attach shop", "/sb sign show_board", "/sb sign give_book", "/sb sign before say in",
                "/sb sign after say out", "/sb sign onclick say click | say {PName}", "/sb sign line1 &aNew text");
        String key = "actions.signs.world.3_64_0";
        YamlConfiguration actions = host.data("actions.yml");
        assertFalse(actions.getBoolean(key + ".show_board", true));
        assertTrue(actions.getBoolean(key + ".give_book", false));
        assertEquals("say in", actions.getString(key + ".cmd_before"));
        assertEquals("say out", actions.getString(key + ".cmd_after"));
        assertEquals("say click | say {PName}", actions.getString(key + ".cmd_onclick"));
        // The sign's first line shows the &a code turned into the section-sign colour code.
        assertEquals("\u00a7aNew text", ((Sign) host.server.getWorld("world").getBlockAt(3, 64, 0).getState()).getLines()[0]);
        List<String> status = host.perform("/sb sign status");
        assertTrue(status.contains("[Alex] Attached board: [shop]"));
        assertTrue(status.contains("[Alex] onclick      - say click | say {PName}"));
        // A sign has four lines, so its usage asks for 1 to 4.
        assertTrue(host.perform("/sb sign line5 x").contains("[Alex] /sb sign lineX <text> - X must be 1-4."));
        host.perform("/sb sign detach");
        assertNull(host.data("attachments.yml").getString("attachments.world.3_64_0"));
        assertNull(host.data("actions.yml").get(key));
        host.stop();
    }

    @Test
    void signsOfOthersAreRefused() {
        host.perform("join Alex", "/sb board new shop", "sign 3 64 0 post x|||", "join Bob", "/sb board new bobs",
                "look 3 64 0");
        // Bob never placed this sign, so he cannot attach even his own board to it.
        assertTrue(host.perform("/sb sign attach bobs").contains("[Bob] There's no record of you placing that sign."));
        host.perform("join Steve op", "look 3 64 0");
        // As op, Steve attaches Bob's board to a sign Alex placed.
        assertTrue(host.perform("/sb sign attach bobs").contains("[Steve] Board [bobs] was attached to this sign"));
        host.stop();
    }

    @Test
    void entitiesTakeBoardsAndActions() {
        LivingEntity cow = host.spawn("spawn COW 0.5 64 4.5");
        // look with an entity id aims the player at that entity, and the entity commands act on
        // the one looked at.
        host.perform("join Alex", "perm signboard.entitycmds true", "/sb board new shop", "look " + cow.getEntityId());
        assertTrue(host.perform("/sb entity status").contains("[Alex] That entity doesn't have a board attached."));
        host.perform("/sb entity attach shop", "/sb entity show_board", "/sb entity give_book", "/sb entity nametag show",
                "/sb entity before say in", "/sb entity after say out", "/sb entity onattack say hit", "/sb entity onkill say won");
        // Entity actions are keyed by the entity's UUID under actions.entities.
        String key = "actions.entities." + cow.getUniqueId();
        YamlConfiguration actions = host.data("actions.yml");
        assertFalse(actions.getBoolean(key + ".show_board", true));
        assertTrue(actions.getBoolean(key + ".give_book", false));
        assertEquals("show", actions.getString(key + ".nametag"));
        assertEquals(Arrays.asList("say in", "say out", "say hit", "say won"), Arrays.asList(actions.getString(key + ".cmd_before"),
                actions.getString(key + ".cmd_after"), actions.getString(key + ".cmd_onattack"), actions.getString(key + ".cmd_onkill")));
        assertTrue(host.perform("/sb entity status").contains("[Alex] onkill        - say won"));
        assertTrue(host.perform("/sb entity detach").contains("[Alex] This entity no longer has an attached board."));
        assertNull(host.data("entities.yml").get("entities." + cow.getUniqueId()));
        assertNull(host.data("actions.yml").get(key));
        host.stop();
    }

    @Test
    void onlyOpsAttachBoardsToPlayers() {
        LivingEntity npc = host.spawn("spawn PLAYER 0.5 64 4.5");
        host.perform("join Alex", "/sb board new shop", "look " + npc.getEntityId());
        // A player-type entity takes a board only from an op.
        assertTrue(host.perform("/sb entity attach shop").contains("[Alex] Only OPs can attach boards to players."));
        host.perform("join Steve op", "look " + npc.getEntityId());
        assertTrue(host.perform("/sb entity attach shop").contains("[Steve] Board [shop] was attached to this entity"));
        // Steve still looks at it, so his sidebar switches to the board straight after attaching.
        assertEquals("===== [shop] =====", host.sidebar("Steve").get(0));
        host.stop();
    }
}
