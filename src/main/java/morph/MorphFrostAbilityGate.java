package morph;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * Lets the Frostmaw morph use Mowzie's ice breath without the ice crystal that the mod asks the
 * player to hold. The gate is open for a player from the start of the breath to its end
 * ({@code MorphCommonEventHandler}); the {@code @Pseudo} mixin on Mowzie's
 * {@code IceBreathAbility.checkIceCrystal} asks {@link #allowsCrystalBypass} with the ability.
 */
public final class MorphFrostAbilityGate {

    private MorphFrostAbilityGate() {}

    /** Players whose breath is running. */
    private static final Set<UUID> OPEN = ConcurrentHashMap.newKeySet();

    /** Opens the gate for the player's breath. */
    public static void open(Player player) {
        if (player != null) OPEN.add(player.m_20148_());
    }

    /** Closes the gate when the breath ends or the morph changes. */
    public static void close(Player player) {
        if (player != null) OPEN.remove(player.m_20148_());
    }

    /**
     * True when the ability's user is a player whose gate is open. The user is read through
     * Mowzie's {@code getUser()}; any reflection failure keeps the crystal check.
     */
    public static boolean allowsCrystalBypass(Object iceBreathAbility) {
        Player user = MowzieGauntletGate.abilityUser(iceBreathAbility);
        return user != null && OPEN.contains(user.m_20148_());
    }
}
