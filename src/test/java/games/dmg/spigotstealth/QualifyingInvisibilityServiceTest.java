/*
 * Tests QualifyingInvisibilityService with a clock read from an AtomicLong of nanoseconds that
 * moves only when advance is called, so elapsed times are exact. Each test builds a fresh state
 * manager saving to a temp file, a two-second threshold, and a list that records each player
 * passed to the unlock callback.
 */
package games.dmg.spigotstealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QualifyingInvisibilityServiceTest {
    private static final UUID ALICE = UUID.randomUUID();
    /**
     * Fixed start instant against which qualifying-since is checked.
     */
    private static final Instant START = Instant.parse("2026-01-01T12:00:00Z");

    private final AtomicLong nanos = new AtomicLong();
    private final List<UUID> notified = new ArrayList<>();
    private StealthStateManager manager;
    private QualifyingInvisibilityService service;

    private void create(Path folder) {
        manager = new StealthStateManager(new YamlStealthStateRepository(folder.resolve("state.yml")),
            new PersistentStealthState(Map.of(), Map.of()));
        // Times come from nanos, so only advance moves the clock.
        service = new QualifyingInvisibilityService(manager, Duration.ofSeconds(2), nanos::get, notified::add);
    }

    private void advance(long millis) {
        nanos.addAndGet(Duration.ofMillis(millis).toNanos());
    }

    @Test
    void checkpointKeepsTheTimeAndMovesTheStart(@TempDir Path folder) {
        create(folder);
        service.begin(ALICE, "Alice", START).join();
        advance(1_500);
        // The checkpoint folds 1500 ms into the saved total and moves qualifying-since forward by
        // the same 1500 ms.
        service.checkpoint(ALICE).join();
        PlayerStealthState saved = manager.snapshot().player(ALICE);
        advance(250);

        assertEquals(1_500, saved.accumulatedMillis());
        assertEquals(START.plusMillis(1_500), saved.qualifyingSince());
        // Current time adds the 250 ms since the checkpoint: 1500 + 250 = 1750.
        assertEquals(1_750, service.currentAccumulatedMillis(ALICE));
    }

    @Test
    void unlockNotifiesOnceAndASecondStopDoesNothing(@TempDir Path folder) {
        create(folder);
        service.begin(ALICE, "Alice", START).join();
        advance(2_000);
        service.checkpoint(ALICE).join();
        advance(1_000);
        // Stop adds the last 1000 ms for 3000 in total; the 2000 ms threshold is crossed once, so
        // there is one notification.
        service.stop(ALICE).join();
        advance(1_000);
        // The second stop finds no qualifying run, so the 1000 ms after the first stop is not
        // counted.
        service.stop(ALICE).join();
        PlayerStealthState saved = manager.snapshot().player(ALICE);

        assertEquals(List.of(ALICE), notified);
        assertEquals(3_000, saved.accumulatedMillis());
        assertNull(saved.qualifyingSince());
        assertFalse(service.isQualifying(ALICE));
    }
}
