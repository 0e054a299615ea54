package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartupTest {
    @TempDir
    Path folder;

    @Test
    void enablesAnswersBothCommandsAndSavesStateWhenDisabled() throws Exception {
        StandInServer server = TestServers.start(folder, null, null);
        assertTrue(Files.exists(folder.resolve("plugins/SpigotStealth/config.yml")));

        server.join("Alice");
        server.dispatch(server.onlinePlayer("Alice"), "stealth progress");
        server.dispatch(server.console(), "stealthadmin list");
        server.stop();

        assertEquals("Stealth progress: 0s / 8h (8h remaining)", server.player("Alice").received().get(0));
        assertTrue(server.output().contains("No players are currently concealed."));
        String state = TestServers.state(folder);
        assertTrue(state.contains(TestServers.id("Alice") + ":") && state.contains("last-known-name: Alice"), state);
    }

    @Test
    void invalidConfigurationLeavesThePluginDisabled() throws Exception {
        StandInServer server = TestServers.start(folder, "unlock-threshold-seconds: 0\n", null);
        server.dispatch(server.console(), "stealthadmin list");
        server.stop();

        assertTrue(server.output().contains("[SEVERE] [SpigotStealth] Invalid Spigot Stealth configuration: "
            + "unlock-threshold-seconds must be positive"), () -> server.output().toString());
        assertTrue(server.output().contains("Cannot run /stealthadmin: SpigotStealth is disabled."));
        assertFalse(Files.exists(folder.resolve("plugins/SpigotStealth/state.yml")));
    }
}
