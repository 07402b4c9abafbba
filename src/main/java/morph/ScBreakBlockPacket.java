package morph;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: break a SecurityCraft block owned by the player whose form the sender wears.
 * The server checks the disguise, the reach and the owner before breaking it.
 */
public class ScBreakBlockPacket {
    /** Same squared reach for breaking and for doors: 8 blocks from the block's centre. */
    static final double MAX_REACH_SQR = 64.0D;

    private final BlockPos pos;

    public ScBreakBlockPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ScBreakBlockPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.pos.m_121878_());
    }

    public static ScBreakBlockPacket decode(FriendlyByteBuf buf) {
        return new ScBreakBlockPacket(BlockPos.m_122022_(buf.readLong()));
    }

    public static void handle(ScBreakBlockPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = ctx.get().getSender();
            if (!ownedByDisguise(player, msg.pos)) return;
            // Dropped as if the owner broke it.
            player.m_9236_().m_46953_(msg.pos, true, player);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * True when the living, non-spectating sender wears a player morph (as registered in
     * SecurityCraftIdentityStore), the block is loaded and within reach, and its block entity's
     * SecurityCraft owner is that morph's player. The owner is read by reflection; without
     * SecurityCraft no block has one and this is false.
     */
    static boolean ownedByDisguise(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !player.m_6084_() || player.m_5833_()) return false;
        PlayerMorphData disguise = SecurityCraftIdentityStore.getMorphIdentity(player.m_20148_());
        if (disguise == null) return false;
        Level level = player.m_9236_();
        if (!level.m_46749_(pos)) return false;
        if (player.m_20238_(Vec3.m_82512_(pos)) > MAX_REACH_SQR) return false;
        return ownerIs(level.m_7702_(pos), disguise.getPlayerUUID());
    }

    private static boolean ownerIs(BlockEntity blockEntity, UUID uuid) {
        if (blockEntity == null || uuid == null) return false;
        try {
            Object owner = blockEntity.getClass().getMethod("getOwner").invoke(blockEntity);
            if (owner == null) return false;
            Object ownerId = owner.getClass().getMethod("getUUID").invoke(owner);
            return ownerId != null && uuid.toString().equals(ownerId.toString());
        } catch (Throwable notOwnable) {
            // Not a SecurityCraft block entity, or SecurityCraft is absent.
            return false;
        }
    }
}
