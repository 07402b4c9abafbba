/*
 * Sends the server's full sets of unlocked mob types, player morphs and variants to the client,
 * which discards its own sets and rebuilds them from these. The wire holds three sections in a
 * fixed order, each a count followed by that many entries: mob ids, player morph tags, then pairs
 * of a variant's type id and its tag. decode must read in exactly this order. handle clears all
 * three client sets before unlocking, so anything the client had that is missing here is removed.
 */
package morph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Server -> client: every unlocked mob, player morph and variant; replaces the client's lists. */
public class SyncUnlockedMorphsPacket {
    private final Set<EntityType<?>> morphs;
    private final Set<PlayerMorphData> players;
    private final Set<MorphVariant> variants;

    public SyncUnlockedMorphsPacket(Set<EntityType<?>> morphs, Set<PlayerMorphData> players, Set<MorphVariant> variants) {
        // Copies, so later changes to the caller's sets are not sent. Null becomes empty.
        this.morphs = morphs == null ? new HashSet<>() : new HashSet<>(morphs);
        this.players = players == null ? new HashSet<>() : new HashSet<>(players);
        this.variants = variants == null ? new HashSet<>() : new HashSet<>(variants);
    }

    /**
     * Types without a registry id cannot be named on the wire and are left out; the counts are
     * written for what is actually sent.
     */
    public static void encode(SyncUnlockedMorphsPacket msg, FriendlyByteBuf buf) {
        List<String> ids = new ArrayList<>();
        for (EntityType<?> type : msg.morphs) {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (key != null) ids.add(key.toString());
        }
        // The count comes from the filtered list, so it always equals the number of strings that
        // follow. For example, five types with one unregistered write 4 and then four ids.
        buf.m_130130_(ids.size());
        // The 256 limit must match the one decode reads with.
        for (String id : ids) buf.m_130072_(id, 256);

        // Player entries are not filtered, so this count is the set's size and each entry writes
        // exactly one tag.
        buf.m_130130_(msg.players.size());
        for (PlayerMorphData data : msg.players) buf.m_130079_(data.serializeNBT());

        List<MorphVariant> named = new ArrayList<>();
        for (MorphVariant v : msg.variants) {
            if (ForgeRegistries.ENTITY_TYPES.getKey(v.getType()) != null) named.add(v);
        }
        buf.m_130130_(named.size());
        for (MorphVariant v : named) {
            // The second lookup cannot return null, because the loop above kept only types with a
            // key.
            buf.m_130072_(ForgeRegistries.ENTITY_TYPES.getKey(v.getType()).toString(), 256);
            // A missing tag is written as an empty one, so decode always finds a tag after each id
            // and the stream stays aligned.
            buf.m_130079_(v.getNbtData() == null ? new CompoundTag() : v.getNbtData());
        }
    }

    /** Reads in encode's order; ids this side does not know are dropped. */
    public static SyncUnlockedMorphsPacket decode(FriendlyByteBuf buf) {
        Set<EntityType<?>> morphs = new HashSet<>();
        int morphCount = buf.m_130242_();
        for (int i = 0; i < morphCount; i++) {
            // An unknown id has still been read from the buffer before it is dropped, so the
            // entries after it stay aligned.
            EntityType<?> type = typeOf(buf.m_130136_(256));
            if (type != null) morphs.add(type);
        }
        Set<PlayerMorphData> players = new HashSet<>();
        int playerCount = buf.m_130242_();
        for (int i = 0; i < playerCount; i++) {
            CompoundTag tag = buf.m_130260_();
            if (tag != null) players.add(PlayerMorphData.deserializeNBT(tag));
        }
        Set<MorphVariant> variants = new HashSet<>();
        int variantCount = buf.m_130242_();
        for (int i = 0; i < variantCount; i++) {
            EntityType<?> type = typeOf(buf.m_130136_(256));
            // The tag is read even when the type is unknown, so the next pair starts at the right
            // place.
            CompoundTag nbt = buf.m_130260_();
            if (type != null) variants.add(new MorphVariant(type, nbt == null ? new CompoundTag() : nbt));
        }
        return new SyncUnlockedMorphsPacket(morphs, players, variants);
    }

    private static EntityType<?> typeOf(String id) {
        // A malformed id or an unregistered one makes this return null, and its callers skip the
        // entry.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null || !ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return null;
        return ForgeRegistries.ENTITY_TYPES.getValue(rl);
    }

    public static void handle(SyncUnlockedMorphsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client dist, on the main thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Minecraft mc = Minecraft.m_91087_();
            // With no client player, the update is dropped rather than queued.
            if (mc.f_91074_ == null) return;
            mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Clearing first turns the unlocks below into a full replacement rather than a
                // merge.
                cap.clearUnlockedMorphs();
                cap.clearUnlockedPlayers();
                cap.clearUnlockedVariants();
                for (EntityType<?> type : msg.morphs) cap.unlock(type);
                for (PlayerMorphData data : msg.players) cap.unlockPlayer(data);
                for (MorphVariant v : msg.variants) cap.unlockVariant(v);
            });
        }));
        ctx.get().setPacketHandled(true);
    }
}
