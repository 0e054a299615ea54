/*
 * Applies stealth state to players as they join, quit and respawn. On join it asks the session
 * service whether this login is concealed, then hides or shows the player to match. Quitting
 * reveals the player before the session is closed, and respawning re-applies concealment.
 */
package games.dmg.spigotstealth;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class StealthSessionListener implements Listener {
    private final StealthSessionService sessions;
    private final IdentityPresentation presentation;
    private final String concealedMessage;

    public StealthSessionListener(
        StealthSessionService sessions,
        IdentityPresentation presentation,
        String concealedMessage
    ) {
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.presentation = Objects.requireNonNull(presentation, "presentation");
        this.concealedMessage = Objects.requireNonNull(concealedMessage, "concealedMessage");
    }

    /**
     * HIGHEST runs after lower priorities, so clearing the join message here overrides what
     * earlier handlers set.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The concealment decision is used at once; the save held in the transition is not
        // awaited.
        StealthSessionService.LoginTransition transition =
            sessions.login(player.getUniqueId(), player.getName());
        if (transition.concealed()) {
            event.setJoinMessage(null);
            presentation.conceal(player);
            player.sendMessage(concealedMessage);
        } else {
            presentation.reveal(player);
        }
        // Runs for concealed and revealed joins alike.
        presentation.refreshForObserver(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        presentation.reveal(event.getPlayer());
        sessions.disconnect(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // Reads the stored concealed flag from the current snapshot.
        if (sessions.isConcealed(event.getPlayer().getUniqueId())) {
            presentation.conceal(event.getPlayer());
        }
    }
}
