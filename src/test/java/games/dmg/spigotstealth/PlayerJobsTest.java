/*
 * Runs the player side of the plug-in on a test server: time gained while a potion effect lasts,
 * the /stealth progress command, concealing the login after a qualifying quit, revealing on
 * disable, and loading and saving state with unknown or malformed entries. Each test writes its
 * own config and state, acts through joins, quits, effects and commands, and checks messages,
 * shown names, console output and the saved file.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.StandInServer;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent.Action;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ProtocolLib's packets can't be sent on the stand-in server, so a concealed player is the only
 * player online in these tests.
 */
class PlayerJobsTest {
    /**
     * The chat line sent once on unlock, after the title.
     */
    private static final String UNLOCKED = "You unlocked Stealth! Drink an invisibility potion and log out while invisible.";

    @TempDir
    Path folder;

    /**
     * Keys the entry by the UUID the server gives that name; fields must already be indented
     * beneath it.
     */
    private static String player(String name, String fields) {
        return "  " + TestServers.id(name) + ":\n    last-known-name: " + name + "\n" + fields;
    }

    /**
     * An unlocked entry with 5000 ms accumulated; prepared decides whether the next login is
     * concealed.
     */
    private static String unlocked(String name, boolean prepared) {
        return player(name, "    accumulated-millis: 5000\n    unlocked: true\n    prepared-login: " + prepared
            + "\n    concealed: false\n");
    }

    @Test
    void drinkingInvisibilityCountsTimeAndUnlocksOnce() throws Exception {
        // A one-second threshold lets the unlock happen within the ticks waited below.
        StandInServer server = TestServers.start(folder, "unlock-threshold-seconds: 1\n", null);
        server.join("Alice");
        server.effect("Alice", Cause.POTION_DRINK, Action.ADDED);
        server.waitTicks(70);
        // Read while the effect still lasts, so the saved state must already hold
        // qualifying-since.
        String checkpointed = TestServers.state(folder);
        // Expiry ends qualifying; the final save then drops qualifying-since and keeps unlocked
        // true.
        server.effect("Alice", Cause.EXPIRATION, Action.REMOVED);
        server.stop();

        assertEquals(List.of("(title) Stealth Unlocked | Your identity can now be concealed", UNLOCKED),
            server.player("Alice").received());
        assertTrue(checkpointed.contains("qualifying-since"), checkpointed);
        String state = TestServers.state(folder);
        assertTrue(state.contains("unlocked: true") && !state.contains("qualifying-since"), state);
    }

    @Test
    void progressCommandAnswersPlayersOnly() throws Exception {
        StandInServer server = TestServers.start(folder, "unlock-threshold-seconds: 100\n",
            "players:\n" + unlocked("Bob", false));
        server.join("Alice");
        server.join("Bob");
        Player alice = server.onlinePlayer("Alice");
        // The subcommand matches ignoring case, while an extra argument gives usage.
        server.dispatch(alice, "stealth PROGRESS");
        server.dispatch(alice, "stealth progress now");
        // Bob is already unlocked, so he gets instructions instead of a progress count.
        server.dispatch(server.onlinePlayer("Bob"), "stealth progress");
        // The console is refused because progress is personal.
        server.dispatch(server.console(), "stealth progress");

        // 0s of a 100 second threshold leaves the full 1m 40s remaining.
        assertEquals(List.of("Stealth progress: 0s / 1m 40s (1m 40s remaining)", "Usage: /stealth progress"),
            alice.received());
        assertEquals(List.of("Stealth is unlocked.",
                "Drink an invisibility potion and log out while invisible to conceal your next login."),
            server.player("Bob").received());
        assertTrue(server.output().contains("Only players can check personal stealth progress."));
        assertEquals(List.of("progress"), server.tabComplete(alice, "stealth pro"));
        // An unknown prefix completes to nothing.
        assertEquals(List.of(), server.tabComplete(alice, "stealth x"));
        server.stop();
    }

    @Test
    void quittingWhileQualifyingConcealsTheNextLoginOnly() throws Exception {
        // Alice is unlocked but not prepared, so only a qualifying quit can conceal her next
        // login.
        StandInServer server = TestServers.start(folder, null, "players:\n" + unlocked("Alice", false));
        server.join("Alice");
        server.effect("Alice", Cause.POTION_DRINK, Action.ADDED);
        // Quitting while qualifying sets up concealment for the next join.
        server.quit("Alice");
        server.join("Alice");
        List<String> concealed = server.who();
        server.dispatch(server.console(), "stealthadmin list");
        // Respawning must keep the hidden name tag for the rest of the session.
        server.respawn("Alice");
        List<String> respawned = server.who();
        server.quit("Alice");
        // The concealment was used up at the previous login, so this join is ordinary.
        server.join("Alice");
        List<String> ordinary = server.who();
        server.stop();

        // Three joins but two join messages, because the concealed join is not announced.
        assertEquals(2, server.output().stream().filter("Alice joined the game"::equals).count());
        // Only the concealed join tells Alice anything.
        assertEquals(List.of("Stealth is active for this session."), server.player("Alice").received());
        assertEquals(List.of("Alice (name tag hidden)"), concealed);
        assertTrue(server.output().contains("Currently concealed: Alice"));
        assertEquals(List.of("Alice (name tag hidden)"), respawned);
        assertEquals(List.of("Alice"), ordinary);
    }

    @Test
    void disablingThePluginRevealsConcealedPlayers() throws Exception {
        // A prepared login is concealed at join.
        StandInServer server = TestServers.start(folder, null, "players:\n" + unlocked("Alice", true));
        server.join("Alice");
        assertEquals(List.of("Alice (name tag hidden)"), server.who());
        // Stopping disables the plug-in, which reveals Alice and saves concealed false.
        server.stop();

        assertEquals(List.of("Alice"), server.who());
        assertTrue(TestServers.state(folder).contains("concealed: false"));
    }

    @Test
    void stateSurvivesRestartsWithUnknownKeysAndSkipsMalformedPlayers() throws Exception {
        // Bob carries an extra key, not-a-uuid is not a UUID and Carol's unlocked is a string, so
        // only Bob should load.
        String state = "custom: kept\nplayers:\n" + unlocked("Bob", false) + "    colour: red\n"
            + "  not-a-uuid:\n    unlocked: true\n"
            + player("Carol", "    accumulated-millis: 1\n    unlocked: 'yes'\n");
        StandInServer first = TestServers.start(folder, "unlock-threshold-seconds: 100\n", state);
        // Only Bob is listed, so the bad entries were skipped on load.
        first.dispatch(first.console(), "stealthadmin list unlocked");
        first.stop();
        // A null state keeps the file the first server saved.
        StandInServer second = TestServers.start(folder, "unlock-threshold-seconds: 100\n", null);
        second.dispatch(second.console(), "stealthadmin status Bob");
        second.stop();

        assertTrue(first.output().contains("Stealth unlocked: Bob"), () -> first.output().toString());
        assertTrue(second.output().contains("progress=5s/1m 40s unlocked=yes prepared=no concealed=no qualifying=no"));
        String saved = TestServers.state(folder);
        // Unknown top-level and per-player keys survive the save, while the skipped Carol is
        // dropped from the file.
        assertTrue(saved.contains("custom: kept") && saved.contains("colour: red"), saved);
        assertFalse(saved.contains("Carol"), saved);
    }

    @Test
    void unreadableStateDisablesThePlugin() throws Exception {
        // The unclosed flow list is invalid YAML, so loading fails.
        StandInServer server = TestServers.start(folder, null, "players: [unclosed\n");
        server.stop();

        assertTrue(server.output().contains("[SEVERE] [SpigotStealth] Unable to load Spigot Stealth state: "
            + "Invalid stealth state YAML"), () -> server.output().toString());
        // The enabled message never appears, so the plug-in stays disabled.
        assertFalse(server.output().contains("[INFO] [SpigotStealth] Spigot Stealth enabled"));
    }
}
