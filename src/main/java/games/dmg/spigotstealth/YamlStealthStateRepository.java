/*
 * Reads and writes stealth state as one YAML file, and carries any keys it does not recognise, at
 * the root and per player, through to the next save. load parses the whole file into a
 * PersistentStealthState and skips player entries whose UUID key or required fields are invalid.
 * save rebuilds the YAML from scratch and swaps it in through a temporary sibling file. A missing
 * file loads as empty state.
 */
package games.dmg.spigotstealth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlStealthStateRepository implements StealthStateRepository {
    /**
     * Keys outside these sets are collected by unknownValues and written back unchanged by save.
     */
    private static final Set<String> ROOT_FIELDS = Set.of("schema-version", "players");
    private static final Set<String> PLAYER_FIELDS = Set.of("last-known-name", "accumulated-millis", "unlocked",
            "prepared-login", "concealed", "qualifying-since");
    private final Path stateFile;

    /**
     * Creates a repository for one stealth YAML data file.
     *
     * @param stateFile destination data file
     */
    public YamlStealthStateRepository(final Path stateFile) {
        this.stateFile = stateFile;
    }

    @Override
    public PersistentStealthState load() throws IOException {
        // An absent file is not an error, but a file that exists and fails to parse surfaces as
        // IOException.
        if (!Files.exists(this.stateFile)) return new PersistentStealthState(Map.of(), Map.of());
        final YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(this.stateFile, StandardCharsets.UTF_8));
        } catch (final InvalidConfigurationException exception) {
            throw new IOException("Invalid stealth state YAML", exception);
        }
        final Map<String, Object> unknownRoot = unknownValues(yaml, ROOT_FIELDS);
        final Map<UUID, PlayerStealthState> players = new LinkedHashMap<>();
        final var section = yaml.getConfigurationSection("players");
        // getKeys(false) lists only the direct children of players, one per player id.
        if (section != null) for (final String key : section.getKeys(false)) {
            // The catch covers a bad UUID key and also validation failures thrown from
            // parsePlayer, such as a negative accumulated-millis, so one bad entry drops only that
            // player.
            try {
                final UUID playerId = UUID.fromString(key);
                final var playerSection = section.getConfigurationSection(key);
                // A valid UUID whose value is not a nested section is silently dropped.
                if (playerSection != null) players.put(playerId, parsePlayer(playerId, playerSection));
            } catch (final IllegalArgumentException ignored) {
                // malformed player entries are skipped
            }
        }
        return new PersistentStealthState(players, unknownRoot);
    }

    @Override
    public void save(final PersistentStealthState state) throws IOException {
        final YamlConfiguration yaml = new YamlConfiguration();
        // Unknown root fields go in first so the known keys set afterwards win over any same-named
        // entry; schema-version is always written as 1.
        state.unknownFields().forEach(yaml::set);
        yaml.set("schema-version", 1);
        for (final PlayerStealthState player : state.players().values()) {
            final String base = "players." + player.playerId() + '.';
            // The same ordering applies per player: the known fields overwrite colliding unknown
            // keys.
            player.unknownFields().forEach((key, value) -> yaml.set(base + key, value));
            yaml.set(base + "last-known-name", player.lastKnownName());
            yaml.set(base + "accumulated-millis", player.accumulatedMillis());
            yaml.set(base + "unlocked", player.unlocked());
            yaml.set(base + "prepared-login", player.preparedLogin());
            yaml.set(base + "concealed", player.concealed());
            // Setting null leaves the key absent, and load reads an absent value back as a null
            // instant; Instant.toString output is accepted by Instant.parse.
            yaml.set(base + "qualifying-since",
                    player.qualifyingSince() == null ? null : player.qualifyingSince().toString());
        }
        final Path parent = this.stateFile.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        // A name like state.yml becomes state.yml.tmp in the same directory, which keeps the move
        // within one filesystem.
        final Path temporary = this.stateFile.resolveSibling(this.stateFile.getFileName() + ".tmp");
        Files.writeString(temporary, yaml.saveToString(), StandardCharsets.UTF_8);
        try {
            // An atomic replace means readers see either the old file or the new one; where that
            // is unsupported, a plain replacing move is used instead.
            Files.move(temporary, this.stateFile, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (final AtomicMoveNotSupportedException exception) {
            Files.move(temporary, this.stateFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static PlayerStealthState parsePlayer(final UUID playerId, final ConfigurationSection section) {
        // Checks run in order and the first invalid field throws; last-known-name is not validated
        // and may be null.
        final long accumulated = requireNonNegativeLong(section, "accumulated-millis");
        final boolean unlocked = requireBoolean(section, "unlocked");
        final boolean prepared = requireBoolean(section, "prepared-login");
        final boolean concealed = requireBoolean(section, "concealed");
        final String instantValue = section.getString("qualifying-since");
        final Instant qualifyingSince = instantValue == null ? null : parseInstant(instantValue);
        return new PlayerStealthState(playerId, section.getString("last-known-name"), accumulated, unlocked, prepared,
                concealed, qualifyingSince, unknownValues(section, PLAYER_FIELDS));
    }

    private static long requireNonNegativeLong(final ConfigurationSection section, final String key) {
        final Object value = section.get(key);
        // Any Number passes, and longValue truncates fractions, so 12.9 becomes 12; negatives and
        // non-numbers are rejected.
        if (value instanceof final Number number && number.longValue() >= 0L) return number.longValue();
        throw new IllegalArgumentException("Invalid " + key);
    }

    private static boolean requireBoolean(final ConfigurationSection section, final String key) {
        final Object value = section.get(key);
        // Only a real YAML boolean is accepted; the string "true" fails.
        if (value instanceof final Boolean booleanValue) return booleanValue;
        throw new IllegalArgumentException("Invalid " + key);
    }

    private static Instant parseInstant(final String value) {
        try {
            return Instant.parse(value);
        } catch (final DateTimeParseException exception) {
            // Rethrown as IllegalArgumentException so that load's per-player catch skips the entry
            // instead of failing the whole load.
            throw new IllegalArgumentException("Invalid RFC 3339 timestamp", exception);
        }
    }

    private static Map<String, Object> unknownValues(final ConfigurationSection section,
                                                     final Set<String> knownFields) {
        final Map<String, Object> unknown = new LinkedHashMap<>();
        // getValues(false) takes top-level entries only, so a nested unknown key is kept whole
        // under its parent key.
        section.getValues(false).forEach((key, value) -> {
            if (!knownFields.contains(key)) unknown.put(key, value);
        });
        return unknown;
    }
}
