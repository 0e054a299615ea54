// Stand-in for the Minecraft server's console: reads lines from standard input and drives the
// stand-in server with them.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.event.entity.EntityPotionEffectEvent;

public final class ServerConsole {
    private static final String HELP = "Console: join <name> | quit <name> | respawn <name> | op <name>"
        + " | effect <name> <Cause> <Action> | <name>: /<command> | /<command> | tab <name>: /<command>"
        + " | wait <ticks> | who | stop";

    private ServerConsole() {
    }

    public static void main(String[] arguments) throws Exception {
        StandInServer server = new StandInServer(Path.of(""));
        server.loadPlugins();
        server.start();
        server.print(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Typing stop, or reaching the end of input, leaves the loop and calls server.stop()
        // directly, so stop is never dispatched as a command that plug-ins could see.
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                // Only leading space goes: a trailing space asks tab completion for a new word.
                run(server, line.stripLeading());
            } catch (RuntimeException exception) {
                Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                server.print("Could not run '" + line.trim() + "': " + cause);
            }
        }
        server.stop();
    }

    private static void run(StandInServer server, String line) throws InterruptedException {
        int commandStart = line.indexOf(": /");
        if (line.isBlank()) {
            return;
        } else if (line.startsWith("/")) {
            server.dispatch(server.console(), line.substring(1));
        } else if (line.startsWith("tab ") && commandStart > 0) {
            server.print("Completions: " + String.join(", ", server.tabComplete(
                server.onlinePlayer(line.substring(4, commandStart)), line.substring(commandStart + 3))));
        } else if (commandStart > 0) {
            server.dispatch(server.onlinePlayer(line.substring(0, commandStart)), line.substring(commandStart + 3));
        } else {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "join" -> server.join(words[1]);
                case "quit" -> server.quit(words[1]);
                case "respawn" -> server.respawn(words[1]);
                case "op" -> server.op(words[1]);
                case "effect" -> server.effect(words[1], EntityPotionEffectEvent.Cause.valueOf(words[2]),
                    EntityPotionEffectEvent.Action.valueOf(words[3]));
                case "wait" -> server.waitTicks(Long.parseLong(words[1]));
                case "who" -> server.who().forEach(server::print);
                default -> server.print(HELP);
            }
        }
    }
}
