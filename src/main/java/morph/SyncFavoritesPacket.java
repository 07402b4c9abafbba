/*
 * Replaces the client's favorite mob types and favorite players with the lists sent by the server.
 * The constructor copies both lists, and fromCapability builds one from a capability's current
 * favorites. encode writes each list as a count followed by its entries: mob ids as strings of at
 * most 256 characters, and players as two longs each. decode reads these back in the same order.
 * handle then clears the client's favorites and adds each received entry, on the client
 * distribution only.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Server -> client: the favorite mobs and players; replaces the client's favorites. */
public class SyncFavoritesPacket {
    private final List<ResourceLocation> mobs;
    private final List<UUID> players;

    public SyncFavoritesPacket(List<ResourceLocation> mobs, List<UUID> players) {
        // Each list is copied into a new ArrayList, so later changes to the caller's lists do not
        // reach the packet; a null list becomes an empty one.
        this.mobs = mobs == null ? new ArrayList<>() : new ArrayList<>(mobs);
        this.players = players == null ? new ArrayList<>() : new ArrayList<>(players);
    }

    public static SyncFavoritesPacket fromCapability(IMorphCapability cap) {
        return new SyncFavoritesPacket(new ArrayList<>(cap.getFavoriteMobs()), new ArrayList<>(cap.getFavoritePlayers()));
    }

    public static void encode(SyncFavoritesPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mobs.size());
        for (ResourceLocation id : msg.mobs) buf.m_130072_(id.toString(), 256);
        buf.m_130130_(msg.players.size());
        for (UUID id : msg.players) {
            buf.writeLong(id.getMostSignificantBits());
            buf.writeLong(id.getLeastSignificantBits());
        }
    }

    public static SyncFavoritesPacket decode(FriendlyByteBuf buf) {
        List<ResourceLocation> mobs = new ArrayList<>();
        // The count comes before the entries, so a count of 2 means the next two strings are mob
        // ids and the players' count follows them.
        int mobCount = buf.m_130242_();
        for (int i = 0; i < mobCount; i++) {
            // A null result is skipped, so the decoded mob list can be shorter than mobCount.
            ResourceLocation rl = ResourceLocation.m_135820_(buf.m_130136_(256));
            if (rl != null) mobs.add(rl);
        }
        List<UUID> players = new ArrayList<>();
        int playerCount = buf.m_130242_();
        for (int i = 0; i < playerCount; i++) {
            long msb = buf.readLong();
            long lsb = buf.readLong();
            players.add(new UUID(msb, lsb));
        }
        return new SyncFavoritesPacket(mobs, players);
    }

    public static void handle(SyncFavoritesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;
            mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Clearing first makes this a full replacement, so a favorite removed on the
                // server also disappears here, and empty lists leave no favorites at all.
                cap.clearFavorites();
                // Added without the limit check, as on load; mob ids this side does not know are
                // skipped.
                for (ResourceLocation id : msg.mobs) {
                    if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) continue;
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
                    if (type != null) cap.addFavoriteUnchecked(type);
                }
                // Player UUIDs are added as received, with no lookup like the one the mob ids get.
                for (UUID id : msg.players) cap.addFavoriteUnchecked(id);
            });
        }));
        ctx.get().setPacketHandled(true);
    }
}
