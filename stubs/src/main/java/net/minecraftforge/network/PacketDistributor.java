// Stand-in for net.minecraftforge.network.PacketDistributor (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who gets a message sent to clients. There is one client here (see SimpleChannel.connectedPlayer), so a
 * target only has to say whether that client's player is among its receivers.
 */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            (player, client) -> player == client);
    /** Every player that sees the entity (not the entity itself). */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
            (entity, client) -> entity != client && entity.m_9236_() == client.m_9236_());
    /** Every player that sees the entity, and the entity if it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
            (entity, client) -> entity == client || entity.m_9236_() == client.m_9236_());
    /** Every player. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((none, client) -> true);

    interface Receives<T> {
        boolean test(T arg, ServerPlayer client);
    }

    private final Receives<T> receives;

    private PacketDistributor(Receives<T> receives) {
        this.receives = receives;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(client -> receives.test(input.get(), client));
    }

    public PacketTarget noArg() {
        return new PacketTarget(client -> receives.test(null, client));
    }

    public static class PacketTarget {
        private final java.util.function.Predicate<ServerPlayer> includes;

        PacketTarget(java.util.function.Predicate<ServerPlayer> includes) {
            this.includes = includes;
        }

        /** True when the given client player is among the receivers. */
        public boolean includes(ServerPlayer client) {
            return includes.test(client);
        }
    }
}
