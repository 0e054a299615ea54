package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.StandInServer;
import org.bukkit.entity.Player;

/**
 * Starts the stand-in server with this plug-in, as the console does.
 */
final class TestServers {
    private TestServers() {
    }

    /**
     * config and state, when not null, are written to the data folder first.
     */
    static StandInServer start(Path folder, String config, String state) throws Exception {
        // The plug-in's data folder inside the server folder.
        Path data = folder.resolve("plugins/SpigotStealth");
        Files.createDirectories(data);
        if (config != null) {
            Files.writeString(data.resolve("config.yml"), config);
        }
        if (state != null) {
            Files.writeString(data.resolve("state.yml"), state);
        }
        StandInServer server = new StandInServer(folder);
        // Loads the plug-in from the test class path, the same way a real server loads it.
        server.loadPlugin(TestServers.class.getClassLoader());
        server.start();
        return server;
    }

    static String state(Path folder) throws Exception {
        return Files.readString(folder.resolve("plugins/SpigotStealth/state.yml"));
    }

    /**
     * The UUID the stand-in gives a player of that name.
     */
    static UUID id(String name) {
        return new Player(name, line -> { }).getUniqueId();
    }

    /**
     * Replies to saves arrive a few ticks later.
     */
    static void awaitOutput(StandInServer server, String line) throws InterruptedException {
        // Checks the output after each tick, for at most 100 ticks. The final assert then shows
        // the whole output.
        for (int tick = 0; tick < 100 && !server.output().contains(line); tick++) {
            server.waitTicks(1);
        }
        assertTrue(server.output().contains(line), () -> "no line '" + line + "' in " + server.output());
    }
}
