/*
 * Tests StealthAdministrationService grant and reset with a state manager saving to a temp file
 * and no players online. Grant must set unlocked without touching accumulated time and notify
 * once; reset must zero the player's fields yet keep unknown keys.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.comphenix.protocol.ProtocolLibStandIn;
import com.comphenix.protocol.ProtocolLibrary;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StealthAdministrationServiceTest {
    private static final UUID ALICE = UUID.randomUUID();

    /**
     * No player is online here, so no packet is sent.
     */
    private static TabListController tabLists() {
        ProtocolLibStandIn.setUp();
        return new ProtocolLibTabListController(ProtocolLibrary.getProtocolManager());
    }

    @Test
    void grantKeepsTheTimeAndResetKeepsUnknownKeys(@TempDir Path folder) {
        // Alice starts locked, with 5000 ms and one unknown key, colour.
        StealthStateManager manager = new StealthStateManager(new YamlStealthStateRepository(folder.resolve("state.yml")),
            new PersistentStealthState(Map.of(ALICE, new PlayerStealthState(ALICE, "Alice", 5_000, false, false, false,
                null, Map.of("colour", "red"))), Map.of()));
        List<UUID> notified = new ArrayList<>();
        // Both online-player suppliers are empty, so presentation and messages reach no player.
        StealthAdministrationService administration = new StealthAdministrationService(manager,
            new QualifyingInvisibilityService(manager, Duration.ofHours(1), System::nanoTime, id -> { }),
            new BukkitIdentityPresentation(List::of, new Scoreboard(), tabLists()),
            notified::add, List::of);

        assertTrue(administration.grant(ALICE, "Alice").join().changed());
        // The second grant reports no change and must not notify again.
        assertFalse(administration.grant(ALICE, "Alice").join().changed());
        PlayerStealthState granted = manager.snapshot().player(ALICE);
        // Reset zeroes time and flags but keeps the colour key, as the last assertion checks.
        administration.reset(ALICE, "Alice", null).join();

        assertEquals(List.of(ALICE), notified);
        // Grant keeps the 5000 ms of progress.
        assertEquals(5_000, granted.accumulatedMillis());
        assertTrue(granted.unlocked());
        assertEquals(new PlayerStealthState(ALICE, "Alice", 0, false, false, false, null, Map.of("colour", "red")),
            manager.snapshot().player(ALICE));
    }
}
