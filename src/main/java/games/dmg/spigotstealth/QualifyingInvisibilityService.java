/*
 * Tracks each player's running invisibility interval in memory against a monotonic nanosecond
 * source and folds elapsed time into the persisted total through the state manager. begin opens or
 * restarts an interval, checkpoint saves progress without ending it, and stop ends it. Each of
 * these calls record, which adds the elapsed milliseconds, sets the unlocked flag once the
 * threshold is reached, and notifies only on the save that first unlocks. Elapsed time is measured
 * with nanoTime, while the wall-clock start is only stored.
 */
package games.dmg.spigotstealth;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class QualifyingInvisibilityService {

    private final StealthStateManager stateManager;
    private final long unlockThresholdMillis;
    private final LongSupplier nanoTime;
    private final Consumer<UUID> unlockNotifier;
    /**
     * One entry per qualifying player; isQualifying and activePlayerIds read its keys.
     */
    private final Map<UUID, ActiveInterval> activeIntervals = new HashMap<>();

    public QualifyingInvisibilityService(
            StealthStateManager stateManager,
            Duration unlockThreshold,
            LongSupplier nanoTime,
            Consumer<UUID> unlockNotifier
    ) {
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.unlockThresholdMillis = Objects.requireNonNull(unlockThreshold, "unlockThreshold").toMillis();
        this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
        this.unlockNotifier = Objects.requireNonNull(unlockNotifier, "unlockNotifier");
    }

    public CompletableFuture<Void> begin(UUID playerId, String playerName, Instant startedAt) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(startedAt, "startedAt");
        long nowNanos = nanoTime.getAsLong();
        // A repeated begin replaces the running interval and records the time it had run rather
        // than losing it; a first begin records zero ms but still stores the name and start.
        ActiveInterval previous = activeIntervals.put(
                playerId,
                new ActiveInterval(nowNanos, startedAt, playerName)
        );
        return record(playerId, playerName, elapsedMillis(previous, nowNanos), startedAt, true);
    }

    /**
     * Saves elapsed time and restarts the interval where the saved time ends, so a crash loses at
     * most the time since the last checkpoint and the unsaved sub-millisecond rest carries over.
     */
    public CompletableFuture<Void> checkpoint(UUID playerId) {
        long nowNanos = nanoTime.getAsLong();
        ActiveInterval previous = activeIntervals.get(playerId);
        if (previous == null) {
            return CompletableFuture.completedFuture(null);
        }
        long elapsedMillis = elapsedMillis(previous, nowNanos);
        // Example: 2,750,400 ns since start saves 2 ms, moves the start forward by 2,000,000 ns,
        // and leaves 750,400 ns counting toward the next checkpoint.
        Instant continuedAt = previous.startedAt().plusMillis(elapsedMillis);
        activeIntervals.put(
                playerId,
                new ActiveInterval(previous.startedNanos() + Duration.ofMillis(elapsedMillis).toNanos(),
                        continuedAt, previous.playerName())
        );
        return record(playerId, previous.playerName(), elapsedMillis, continuedAt, true);
    }

    public CompletableFuture<Void> stop(UUID playerId) {
        long nowNanos = nanoTime.getAsLong();
        // The entry is removed first, so a second stop finds nothing and returns an already
        // completed future.
        ActiveInterval previous = activeIntervals.remove(playerId);
        if (previous == null) {
            return CompletableFuture.completedFuture(null);
        }
        return record(
                playerId,
                previous.playerName(),
                elapsedMillis(previous, nowNanos),
                null,
                false
        );
    }

    public boolean isQualifying(UUID playerId) {
        return activeIntervals.containsKey(playerId);
    }

    public Set<UUID> activePlayerIds() {
        return Set.copyOf(activeIntervals.keySet());
    }

    public CompletableFuture<Void> stopAll() {
        // Ids are copied before stopping, so stop can remove entries from the map without
        // disturbing the iteration.
        CompletableFuture<?>[] stops = activePlayerIds().stream()
                .map(this::stop)
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(stops);
    }

    public long currentAccumulatedMillis(UUID playerId) {
        long persisted = stateManager.snapshot().player(playerId).accumulatedMillis();
        // Adds the live interval to the saved total; Math.addExact throws ArithmeticException on
        // overflow instead of wrapping.
        return Math.addExact(persisted, elapsedMillis(activeIntervals.get(playerId), nanoTime.getAsLong()));
    }

    private CompletableFuture<Void> record(
            UUID playerId,
            String playerName,
            long elapsedMillis,
            Instant qualifyingSince,
            boolean active
    ) {
        AtomicBoolean unlockedNow = new AtomicBoolean();
        CompletableFuture<Void> saved = stateManager.update(
                state -> {
                    PlayerStealthState player = state.player(playerId);
                    long accumulated = Math.addExact(player.accumulatedMillis(), elapsedMillis);
                    // Unlocking is sticky: once set, it stays set even if the threshold later
                    // rises. Example: threshold 600,000 ms, stored 599,500 ms plus 1,000 ms gives
                    // 600,500 ms, which unlocks.
                    boolean unlocked = player.unlocked() || accumulated >= unlockThresholdMillis;
                    // True only on the locked-to-unlocked transition, so later records do not
                    // notify again.
                    unlockedNow.set(unlocked && !player.unlocked());
                    PlayerStealthState updated = new PlayerStealthState(
                            playerId,
                            playerName,
                            accumulated,
                            unlocked,
                            player.preparedLogin(),
                            player.concealed(),
                            active ? qualifyingSince : null,
                            player.unknownFields()
                    );
                    return state.withPlayer(updated);
                }
        );
        // The flag is read only after the save future completes, and a failed save skips the
        // notifier.
        return saved.thenRun(() -> {
            if (unlockedNow.get()) {
                unlockNotifier.accept(playerId);
            }
        });
    }

    private static long elapsedMillis(ActiveInterval interval, long nowNanos) {
        if (interval == null) {
            return 0L;
        }
        // Negative differences are clamped to zero, and the conversion truncates to whole
        // milliseconds.
        long elapsedNanos = Math.max(0L, nowNanos - interval.startedNanos());
        return Duration.ofNanos(elapsedNanos).toMillis();
    }

    private record ActiveInterval(long startedNanos, Instant startedAt, String playerName) {
    }
}
