/*
 * Checks the plug-in's life cycle on a test server: a default config is written at start, both
 * commands answer, state is saved on stop, a failing save still lets the state thread end, and an
 * invalid config keeps the plug-in disabled with no state written.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.StandInServer;
import org.bukkit.event.entity.EntityPotionEffectEvent.Action;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartupTest {
    @TempDir
    Path folder;

    @Test
    void enablesAnswersBothCommandsAndSavesStateWhenDisabled() throws Exception {
        StandInServer server = TestServers.start(folder, null, null);
        // No config was given, so the plug-in wrote its default one.
        assertTrue(Files.exists(folder.resolve("plugins/SpigotStealth/config.yml")));

        server.join("Alice");
        server.dispatch(server.onlinePlayer("Alice"), "stealth progress");
        server.dispatch(server.console(), "stealthadmin list");
        server.stop();

        // Without a config, the default threshold is 8 hours.
        assertEquals("Stealth progress: 0s / 8h (8h remaining)", server.player("Alice").received().get(0));
        assertTrue(server.output().contains("No players are currently concealed."));
        String state = TestServers.state(folder);
        assertTrue(state.contains(TestServers.id("Alice") + ":") && state.contains("last-known-name: Alice"), state);
    }

    @Test
    void failedSavesWhenDisabledStillCloseTheStateManager() throws Exception {
        // A directory in the way of the file that saves write first makes every save fail.
        Files.createDirectories(folder.resolve("plugins/SpigotStealth/state.yml.tmp/in-the-way"));
        // Threads of this name that exist before start belong to other tests, so only the new ones
        // are checked.
        Set<Thread> before = stateThreads();
        StandInServer server = TestServers.start(folder, null, null);
        Set<Thread> started = stateThreads();
        started.removeAll(before);
        server.join("Alice");
        // The effect changes state that must be saved, so the failing save path is exercised.
        server.effect("Alice", Cause.POTION_DRINK, Action.ADDED);
        server.stop();

        assertFalse(started.isEmpty());
        for (Thread thread : started) {
            // Each new state thread must end within five seconds after stop, even though every
            // save failed.
            thread.join(5_000);
            assertFalse(thread.isAlive(), () -> server.output().toString());
        }
    }

    /**
     * Collects live threads named as the state I/O thread.
     */
    private static Set<Thread> stateThreads() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread.getName().equals("spigot-stealth-state-io"))
            .collect(Collectors.toSet());
    }

    @Test
    void invalidConfigurationLeavesThePluginDisabled() throws Exception {
        // A zero threshold fails the positive check.
        StandInServer server = TestServers.start(folder, "unlock-threshold-seconds: 0\n", null);
        server.dispatch(server.console(), "stealthadmin list");
        server.stop();

        assertTrue(server.output().contains("[SEVERE] [SpigotStealth] Invalid Spigot Stealth configuration: "
            + "unlock-threshold-seconds must be positive"), () -> server.output().toString());
        // Commands reply that the plug-in is disabled instead of running.
        assertTrue(server.output().contains("Cannot run /stealthadmin: SpigotStealth is disabled."));
        // A disabled plug-in writes no state file.
        assertFalse(Files.exists(folder.resolve("plugins/SpigotStealth/state.yml")));
    }
}
