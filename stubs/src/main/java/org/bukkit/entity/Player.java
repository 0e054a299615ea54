// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;

/**
 * A player known to the stand-in server. The UUID follows the name, as in offline mode, so a
 * player keeps it across restarts; everything the player is sent is recorded and printed.
 */
public final class Player implements Entity, CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final Consumer<String> console;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean online;
    private volatile boolean op;

    public Player(String name, Consumer<String> console) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.console = console;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPlayerListName() {
        return name;
    }

    public int getPing() {
        // Fixed at 0 in this stub.
        return 0;
    }

    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Ops hold every permission, as they do each permission whose default is op.
     */
    @Override
    public boolean hasPermission(String permission) {
        // Non-ops get false for every permission here; Bukkit grants them those whose default is
        // true.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("(title) " + title + " | " + subtitle);
    }

    /**
     * Chat and titles in the order they were sent.
     */
    public List<String> received() {
        return List.copyOf(received);
    }

    private void receive(String message) {
        received.add(message);
        console.accept("[" + name + "] " + message);
    }
}
