/*
 * Carries a request to play the boss cinematic: entity id, stage, duration in ticks and an
 * optional name. The constructor normalises its input, and decode builds through that same
 * constructor, so received values are normalised again. encode writes the three ints, then a
 * boolean presence flag, then the name only when the flag is true, and decode mirrors that order.
 * handle queues BossCinematic.start and runs it only when the reception side is the client.
 */
package morph.boss;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: start the boss cinematic for an entity and stage. The duration
 * is at least 10 ticks; an optional name (trimmed, at most 64 chars) is sent along
 * behind a presence flag.
 */
public final class BossCinematicPacket {

    private final int entityId;
    private final int stage;
    private final int durationTicks;
    /** Optional name, or null when none was given. */
    @Nullable private final String v2Name;

    public BossCinematicPacket(int entityId, int stage, int durationTicks) {
        this(entityId, stage, durationTicks, null);
    }

    public BossCinematicPacket(int entityId, int stage, int durationTicks,
                               @Nullable String v2Name) {
        this.entityId = entityId;
        this.stage = stage;
        // For example, 3 or a negative value becomes 10, while 40 stays 40.
        this.durationTicks = Math.max(10, durationTicks);
        String name = v2Name == null ? "" : v2Name.strip();
        // "  Ash  " becomes "Ash", a null or whitespace-only name becomes null, and an
        // 80-character name keeps only its first 64 characters.
        this.v2Name = name.isEmpty() ? null : (name.length() > 64 ? name.substring(0, 64) : name);
    }

    public int getEntityId() { return entityId; }

    public int getStage() { return stage; }

    public int getDurationTicks() { return durationTicks; }

    public static void encode(BossCinematicPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130130_(msg.stage);
        buf.m_130130_(msg.durationTicks);
        // The flag tells decode whether a string follows; with no name, only false is written.
        buf.writeBoolean(msg.v2Name != null);
        if (msg.v2Name != null) {
            // The limit of 256 passed here matches the limit decode passes to m_130136_.
            buf.m_130072_(msg.v2Name, 256);
        }
    }

    public static BossCinematicPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        int stage = buf.m_130242_();
        int durationTicks = buf.m_130242_();
        // The string is read only after a true flag, which keeps the stream aligned with what
        // encode wrote.
        String v2Name = buf.readBoolean() ? buf.m_130136_(256) : null;
        return new BossCinematicPacket(entityId, stage, durationTicks, v2Name);
    }

    public static void handle(BossCinematicPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The side check runs inside the queued task, and the packet is marked handled either
            // way.
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                BossCinematic.start(msg.entityId, msg.stage, msg.durationTicks, msg.v2Name);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
