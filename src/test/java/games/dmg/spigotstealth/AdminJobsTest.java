/*
 * Drives /stealthadmin end to end on a test server. Each test writes config and state YAML into a
 * temp folder, starts the server, joins players or applies potion effects, and dispatches commands
 * as the console or a player. It then stops the server and checks console output, player messages,
 * shown names and the saved state. Replies that follow a save arrive ticks later, so they are
 * awaited with awaitOutput before the next step.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.StandInServer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityPotionEffectEvent.Action;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ProtocolLib's packets can't be sent on the stand-in server, so a concealed player is the only
 * player online in these tests.
 */
class AdminJobsTest {
    /**
     * A 100 second threshold appears in output as 1m 40s.
     */
    private static final String CONFIG = "unlock-threshold-seconds: 100\n";
    /**
     * Fixed ID for a stored player with no last-known name, so the list command must show the UUID
     * itself.
     */
    private static final UUID NAMELESS = UUID.fromString("00000000-0000-0000-0000-000000000001");

    @TempDir
    Path folder;

    /**
     * Builds one indented entry under players: with 5000 ms accumulated, shown as 5s, and
     * concealed false; a null name leaves out last-known-name.
     */
    private static String player(UUID playerId, String name, boolean unlocked, boolean prepared) {
        return "  " + playerId + ":\n" + (name == null ? "" : "    last-known-name: " + name + "\n")
            + "    accumulated-millis: 5000\n    unlocked: " + unlocked + "\n    prepared-login: " + prepared
            + "\n    concealed: false\n";
    }

    /**
     * Keys the entry by the UUID the server gives that name, so the stored entry matches the
     * player when they join.
     */
    private static String player(String name, boolean unlocked, boolean prepared) {
        return player(TestServers.id(name), name, unlocked, prepared);
    }

    /**
     * Dispatches the commands in order, all from the same sender.
     */
    private static void run(StandInServer server, CommandSender sender, String... commands) {
        for (String command : commands) {
            server.dispatch(sender, command);
        }
    }

    @Test
    void statusShowsProgressAndFlagsOfOnlineAndStoredPlayers() throws Exception {
        StandInServer server = TestServers.start(folder, CONFIG, "players:\n" + player("Bob", true, true));
        server.join("Alice");
        // A potion-drink effect makes Alice qualifying, which status reports as qualifying=yes
        // while her progress is still 0s.
        server.effect("Alice", Cause.POTION_DRINK, Action.ADDED);
        // Bob is offline and typed in lower case, so status must fall back to stored players and
        // match names ignoring case.
        run(server, server.console(), "stealthadmin status Alice", "stealthadmin status bob");
        server.stop();

        List<String> output = server.output();
        assertTrue(output.contains("Stealth status for Alice (" + TestServers.id("Alice") + "):"), output::toString);
        assertTrue(output.contains("progress=0s/1m 40s unlocked=no prepared=no concealed=no qualifying=yes"));
        // Bob's stored 5000 ms shows as 5s, and his stored unlocked and prepared flags show as
        // yes.
        assertTrue(output.contains("Stealth status for Bob (" + TestServers.id("Bob") + "):"));
        assertTrue(output.contains("progress=5s/1m 40s unlocked=yes prepared=yes concealed=no qualifying=no"));
    }

    @Test
    void grantUnlocksOnceTellsThePlayerAndAudits() throws Exception {
        StandInServer server = TestServers.start(folder, CONFIG, null);
        // Alice is made an operator so she may run the admin command herself.
        server.op("Alice");
        server.join("Alice");
        run(server, server.onlinePlayer("Alice"), "stealthadmin grant Alice");
        // The audit line comes only after the save, so it is awaited; changed=true marks the first
        // grant.
        TestServers.awaitOutput(server, "[INFO] [SpigotStealth] stealthadmin grant administrator=Alice target="
            + TestServers.id("Alice") + " changed=true");
        // A second grant, from the console, must change nothing and reply that the unlock is
        // already held.
        run(server, server.console(), "stealthadmin grant Alice");
        TestServers.awaitOutput(server, "Alice already has the stealth unlock.");
        server.stop();

        // Alice gets the unlock title and message once, from the first grant, plus the reply to
        // her own command; the console's reply goes to the console.
        assertEquals(List.of("(title) Stealth Unlocked | Your identity can now be concealed",
                "You unlocked Stealth! Drink an invisibility potion and log out while invisible.",
                "Stealth unlock granted to Alice."),
            server.player("Alice").received());
        assertTrue(TestServers.state(folder).contains("unlocked: true"));
    }

    @Test
    void resetNeedsConfirmThenClearsStopsAndReveals() throws Exception {
        StandInServer server = TestServers.start(folder, CONFIG, "players:\n" + player("Alice", true, true));
        server.join("Alice");
        server.effect("Alice", Cause.POTION_DRINK, Action.ADDED);
        // A reset without confirm only asks for confirmation, and the status taken right after
        // shows nothing was cleared.
        run(server, server.console(), "stealthadmin reset Alice", "stealthadmin status Alice");
        // The stored prepared-login flag concealed Alice's join, so her name tag is hidden here.
        List<String> unconfirmed = server.who();
        // The name and the confirm word match ignoring case, and the reply uses the player's full
        // name.
        run(server, server.console(), "stealthadmin reset alice CONFIRM");
        TestServers.awaitOutput(server, "Stealth reset complete for Alice.");
        run(server, server.console(), "stealthadmin status Alice");
        List<String> confirmed = server.who();
        server.stop();

        List<String> output = server.output();
        assertTrue(output.contains("Confirm the complete reset with /stealthadmin reset Alice confirm"));
        // Before the confirmed reset, prepared is already used up by the concealed join, and the
        // earlier potion keeps qualifying=yes.
        assertTrue(output.contains("progress=5s/1m 40s unlocked=yes prepared=no concealed=yes qualifying=yes"),
            output::toString);
        assertEquals(List.of("Alice (name tag hidden)"), unconfirmed);
        assertTrue(output.contains("[INFO] [SpigotStealth] stealthadmin reset administrator=CONSOLE target="
            + TestServers.id("Alice")));
        // After the reset, time is zero, every flag is no and qualifying has stopped.
        assertTrue(output.contains("progress=0s/1m 40s unlocked=no prepared=no concealed=no qualifying=no"));
        // The reset also reveals Alice, so her name tag shows again.
        assertEquals(List.of("Alice"), confirmed);
    }

    @Test
    void listNamesConcealedAndUnlockedPlayersSorted() throws Exception {
        // A separate data folder gives a server with no stored players, for the empty-list
        // messages.
        StandInServer empty = TestServers.start(folder.resolve("empty"), CONFIG, null);
        run(empty, empty.console(), "stealthadmin list", "stealthadmin list unlocked");
        empty.stop();
        // Dave is stored but not unlocked, so he must be left out of the unlocked list.
        StandInServer server = TestServers.start(folder, CONFIG, "players:\n" + player("Carol", true, false)
            + player(NAMELESS, null, true, false) + player("alice", true, true) + player("Dave", false, false));
        server.join("alice");
        // Mixed-case subcommands and arguments still work, while an unknown list argument gives
        // the usage line.
        run(server, server.console(), "stealthadmin list", "stealthadmin LIST Unlocked", "stealthadmin list all");
        server.stop();

        assertTrue(empty.output().containsAll(List.of("No players are currently concealed.",
            "No players have unlocked stealth.")));
        // Only alice is concealed, by her prepared login; lower-case alice sorts before Carol, so
        // the sort ignores case.
        assertTrue(server.output().containsAll(List.of("Currently concealed: alice",
            "Stealth unlocked: " + NAMELESS + ", alice, Carol",
            "Usage: /stealthadmin <status <player|uuid>|grant <player|uuid>|reset <player|uuid> confirm|list [unlocked]>")),
            server.output()::toString);
    }

    @Test
    void accessNamesAndCompletion() throws Exception {
        // Two stored players share the exact name Twin, so a name lookup must be ambiguous while a
        // lookup by twin's UUID still works.
        UUID twin = UUID.randomUUID();
        StandInServer server = TestServers.start(folder, CONFIG, "players:\n" + player(twin, "Twin", false, false)
            + player(UUID.randomUUID(), "Twin", false, false) + player("Tom", false, false));
        server.join("Eve");
        CommandSender eve = server.onlinePlayer("Eve");
        CommandSender console = server.console();
        // Eve is not an operator, so she is refused.
        run(server, eve, "stealthadmin list");
        // The unknown name and the random UUID each give the unknown-player reply; the wrong
        // subcommand and the missing argument each give usage.
        run(server, console, "stealthadmin status Nobody", "stealthadmin status twin", "stealthadmin status " + twin,
            "stealthadmin status " + UUID.randomUUID(), "stealthadmin frobnicate Tom", "stealthadmin status");

        // Without permission, completion offers nothing.
        assertEquals(List.of(), server.tabComplete(eve, "stealthadmin "));
        assertEquals(List.of("status", "grant", "reset", "list"), server.tabComplete(console, "stealthadmin "));
        // Name completion lists online and stored names sorted, with the duplicate Twin shown
        // once.
        assertEquals(List.of("Eve", "Tom", "Twin"), server.tabComplete(console, "stealthadmin grant "));
        assertEquals(List.of("unlocked"), server.tabComplete(console, "stealthadmin list U"));
        // After a reset target, only the confirm word is offered.
        assertEquals(List.of("confirm"), server.tabComplete(console, "stealthadmin reset Tom "));
        server.stop();

        assertEquals(List.of("You do not have permission to run /stealthadmin."), server.player("Eve").received());
        List<String> output = server.output();
        assertEquals(2, output.stream().filter("Unknown player. Use an exact known name or UUID."::equals).count());
        assertTrue(output.contains("That player name is ambiguous; use a UUID."));
        assertTrue(output.contains("Stealth status for Twin (" + twin + "):"));
        assertEquals(2, output.stream().filter(line -> line.startsWith("Usage: /stealthadmin")).count());
    }
}
