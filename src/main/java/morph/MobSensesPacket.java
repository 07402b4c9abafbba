package morph;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client: tell the client what Mob Sense effects to apply for the local
 * player right now. The same packet is used for both "activate" and "deactivate"
 * (when {@code active} is false the client clears its Mob Sense effects).
 *
 * <p>Sent by {@link MobSensesHandler} whenever the effective state changes
 * (e.g. a hunter entity enters/leaves the trigger range) and periodically.
 */
public final class MobSensesPacket {

    public final boolean active;
    public final String mobId;
    public final String overlayTexture;
    public final int overlayColor;
    public final float overlayAlpha;
    public final float shakeStrength;
    /** Remaining ticks of the current shake pulse (0 = no shake active). */
    public final int shakeTicks;
    public final boolean hunterNear;
    /** Entity id of the nearest qualifying hunter, or -1. */
    public final int hunterEntityId;
    public final float soundRadius;
    public final boolean soundVisuals;
    public final String particleId;
    public final int particleIntervalTicks;
    public final float fov;
    public final boolean fearOverlay;
    /** True while the player is angered at an enderman-type target. */
    public final boolean angered;
    /** Remaining anger ticks. */
    public final int angerTicksLeft;
    /** Entity id of the anger target, or -1. */
    public final int angerTargetId;

    public MobSensesPacket(boolean active, String mobId, String overlayTexture, int overlayColor,
                           float overlayAlpha, float shakeStrength, int shakeTicks, boolean hunterNear,
                           int hunterEntityId, float soundRadius, boolean soundVisuals,
                           String particleId, int particleIntervalTicks, float fov, boolean fearOverlay,
                           boolean angered, int angerTicksLeft, int angerTargetId) {
        this.active = active;
        // Null strings are replaced with defaults, so encode never writes a null.
        this.mobId = mobId == null ? "" : mobId;
        this.overlayTexture = overlayTexture == null ? "none" : overlayTexture;
        // Only the low 24 bits are kept. Example: 0xFF112233 becomes 0x112233. Alpha travels
        // separately as overlayAlpha.
        this.overlayColor = overlayColor & 0xFFFFFF;
        this.overlayAlpha = overlayAlpha;
        this.shakeStrength = shakeStrength;
        this.shakeTicks = shakeTicks;
        this.hunterNear = hunterNear;
        this.hunterEntityId = hunterEntityId;
        this.soundRadius = soundRadius;
        this.soundVisuals = soundVisuals;
        this.particleId = particleId == null ? "minecraft:sonic_boom" : particleId;
        this.particleIntervalTicks = particleIntervalTicks;
        this.fov = fov;
        this.fearOverlay = fearOverlay;
        this.angered = angered;
        this.angerTicksLeft = angerTicksLeft;
        this.angerTargetId = angerTargetId;
    }

    /**
     * decode returns exactly these values for every inactive packet, because only the flag goes
     * over the wire.
     */
    public static MobSensesPacket inactive() {
        return new MobSensesPacket(false, "", "none", 0, 0f, 0f, 0, false, -1, 0f,
                false, "minecraft:sonic_boom", 4, 0f, true, false, 0, -1);
    }

    public static void encode(MobSensesPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        // An inactive packet carries only the flag.
        if (!msg.active) return;
        // Field order, types and the string limits must match decode exactly. Any mismatch
        // misreads every later field.
        buf.m_130072_(msg.mobId, 128);
        buf.m_130072_(msg.overlayTexture, 24);
        buf.writeInt(msg.overlayColor);
        buf.writeFloat(msg.overlayAlpha);
        buf.writeFloat(msg.shakeStrength);
        buf.writeInt(msg.shakeTicks);
        buf.writeBoolean(msg.hunterNear);
        buf.writeInt(msg.hunterEntityId);
        buf.writeFloat(msg.soundRadius);
        buf.writeBoolean(msg.soundVisuals);
        buf.m_130072_(msg.particleId, 128);
        buf.writeInt(msg.particleIntervalTicks);
        buf.writeFloat(msg.fov);
        buf.writeBoolean(msg.fearOverlay);
        buf.writeBoolean(msg.angered);
        buf.writeInt(msg.angerTicksLeft);
        buf.writeInt(msg.angerTargetId);
    }

    public static MobSensesPacket decode(FriendlyByteBuf buf) {
        boolean active = buf.readBoolean();
        if (!active) return inactive();
        return new MobSensesPacket(
                true,
                buf.m_130136_(128),
                buf.m_130136_(24),
                buf.readInt(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readInt(),
                buf.readBoolean(),
                buf.readInt(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.m_130136_(128),
                buf.readInt(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readInt(),
                buf.readInt());
    }

    @SuppressWarnings("deprecation")
    public static void handle(MobSensesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread. DistExecutor runs MobSensesClient only on the
        // client, so a dedicated server never loads it.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> MobSensesClient.apply(msg)));
        // Marked handled at once. The queued work runs later.
        ctx.get().setPacketHandled(true);
    }
}
