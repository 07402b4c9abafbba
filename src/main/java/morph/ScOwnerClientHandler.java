package morph;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client side of the SecurityCraft owner disguise ("scOwner"): while the local player wears a
 * player form, hitting a SecurityCraft block asks the server to break it (ScBreakBlockPacket) and
 * right-clicking a SecurityCraft door asks it to open or close the door (ScOpenDoorPacket). The
 * server checks that the block's owner is the worn player. Registered on the game bus as a class.
 */
public final class ScOwnerClientHandler {

    private static final String SC_NAMESPACE = "securitycraft";
    /** Holding the attack key repeats the hit every tick; one request per block this often. */
    private static final int BREAK_REPEAT_TICKS = 10;

    private static BlockPos lastBreakPos = null;
    private static long lastBreakTick = Long.MIN_VALUE;

    private ScOwnerClientHandler() {}

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Level level = event.getLevel();
        if (!disguised(event.getEntity(), level) || !isSecurityCraft(level, event.getPos())) return;
        BlockPos pos = event.getPos();
        long now = level.m_46467_();
        if (pos.equals(lastBreakPos) && now - lastBreakTick < BREAK_REPEAT_TICKS) {
            event.setCanceled(true);
            return;
        }
        lastBreakPos = pos.m_7949_();
        lastBreakTick = now;
        NetworkHandler.CHANNEL.sendToServer(new ScBreakBlockPacket(pos));
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        if (!disguised(event.getEntity(), level) || !isSecurityCraft(level, event.getPos())) return;
        if (!(level.m_8055_(event.getPos()).m_60734_() instanceof DoorBlock)) return;
        NetworkHandler.CHANNEL.sendToServer(new ScOpenDoorPacket(event.getPos()));
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** The client-side player wears a player form. */
    private static boolean disguised(Player player, Level level) {
        if (player == null || level == null || !level.f_46443_) return false;
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        return cap != null && cap.getCurrentPlayerMorph() != null;
    }

    private static boolean isSecurityCraft(Level level, BlockPos pos) {
        if (pos == null) return false;
        Block block = level.m_8055_(pos).m_60734_();
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
        return key != null && SC_NAMESPACE.equals(key.m_135827_());
    }
}
