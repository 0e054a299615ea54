/*
 * Implements TabListController by building player info packets with ProtocolLib and sending each
 * one to a single observer, so only that observer's tab list changes. remove names one UUID in a
 * PLAYER_INFO_REMOVE packet; add builds a PLAYER_INFO entry from the target's current ping, game
 * mode, profile and list name. No state is kept between calls.
 */
package games.dmg.spigotstealth;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;

import org.bukkit.entity.Player;

/**
 * Changes one observer's tab list with player info packets; the target stays in the world.
 */
public final class ProtocolLibTabListController implements TabListController {

    private final ProtocolManager protocolManager;

    public ProtocolLibTabListController(ProtocolManager protocolManager) {
        // Fails at construction with a NullPointerException that names protocolManager, rather
        // than later when a packet is first created.
        this.protocolManager = Objects.requireNonNull(protocolManager, "protocolManager");
    }

    @Override
    public void remove(Player observer, UUID playerId) {
        PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        // Removal needs only the UUID, so it also works for a player who is no longer online; the
        // list always holds exactly one ID.
        packet.getUUIDLists().write(0, List.of(playerId));
        protocolManager.sendServerPacket(observer, packet);
    }

    @Override
    public void add(Player observer, Player target) {
        PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.PLAYER_INFO);
        // UPDATE_LISTED makes the client apply the listed flag, which is set to true in the entry
        // below, alongside the new entry.
        packet.getPlayerInfoActions().write(0, EnumSet.of(
                EnumWrappers.PlayerInfoAction.ADD_PLAYER,
                EnumWrappers.PlayerInfoAction.UPDATE_LISTED
        ));
        // The entries are the packet's second list field; the first holds no player data.
        packet.getPlayerInfoDataLists().write(1, List.of(new PlayerInfoData(
                target.getUniqueId(),
                target.getPing(),
                true,
                EnumWrappers.NativeGameMode.fromBukkit(target.getGameMode()),
                WrappedGameProfile.fromPlayer(target),
                WrappedChatComponent.fromText(target.getPlayerListName())
        )));
        // Sent to the observer alone; other players' tab lists keep the target.
        protocolManager.sendServerPacket(observer, packet);
    }
}
