package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Packet used to synchronize the ghost state between the client and server.
 * The server applies the toggle and echoes it back to the sending player.
 */
public class GhostModeTogglePacket {

    /** Whether ghost mode should be active (true) or inactive (false). */
    private final boolean enabled;

    /**
     * Tracks which players currently have ghost mode activated.
     * Keyed by player UUID, value is always true.
     */
    public static final Map<UUID, Boolean> GHOST_MODE_ACTIVE = new ConcurrentHashMap<>();

    /**
     * Constructs a new GhostModeTogglePacket with the given state.
     *
     * @param enabled True to enable ghost mode, false to disable
     */
    public GhostModeTogglePacket(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the ghost mode state carried by this packet.
     *
     * @return True if ghost mode should be active
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Encodes this packet into the given {@link FriendlyByteBuf}.
     *
     * @param msg The packet to encode
     * @param buf The byte buffer to write into
     */
    public static void encode(GhostModeTogglePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
    }

    /**
     * Decodes a {@link GhostModeTogglePacket} from the given {@link FriendlyByteBuf}.
     *
     * @param buf The byte buffer to read from
     * @return A new GhostModeTogglePacket instance
     */
    public static GhostModeTogglePacket decode(FriendlyByteBuf buf) {
        return new GhostModeTogglePacket(buf.readBoolean());
    }

    /**
     * Handles receipt of this packet on both client and server.
     * On server: applies the state if the player has a ghost morph and echoes it to the sender.
     * On client: updates local ghost mode state.
     *
     * @param msg The received packet
     * @param ctx The network context supplier providing the sender
     */
    public static void handle(GhostModeTogglePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The state change runs later on the game thread; the handled flag below is set at once,
        // before this work runs.
        c.enqueueWork(() -> {
            if (c.getDirection().getReceptionSide().isServer()) {
                ServerPlayer sp = c.getSender();
                if (sp == null) return;

                // Returns before the echo, so the sender gets no reply in this case.
                if (sp.m_5833_()) return;  // Spectators are left alone
                // Server: Check if player actually has an active ghost morph
                sp.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                    EntityType<?> morphType = cap.getCurrentMorph();
                    if (morphType == null || !MorphCommonEventHandler.isGhostMorph(morphType)) {
                        // Server: Player has no active ghost morph, reject the toggle
                        return;
                    }

                    // Server: Update no-clip and gravity
                    boolean newState = msg.isEnabled();
                    // The field and the call are both set from the requested state, the same pair
                    // the client applies on receipt.
                    sp.f_19794_ = newState;
                    sp.m_20242_(newState);

                    // Server: Update ghost mode tracking
                    if (newState) {
                        GHOST_MODE_ACTIVE.put(sp.m_20148_(), true);
                        // Reset fall distance
                        sp.m_183634_();
                    } else {
                        GHOST_MODE_ACTIVE.remove(sp.m_20148_());
                        // If we're currently stuck inside any block, correct upward to first free slot
                        try {
                            // Only when the first check fails. The player's box is shifted up 1 to
                            // 32 blocks and the player moves by the first offset that passes. For
                            // example, a pass at dy=3 raises Y by 3. If none passes, the position
                            // is unchanged. Any exception is swallowed so the toggle itself
                            // stands.
                            if (!sp.m_9236_().m_45786_(sp)) {
                                for (int dy = 1; dy <= 32; dy++) {
                                    AABB box = sp.m_20191_().m_82386_(0, dy, 0);
                                    if (sp.m_9236_().m_45756_(sp, box)) {
                                        sp.m_6021_(sp.m_20185_(), sp.m_20186_() + dy, sp.m_20189_());
                                        // Reset fall distance
                                        sp.m_183634_();
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                });


                // Server: Echo the resulting state back to the sending player so its client applies it
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new GhostModeTogglePacket(isGhostModeActive(sp)));
            } else {
                // Client: Apply on the game thread
                Minecraft mc = Minecraft.m_91087_();
                // The echo can arrive while no local player exists; it is dropped then.
                if (mc.f_91074_ == null) return;
                // Spectators don't need state changes
                if (mc.f_91074_.m_5833_()) {
                    return;
                }
                mc.f_91074_.f_19794_ = msg.isEnabled();
                mc.f_91074_.m_20242_(msg.isEnabled());
                if (msg.isEnabled()) {
                    GHOST_MODE_ACTIVE.put(mc.f_91074_.m_20148_(), true);
                    // Reset fall distance
                    mc.f_91074_.m_183634_();
                } else {
                    GHOST_MODE_ACTIVE.remove(mc.f_91074_.m_20148_());
                }

            }
        });
        c.setPacketHandled(true);
    }

    /**
     * Checks whether the given player currently has ghost mode active.
     *
     * @param player The player to check
     * @return True if the player is in ghost mode
     */
    public static boolean isGhostModeActive(Player player) {
        // Only key presence matters; the stored value is never read.
        return player != null && GHOST_MODE_ACTIVE.containsKey(player.m_20148_());
    }

    /**
     * Forcibly deactivates ghost mode for the given player.
     *
     * @param player The player to deactivate ghost mode for
     */
    public static void deactivate(Player player) {
        if (player == null) return;
        GHOST_MODE_ACTIVE.remove(player.m_20148_());
        // The map entry is removed for every player, but the two flags are left untouched when
        // this check is true.
        if (player.m_5833_()) return;
        player.f_19794_ = false;
        player.m_20242_(false);
    }
}
