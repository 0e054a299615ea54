// Stand-in for ProtocolLib's own plug-in start-up on a Minecraft server. ProtocolLib builds packets
// from the server's own classes, which the stand-in does not have, so its ProtocolManager refuses
// every call.
package com.comphenix.protocol;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.comphenix.protocol.error.BasicErrorReporter;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.NetworkMarker;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.injector.PacketConstructor;
import com.comphenix.protocol.injector.netty.WirePacket;
import com.comphenix.protocol.utility.MinecraftVersion;
import com.google.common.collect.ImmutableSet;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ProtocolLibStandIn {
    private ProtocolLibStandIn() {
    }

    /**
     * ProtocolLib may be set up once per JVM, and a JVM running tests starts several servers.
     */
    public static synchronized void setUp() {
        if (ProtocolLibrary.getProtocolManager() == null) {
            // Fixes the version at MinecraftVersion.LATEST, whereas ProtocolLib's own plug-in
            // reads it from the running server.
            MinecraftVersion.setCurrentVersion(MinecraftVersion.LATEST);
            ProtocolLibrary.init(null, null, new RefusingProtocolManager(), null, new BasicErrorReporter());
        }
    }

    /**
     * A class rather than a proxy: a proxy would initialise PacketContainer, which needs the
     * server's classes.
     */
    private static final class RefusingProtocolManager implements ProtocolManager {
        private static UnsupportedOperationException refuse(String method) {
            return new UnsupportedOperationException("ProtocolManager." + method
                + ": packets need a Minecraft server, whose classes ProtocolLib builds them from");
        }

        @Override public int getProtocolVersion(Player player) { throw refuse("getProtocolVersion"); }
        @Override public void sendServerPacket(Player player, PacketContainer packet) { throw refuse("sendServerPacket"); }
        @Override public void sendServerPacket(Player player, PacketContainer packet, boolean filters) { throw refuse("sendServerPacket"); }
        @Override public void sendServerPacket(Player player, PacketContainer packet, NetworkMarker marker, boolean filters) { throw refuse("sendServerPacket"); }
        @Override public void sendWirePacket(Player player, int id, byte[] bytes) { throw refuse("sendWirePacket"); }
        @Override public void sendWirePacket(Player player, WirePacket packet) { throw refuse("sendWirePacket"); }
        @Override public void receiveClientPacket(Player player, PacketContainer packet) { throw refuse("receiveClientPacket"); }
        @Override public void receiveClientPacket(Player player, PacketContainer packet, boolean filters) { throw refuse("receiveClientPacket"); }
        @Override public void receiveClientPacket(Player player, PacketContainer packet, NetworkMarker marker, boolean filters) { throw refuse("receiveClientPacket"); }
        @Override public void broadcastServerPacket(PacketContainer packet) { throw refuse("broadcastServerPacket"); }
        @Override public void broadcastServerPacket(PacketContainer packet, Entity entity, boolean self) { throw refuse("broadcastServerPacket"); }
        @Override public void broadcastServerPacket(PacketContainer packet, Location origin, int distance) { throw refuse("broadcastServerPacket"); }
        @Override public void broadcastServerPacket(PacketContainer packet, Collection<? extends Player> players) { throw refuse("broadcastServerPacket"); }
        /**
         * Listener calls throw as well, so a plug-in that calls addPacketListener in onEnable gets
         * an exception here, where ProtocolLib would accept the listener.
         */
        @Override public ImmutableSet<PacketListener> getPacketListeners() { throw refuse("getPacketListeners"); }
        @Override public void addPacketListener(PacketListener listener) { throw refuse("addPacketListener"); }
        @Override public void removePacketListener(PacketListener listener) { throw refuse("removePacketListener"); }
        @Override public void removePacketListeners(Plugin plugin) { throw refuse("removePacketListeners"); }
        @Override public PacketContainer createPacket(PacketType type) { throw refuse("createPacket"); }
        @Override public PacketContainer createPacket(PacketType type, boolean forceDefaults) { throw refuse("createPacket"); }
        @Override public PacketConstructor createPacketConstructor(PacketType type, Object... arguments) { throw refuse("createPacketConstructor"); }
        @Override public void updateEntity(Entity entity, List<Player> observers) { throw refuse("updateEntity"); }
        @Override public Entity getEntityFromID(World world, int id) { throw refuse("getEntityFromID"); }
        @Override public List<Player> getEntityTrackers(Entity entity) { throw refuse("getEntityTrackers"); }
        @Override public Set<PacketType> getSendingFilterTypes() { throw refuse("getSendingFilterTypes"); }
        @Override public Set<PacketType> getReceivingFilterTypes() { throw refuse("getReceivingFilterTypes"); }
        /**
         * Even these plain queries throw here, where ProtocolLib's manager returns its Minecraft
         * version and whether it has been closed.
         */
        @Override public MinecraftVersion getMinecraftVersion() { throw refuse("getMinecraftVersion"); }
        @Override public boolean isClosed() { throw refuse("isClosed"); }
        @Override public AsynchronousManager getAsynchronousManager() { throw refuse("getAsynchronousManager"); }
        @Override public void verifyWhitelist(PacketListener listener, ListeningWhitelist whitelist) { throw refuse("verifyWhitelist"); }
    }
}
