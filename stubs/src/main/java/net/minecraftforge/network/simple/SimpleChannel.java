// Stand-in for net.minecraftforge.network.simple.SimpleChannel (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A message channel between the one client and the server of this process (as in single player).
 * Every message is really written into a FriendlyByteBuf (its id byte first), read back by its decoder
 * and handed to its handler on the other side, at once and on the caller's thread.
 *
 * <p>Hook for the host: {@link #connectedPlayer} gives the server-side player of the local client. It is
 * the sender of sendToServer messages, and send() reaches the client only when that player is among the
 * target's receivers. While it gives null (no client connected) nothing is delivered.
 */
public class SimpleChannel {
    /** Set by the host: the server-side player of the client in this process, or null when none is connected. */
    public static Supplier<ServerPlayer> connectedPlayer = () -> null;

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Invalid discriminator " + index + " on " + name);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate discriminator " + index + " on " + name);
        Message<MSG> message = new Message<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, message);
        byType.put(messageType, message);
    }

    /** From the client to the server; the handler's context names the client's player as sender. */
    public <MSG> void sendToServer(MSG message) {
        ServerPlayer player = connectedPlayer.get();
        if (player == null) return;
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player));
    }

    /** From the server to the clients the target names; here the one client, when it is among them. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        ServerPlayer player = connectedPlayer.get();
        if (player == null || !target.includes(player)) return;
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkEvent.Context context) {
        Message<MSG> out = (Message<MSG>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(out.index());
        out.encoder().accept(message, new FriendlyByteBuf(raw));

        int index = raw.readUnsignedByte();
        Message<Object> in = (Message<Object>) byIndex.get(index);
        Object decoded = in.decoder().apply(new FriendlyByteBuf(raw));
        in.handler().accept(decoded, () -> context);
    }
}
