package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: start or abort the kill-absorb scene of a player. A start carries the victim's
 * type, variant, position, rotation and size, the scene length, the style and whether the victim
 * was too far to be pulled in ({@code remote}). An abort carries only the player's entity id.
 *
 * <p>The client keeps the running scene per player entity id; {@link MorphAbsorbFx} draws it.</p>
 */
public final class MorphAbsorbPacket {

    /** Client copy of the running scenes, by player entity id. */
    private static final Map<Integer, MorphAbsorbPacket> SCENES = new ConcurrentHashMap<>();

    /** True for an abort, which carries only the player's entity id. */
    public final boolean aborted;
    public final int playerEntityId;
    public final String typeId;
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float bodyYaw;
    public final float width;
    public final float height;
    public final int ticks;
    public final int styleIndex;
    public final boolean remote;
    /** Null when the victim has no variant. */
    @Nullable public final CompoundTag variantNbt;
    /** Local clock time at which this side built or read the packet; a scene's age is measured from it. */
    public final long receivedAtMillis;

    private MorphAbsorbPacket(boolean aborted, int playerEntityId, String typeId, double x, double y, double z,
                              float yaw, float bodyYaw, float width, float height, int ticks, int styleIndex,
                              boolean remote, @Nullable CompoundTag variantNbt) {
        this.aborted = aborted;
        this.playerEntityId = playerEntityId;
        this.typeId = typeId == null ? "" : typeId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.bodyYaw = bodyYaw;
        this.width = width;
        this.height = height;
        this.ticks = ticks;
        this.styleIndex = styleIndex;
        this.remote = remote;
        this.variantNbt = variantNbt;
        this.receivedAtMillis = System.currentTimeMillis();
    }

    public static MorphAbsorbPacket start(int playerEntityId, String typeId, double x, double y, double z,
                                          float yaw, float bodyYaw, float width, float height, int ticks,
                                          int styleIndex, boolean remote, @Nullable CompoundTag variantNbt) {
        return new MorphAbsorbPacket(false, playerEntityId, typeId, x, y, z, yaw, bodyYaw, width, height, ticks,
                styleIndex, remote, variantNbt);
    }

    public static MorphAbsorbPacket abort(int playerEntityId) {
        return new MorphAbsorbPacket(true, playerEntityId, "", 0, 0, 0, 0, 0, 0, 0, 0, 0, false, null);
    }

    /** The player's running scene on this client, or null when none is running or it has run out. */
    @Nullable
    public static MorphAbsorbPacket scene(int playerEntityId) {
        MorphAbsorbPacket scene = SCENES.get(playerEntityId);
        if (scene == null) return null;
        if (scene.ended()) {
            SCENES.remove(playerEntityId, scene);
            return null;
        }
        return scene;
    }

    /** Every running scene on this client. */
    public static List<MorphAbsorbPacket> scenes() {
        List<MorphAbsorbPacket> out = new ArrayList<>();
        for (Integer id : SCENES.keySet()) {
            MorphAbsorbPacket scene = scene(id);
            if (scene != null) out.add(scene);
        }
        return out;
    }

    /** 50 ms per tick. */
    private boolean ended() {
        return System.currentTimeMillis() - receivedAtMillis > ticks * 50L;
    }

    /**
     * An abort writes only its flag and the entity id; a start writes every field, the variant
     * behind a presence flag.
     */
    public static void encode(MorphAbsorbPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.aborted);
        buf.m_130130_(msg.playerEntityId);
        if (msg.aborted) return;
        buf.m_130072_(msg.typeId, 256);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.yaw);
        buf.writeFloat(msg.bodyYaw);
        buf.writeFloat(msg.width);
        buf.writeFloat(msg.height);
        buf.m_130130_(msg.ticks);
        buf.m_130130_(msg.styleIndex);
        buf.writeBoolean(msg.remote);
        buf.writeBoolean(msg.variantNbt != null);
        if (msg.variantNbt != null) buf.m_130079_(msg.variantNbt);
    }

    public static MorphAbsorbPacket decode(FriendlyByteBuf buf) {
        boolean aborted = buf.readBoolean();
        int playerEntityId = buf.m_130242_();
        if (aborted) return abort(playerEntityId);
        String typeId = buf.m_130136_(256);
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float yaw = buf.readFloat();
        float bodyYaw = buf.readFloat();
        float width = buf.readFloat();
        float height = buf.readFloat();
        int ticks = buf.m_130242_();
        int styleIndex = buf.m_130242_();
        boolean remote = buf.readBoolean();
        CompoundTag variantNbt = buf.readBoolean() ? buf.m_130260_() : null;
        return start(playerEntityId, typeId, x, y, z, yaw, bodyYaw, width, height, ticks, styleIndex, remote,
                variantNbt);
    }

    public static void handle(MorphAbsorbPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Only the client dist keeps scenes. A start replaces the player's earlier scene.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (msg.aborted) {
                SCENES.remove(msg.playerEntityId);
            } else {
                SCENES.put(msg.playerEntityId, msg);
            }
        }));
        ctx.get().setPacketHandled(true);
    }
}
