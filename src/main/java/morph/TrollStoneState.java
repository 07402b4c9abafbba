package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Ice and Fire troll morph turns to stone in daylight: while it stands under the open sky by
 * day it cannot use abilities, attack, walk or rise ({@link MorphRooted}), and takes a fifth of
 * the damage. Both sides compute the state every tick ({@code MorphCommonEventHandler}) and keep
 * the last value per player.
 */
public final class TrollStoneState {

    private TrollStoneState() {}

    /** Entity id of the troll. */
    private static final String TROLL_ID = "iceandfire:troll";

    /** Last computed state per player. */
    private static final Map<UUID, Boolean> STONE = new ConcurrentHashMap<>();

    /** True while the player is a troll morph turned to stone. */
    public static boolean isStone(Player player) {
        if (player == null || !STONE.getOrDefault(player.m_20148_(), false)) return false;
        // A stale entry from an earlier troll morph does not count.
        return isTroll(player);
    }

    /**
     * Whether the player should be stone now: a living troll morph, not spectating, by day (level
     * time 23000 to 12999 of the day) with the sky open above its eyes.
     */
    public static boolean compute(Player player) {
        if (player == null || !player.m_6084_() || player.m_5833_() || !isTroll(player)) return false;
        Level level = player.m_9236_();
        if (level == null) return false;
        long timeOfDay = level.m_46468_() % 24000L;
        boolean night = timeOfDay >= 13000L && timeOfDay < 23000L;
        if (night) return false;
        return level.m_45527_(BlockPos.m_274446_(player.m_146892_()));
    }

    /** Stores the state computed for this tick. */
    public static void update(Player player, boolean stone) {
        if (player == null) return;
        if (stone) {
            STONE.put(player.m_20148_(), true);
        } else {
            STONE.remove(player.m_20148_());
        }
    }

    private static boolean isTroll(Player player) {
        try {
            EntityType<?> morph = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve()
                    .map(IMorphCapability::getCurrentMorph).orElse(null);
            if (morph == null) return false;
            ResourceLocation key = EntityType.m_20613_(morph);
            return key != null && TROLL_ID.equals(key.toString());
        } catch (Throwable t) {
            return false;
        }
    }
}
