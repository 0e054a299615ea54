/*
 * Plugin entry point that wires the stealth services together. onEnable parses the configuration
 * and loads saved state asynchronously. Once loading succeeds, finishInitialization runs on the
 * main thread to build the services, register the listeners and commands, and start repeating
 * tasks for interval checkpoints, tab-list refreshes and periodic saves. onDisable reverses this:
 * it reveals concealed players, stops and saves all running intervals, then closes the state
 * manager. Each service field stays null until finishInitialization runs, so shutdown checks the
 * fields before using them.
 */
package games.dmg.spigotstealth;

import com.comphenix.protocol.ProtocolLibrary;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class SpigotStealthPlugin extends JavaPlugin {

    private CompletableFuture<StealthStateManager> stateManagerFuture;
    private StealthSettings settings;
    private QualifyingInvisibilityService progression;
    private StealthSessionService sessions;
    private IdentityPresentation identityPresentation;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            // getValues(true) includes nested section keys as dotted paths; a rejected value
            // disables the plugin before any state is loaded.
            settings = StealthSettings.from(getConfig().getValues(true));
        } catch (IllegalArgumentException exception) {
            getLogger().severe("Invalid Spigot Stealth configuration: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        Path stateFile = getDataFolder().toPath().resolve("state.yml");
        stateManagerFuture = StealthStateManager.load(new YamlStealthStateRepository(stateFile));
        // The callback may run off the main thread, so both disabling and initialization are
        // scheduled back onto it with runTask.
        stateManagerFuture.whenComplete((manager, failure) -> {
            if (failure != null) {
                getLogger().severe("Unable to load Spigot Stealth state: " + rootMessage(failure));
                getServer().getScheduler().runTask(this,
                        () -> getServer().getPluginManager().disablePlugin(this));
                return;
            }
            getServer().getScheduler().runTask(this, () -> finishInitialization(manager));
        });
    }

    @Override
    public void onDisable() {
        // Concealed players are revealed and their sessions ended, so their teams are unregistered
        // and their tab entries re-added before the plugin unloads.
        if (identityPresentation != null && sessions != null) {
            for (Player player : getServer().getOnlinePlayers()) {
                if (sessions.isConcealed(player.getUniqueId())) {
                    identityPresentation.reveal(player);
                    sessions.endConcealment(player.getUniqueId());
                }
            }
        }
        if (progression != null) {
            // Blocks until running intervals are saved, so their time is stored before the manager
            // closes. A failed save is logged and the manager still closes.
            logSaveFailure(progression.stopAll()).join();
        }
        // A load that is still running or has failed is skipped, since join would block or throw.
        if (stateManagerFuture != null
                && stateManagerFuture.isDone()
                && !stateManagerFuture.isCompletedExceptionally()) {
            stateManagerFuture.join().close();
        }
    }

    /**
     * Null until the configuration parses.
     */
    public StealthSettings settings() {
        return settings;
    }

    private void finishInitialization(StealthStateManager manager) {
        // Hops any task onto the main server thread; the notifier and the admin command share it.
        Consumer<Runnable> mainThread = runnable -> getServer().getScheduler().runTask(this, runnable);
        BukkitUnlockNotifier notifier = new BukkitUnlockNotifier(
                getServer()::getPlayer,
                mainThread,
                settings.unlockedMessage()
        );
        progression = new QualifyingInvisibilityService(
                manager,
                settings.unlockThreshold(),
                System::nanoTime,
                notifier
        );
        sessions = new StealthSessionService(manager, progression);
        identityPresentation = new BukkitIdentityPresentation(
                getServer()::getOnlinePlayers,
                Objects.requireNonNull(getServer().getScoreboardManager(), "scoreboard manager").getMainScoreboard(),
                new ProtocolLibTabListController(ProtocolLibrary.getProtocolManager())
        );

        // Listeners are registered only here, so events that happen before state finishes loading
        // are not seen.
        getServer().getPluginManager().registerEvents(
                new InvisibilityEffectListener(progression, Clock.systemUTC()),
                this
        );
        getServer().getPluginManager().registerEvents(
                new StealthSessionListener(sessions, identityPresentation, settings.concealedMessage()),
                this
        );
        PluginCommand stealthPluginCommand = Objects.requireNonNull(getCommand("stealth"), "stealth command");
        StealthCommand stealthCommand = new StealthCommand(manager, progression, settings);
        stealthPluginCommand.setExecutor(stealthCommand);
        stealthPluginCommand.setTabCompleter(stealthCommand);

        StealthAdministrationService administration = new StealthAdministrationService(
                manager,
                progression,
                identityPresentation,
                notifier,
                getServer()::getOnlinePlayers
        );
        // Reads the manager's current snapshot on each lookup rather than one captured now.
        KnownPlayerResolver resolver = new KnownPlayerResolver(
                manager::snapshot,
                getServer()::getOnlinePlayers
        );
        PluginCommand stealthAdminPluginCommand = Objects.requireNonNull(getCommand("stealthadmin"), "stealthadmin command");
        StealthAdminCommand stealthAdminCommand = new StealthAdminCommand(
                administration,
                resolver,
                mainThread,
                getLogger()::info,
                settings.unlockThreshold()
        );
        stealthAdminPluginCommand.setExecutor(stealthAdminCommand);
        stealthAdminPluginCommand.setTabCompleter(stealthAdminCommand);

        // Every 20 ticks, about one second at the normal rate, each running interval is
        // checkpointed; failures are logged and not awaited.
        getServer().getScheduler().runTaskTimer(this, ignored -> {
            for (UUID playerId : progression.activePlayerIds()) {
                logSaveFailure(progression.checkpoint(playerId));
            }
        }, 20L, 20L);
        // Reapplies tab-list removals each second, which covers observers who joined after a
        // player was concealed.
        getServer().getScheduler().runTaskTimer(this, ignored -> {
            for (Player observer : getServer().getOnlinePlayers()) {
                identityPresentation.refreshForObserver(observer);
            }
        }, 20L, 20L);
        // A full save runs every 6,000 ticks, about five minutes at 20 ticks per second, alongside
        // the per-interval updates.
        getServer().getScheduler().runTaskTimer(
                this,
                ignored -> logSaveFailure(manager.save()),
                6_000L,
                6_000L
        );
        getLogger().info("Spigot Stealth enabled");
    }

    private CompletableFuture<Void> logSaveFailure(CompletableFuture<Void> save) {
        // Turns a failed save into a log line and a normal completion, so joins and callers do not
        // see the exception.
        return save.exceptionally(failure -> {
            getLogger().severe("Unable to save Spigot Stealth state: " + rootMessage(failure));
            return null;
        });
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // Strips CompletionException wrappers. For example, one wrapping an IOException with
        // message "disk full" yields "disk full", and a cause with no message yields its class
        // name, such as "NullPointerException".
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
