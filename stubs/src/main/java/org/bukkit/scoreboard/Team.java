// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entries are player names. Once unregistered, a team refuses every call, as on a server.
 */
public final class Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new HashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private boolean registered = true;

    Team(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOption(Option option, OptionStatus status) {
        checkRegistered();
        options.put(option, status);
    }

    public OptionStatus getOption(Option option) {
        checkRegistered();
        return options.getOrDefault(option, OptionStatus.ALWAYS);
    }

    public void addEntry(String entry) {
        checkRegistered();
        // Unlike Bukkit, where adding an entry takes it out of its old team on the same
        // scoreboard, here an entry may be in several teams at once.
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        checkRegistered();
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        checkRegistered();
        return entries.contains(entry);
    }

    public void unregister() {
        checkRegistered();
        registered = false;
        scoreboard.remove(this);
    }

    private void checkRegistered() {
        if (!registered) {
            throw new IllegalStateException("Team " + name + " is unregistered");
        }
    }

    public enum Option {
        NAME_TAG_VISIBILITY
    }

    public enum OptionStatus {
        ALWAYS,
        NEVER
    }
}
