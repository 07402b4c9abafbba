package morph;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client -> server: toggle a favorite, either a mob by its id or an unlocked player morph by the
 * player's name. The server answers with the full favorite list.
 */
public class ToggleFavoritePacket {
    /** Set for a mob favorite, null for a player favorite. */
    @Nullable private final ResourceLocation mobId;
    /** Set for a player favorite, null for a mob favorite. */
    @Nullable private final String playerName;

    public ToggleFavoritePacket(ResourceLocation mobId) {
        this.mobId = mobId;
        this.playerName = null;
    }

    public ToggleFavoritePacket(String playerName) {
        this.mobId = null;
        this.playerName = playerName == null ? "" : playerName;
    }

    /**
     * A flag tells which of the two follows: true for a mob id, false for a player name.
     */
    public static void encode(ToggleFavoritePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.mobId != null);
        if (msg.mobId != null) {
            buf.m_130072_(msg.mobId.toString(), 256);
        } else {
            buf.m_130072_(msg.playerName, 256);
        }
    }

    public static ToggleFavoritePacket decode(FriendlyByteBuf buf) {
        if (buf.readBoolean()) {
            return new ToggleFavoritePacket(ResourceLocation.m_135820_(buf.m_130136_(256)));
        }
        return new ToggleFavoritePacket(buf.m_130136_(256));
    }

    public static void handle(ToggleFavoritePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // Packets received on the client are ignored.
            if (!context.getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = context.getSender();
            if (player == null) return;
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                if (msg.playerName == null) {
                    // An id that failed to parse or is not a registered type toggles nothing.
                    if (msg.mobId == null || !ForgeRegistries.ENTITY_TYPES.containsKey(msg.mobId)) return;
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(msg.mobId);
                    if (type == null) return;
                    cap.toggleFavorite(type);
                } else {
                    // Only an unlocked player morph of that name can be a favorite.
                    PlayerMorphData match = null;
                    for (PlayerMorphData data : cap.getUnlockedPlayerMorphs()) {
                        if (msg.playerName.equals(data.getPlayerName())) {
                            match = data;
                            break;
                        }
                    }
                    if (match == null) return;
                    cap.toggleFavorite(match);
                }
                // The menu toggles its own copy first and the favorite key does not, so the
                // server's list is sent back either way.
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        SyncFavoritesPacket.fromCapability(cap));
            });
        });
        context.setPacketHandled(true);
    }
}
