package morph;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: open or close a SecurityCraft door owned by the player whose form the sender
 * wears. The same checks as {@link ScBreakBlockPacket} apply.
 */
public class ScOpenDoorPacket {
    private final BlockPos pos;

    public ScOpenDoorPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(ScOpenDoorPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.pos.m_121878_());
    }

    public static ScOpenDoorPacket decode(FriendlyByteBuf buf) {
        return new ScOpenDoorPacket(BlockPos.m_122022_(buf.readLong()));
    }

    public static void handle(ScOpenDoorPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (!ctx.get().getDirection().getReceptionSide().isServer()) return;
            ServerPlayer player = ctx.get().getSender();
            if (!ScBreakBlockPacket.ownedByDisguise(player, msg.pos)) return;
            Level level = player.m_9236_();
            BlockState state = level.m_8055_(msg.pos);
            // Each click flips the door; both halves follow.
            if (state.m_60734_() instanceof DoorBlock door) {
                door.m_153165_(player, level, state, msg.pos, !door.m_52815_(state));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
