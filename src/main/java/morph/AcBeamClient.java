package morph;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client side of the channelled Alex's Caves beams: while AcBeamPacket reports a player's beam as
 * on, that player's fake body is put into its beam pose (full charge, firing) through the body's
 * own setters, found by reflection; when the beam ends the pose is taken off once. Bodies without
 * those setters are left alone.
 */
public final class AcBeamClient {

    /** Full charge, as ModdedMobAbilityHelper charges the server-side beam driver. */
    private static final int FULL_CHARGE = ModdedMobAbilityHelper.TZ_MAX_CHARGE;

    /** Players whose body was last put into the beam pose. */
    private static final Set<UUID> POSED = ConcurrentHashMap.newKeySet();

    private AcBeamClient() {}

    /** True while the player's beam runs; the neck then locks body and head to the look. */
    public static boolean isActive(UUID playerId) {
        return AcBeamPacket.isActive(playerId);
    }

    public static void drive(LivingEntity fake, Player player) {
        if (fake == null || player == null) return;
        UUID id = player.m_20148_();
        boolean on = isActive(id);
        if (on) {
            POSED.add(id);
        } else if (!POSED.remove(id)) {
            return;
        }
        invoke(fake, "setCharge", int.class, on ? FULL_CHARGE : 0);
        invoke(fake, "setFiring", boolean.class, on);
    }

    /** Calls a public one-argument setter of the body when it has one; failures are ignored. */
    private static void invoke(LivingEntity fake, String name, Class<?> param, Object value) {
        try {
            Method m = fake.getClass().getMethod(name, param);
            m.invoke(fake, value);
        } catch (Throwable ignored) {
        }
    }
}
