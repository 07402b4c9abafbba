package morph;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client (trackers and self): a mutant morph's death or state effect turned on or off.
 * The codes are the ones MutantMorphHandler sends: 0 death ramp begins, 5 it ends; 1/2 creeper
 * white flash on/off; 3/4 zombie downed on/off. The client keeps which effects are on per player.
 */
public class MutantDeathAnimPacket {
    public static final int FX_DEATH_RAMP = 0;
    public static final int FX_CREEPER_WHITE_ON = 1;
    public static final int FX_CREEPER_WHITE_OFF = 2;
    public static final int FX_ZOMBIE_DOWNED_ON = 3;
    public static final int FX_ZOMBIE_DOWNED_OFF = 4;
    public static final int FX_DEATH_RAMP_END = 5;

    /** Client copy: the "on" codes (0, 1, 3) currently active per player UUID. */
    private static final Map<UUID, Set<Integer>> ACTIVE = new ConcurrentHashMap<>();

    private final UUID playerId;
    private final int fx;

    public MutantDeathAnimPacket(UUID playerId, int fx) {
        this.playerId = playerId;
        this.fx = fx;
    }

    /** Whether the effect with this "on" code (FX_DEATH_RAMP, FX_CREEPER_WHITE_ON, FX_ZOMBIE_DOWNED_ON) is on for the player. */
    public static boolean isActive(UUID playerId, int onFx) {
        Set<Integer> on = playerId == null ? null : ACTIVE.get(playerId);
        return on != null && on.contains(onFx);
    }

    public static void encode(MutantDeathAnimPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.playerId.getMostSignificantBits());
        buf.writeLong(msg.playerId.getLeastSignificantBits());
        buf.m_130130_(msg.fx);
    }

    public static MutantDeathAnimPacket decode(FriendlyByteBuf buf) {
        long msb = buf.readLong();
        long lsb = buf.readLong();
        return new MutantDeathAnimPacket(new UUID(msb, lsb), buf.m_130242_());
    }

    public static void handle(MutantDeathAnimPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Set<Integer> on = ACTIVE.computeIfAbsent(msg.playerId, k -> ConcurrentHashMap.newKeySet());
            // Unknown codes change nothing.
            switch (msg.fx) {
                case FX_DEATH_RAMP, FX_CREEPER_WHITE_ON, FX_ZOMBIE_DOWNED_ON -> on.add(msg.fx);
                case FX_DEATH_RAMP_END -> on.remove(FX_DEATH_RAMP);
                case FX_CREEPER_WHITE_OFF -> on.remove(FX_CREEPER_WHITE_ON);
                case FX_ZOMBIE_DOWNED_OFF -> on.remove(FX_ZOMBIE_DOWNED_ON);
                default -> { }
            }
            if (on.isEmpty()) ACTIVE.remove(msg.playerId);
        }));
        ctx.get().setPacketHandled(true);
    }
}
