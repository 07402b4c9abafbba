package morph;

import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;

/**
 * Lets the Sculptor morph raise Mowzie's geomancy pillars without an Earthrend Gauntlet to wear
 * down: the {@code @Pseudo} mixin on {@code SpawnPillarAbility.damageGauntlet} asks
 * {@link #bypassesGauntlet} with the ability.
 */
public final class MowzieGauntletGate {

    private MowzieGauntletGate() {}

    /** True when the pillar ability belongs to a player in the Sculptor morph. */
    public static boolean bypassesGauntlet(Object spawnPillarAbility) {
        Player user = abilityUser(spawnPillarAbility);
        return user != null && SculptorGeomancy.isSculptor(user);
    }

    /**
     * The player using a Mowzie ability, read through its public {@code getUser()}; null when the
     * user is no player or the method is missing.
     */
    static Player abilityUser(Object ability) {
        if (ability == null) return null;
        try {
            Method getUser = ability.getClass().getMethod("getUser");
            Object user = getUser.invoke(ability);
            return user instanceof Player p ? p : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
