/*
 * Keeps the current stealth state in memory and writes each new version to the repository on one
 * background thread. Readers take the latest snapshot without locking. update applies a change at
 * once and returns a future for its save, while save rewrites the current state. Because all
 * writes go to a single-thread executor, saves run in submission order, and close writes the final
 * state before stopping that thread.
 */
package games.dmg.spigotstealth;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

public final class StealthStateManager implements AutoCloseable {
    private final StealthStateRepository repository;
    /**
     * The current state, replaced whole by update and read by snapshot.
     */
    private final AtomicReference<PersistentStealthState> state;
    private final ExecutorService ioExecutor;

    public StealthStateManager(
        StealthStateRepository repository,
        PersistentStealthState initialState
    ) {
        // Each manager owns its own I/O executor.
        this(repository, initialState, newIoExecutor());
    }

    private StealthStateManager(
        StealthStateRepository repository,
        PersistentStealthState initialState,
        ExecutorService ioExecutor
    ) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.state = new AtomicReference<>(Objects.requireNonNull(initialState, "initialState"));
        this.ioExecutor = ioExecutor;
    }

    public static CompletableFuture<StealthStateManager> load(StealthStateRepository repository) {
        Objects.requireNonNull(repository, "repository");
        // The same executor runs the load and then all of the manager's saves.
        ExecutorService executor = newIoExecutor();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new StealthStateManager(repository, repository.load(), executor);
            } catch (IOException exception) {
                // On a load failure the new executor is shut down so its thread does not linger,
                // and the returned future fails with the IOException as its cause.
                executor.shutdown();
                throw new CompletionException(exception);
            }
        }, executor);
    }

    public PersistentStealthState snapshot() {
        // Takes no lock, so callers see the latest state published by update, which may be
        // replaced right afterwards.
        return state.get();
    }

    public synchronized CompletableFuture<Void> update(UnaryOperator<PersistentStealthState> operation) {
        // Applied synchronously. Synchronized with save, so updates from other threads queue their
        // snapshots in the order they were made.
        PersistentStealthState updated = state.updateAndGet(operation);
        return persist(updated);
    }

    public synchronized CompletableFuture<Void> save() {
        return persist(state.get());
    }

    /**
     * Saves the snapshot it was given, not whatever is current when the task runs, and an
     * IOException fails the returned future.
     */
    private CompletableFuture<Void> persist(PersistentStealthState snapshot) {
        return CompletableFuture.runAsync(() -> {
            try {
                repository.save(snapshot);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, ioExecutor);
    }

    @Override
    public void close() {
        // Blocks the caller until the final save finishes, then waits up to 10 seconds for pending
        // work. The executor shuts down even when the final save fails.
        try {
            save().join();
        } finally {
            ioExecutor.shutdown();
        }
        try {
            if (!ioExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                ioExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            ioExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Uses a daemon thread, so a pending save does not keep the JVM running.
     */
    private static ExecutorService newIoExecutor() {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "spigot-stealth-state-io");
            thread.setDaemon(true);
            return thread;
        });
    }
}
