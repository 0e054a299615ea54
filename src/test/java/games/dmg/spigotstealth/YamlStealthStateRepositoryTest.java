/*
 * Tests YamlStealthStateRepository on a state.yml in a temp folder: a save then load returns equal
 * records and unknown keys, bad player entries are skipped while good ones load, and unparsable
 * YAML becomes an IOException.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlStealthStateRepositoryTest {
    private static final UUID ALICE = UUID.fromString("00000000-0000-0000-0000-00000000000a");

    @TempDir
    Path folder;

    /**
     * Each call makes a new repository on the same file, so a load cannot reuse anything held by
     * the one that saved.
     */
    private YamlStealthStateRepository repository() {
        return new YamlStealthStateRepository(folder.resolve("state.yml"));
    }

    /**
     * Writes raw YAML, then loads it with a new repository.
     */
    private PersistentStealthState load(String yaml) throws IOException {
        Files.writeString(folder.resolve("state.yml"), yaml);
        return repository().load();
    }

    @Test
    void roundTripKeepsPlayersAndUnknownKeys() throws IOException {
        PlayerStealthState alice = new PlayerStealthState(ALICE, "Alice", 5_000, true, true, false,
            Instant.parse("2026-01-01T12:00:00Z"), Map.of("colour", "red"));
        // The top-level unknown key custom must come back with its value.
        repository().save(new PersistentStealthState(Map.of(ALICE, alice), Map.of("custom", 7)));
        PersistentStealthState loaded = repository().load();

        assertEquals(alice, loaded.player(ALICE));
        assertEquals(Map.of("custom", 7), loaded.unknownFields());
    }

    @Test
    void skipsMalformedPlayersAndLoadsTheRest() throws IOException {
        // Each entry after Alice's breaks one rule: a key that is not a UUID, negative time,
        // unlocked as a string, or an unparsable qualifying-since.
        PersistentStealthState loaded = load("players:\n"
            + "  " + ALICE + ":\n    accumulated-millis: 1\n    unlocked: false\n    prepared-login: false\n    concealed: false\n"
            + "  not-a-uuid: {accumulated-millis: 1, unlocked: false, prepared-login: false, concealed: false}\n"
            + "  " + UUID.randomUUID() + ": {accumulated-millis: -1, unlocked: false, prepared-login: false, concealed: false}\n"
            + "  " + UUID.randomUUID() + ": {accumulated-millis: 1, unlocked: 'true', prepared-login: false, concealed: false}\n"
            + "  " + UUID.randomUUID() + ": {accumulated-millis: 1, unlocked: false, prepared-login: false,"
            + " concealed: false, qualifying-since: yesterday}\n");

        // Only Alice remains, so one bad entry does not fail the whole load.
        assertEquals(Set.of(ALICE), loaded.players().keySet());
    }

    @Test
    void invalidYamlIsAnIOException() {
        // The parser's error surfaces as an IOException rather than as another exception type.
        IOException failure = assertThrows(IOException.class, () -> load("players: [unclosed\n"));
        assertTrue(failure.getMessage().contains("Invalid stealth state YAML"));
    }
}
