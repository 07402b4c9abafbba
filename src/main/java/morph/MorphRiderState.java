/*
 * Tracks on the server whether each player moved horizontally since its previous tick, and decides
 * whether the player's current morph may be ridden. updateOwnerMovement has to run once per tick
 * for each player to refresh the moving set; ownerMoving only reads that set, and forget drops
 * both records on logout. Rideability reads the morph capability and asks MorphRiderPolicy,
 * passing the configured extra ids. controllingPassenger combines the movement and rideability
 * checks to pick the passenger that steers.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Bir player'in SU AN yatayda HAREKET EDIP ETMEDIGININ server tarafli takibi ve morph binilebilirlik kontrolleri.
 */
public final class MorphRiderState {

    private MorphRiderState() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Tick basina "hareket ediyor" sayilma esigi (yatay mesafenin karesi, ~0.05 blok/tick). */
    private static final double MOVE_EPS_SQR = 0.0025;

    /**
     * Holds a mutable {x, z} array per player, overwritten in place each tick; MOVING holds the
     * ids whose last step passed the threshold.
     */
    private static final Map<UUID, double[]> LAST_POS = new ConcurrentHashMap<>();
    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();

    public static boolean ownerMoving(LivingEntity owner) {
        return owner != null && MOVING.contains(owner.m_20148_());
    }

    /**
     * Server tarafinda her tick owner'in X/Z konumunu yakala ve hareket durumunu guncelle.
     */
    public static void updateOwnerMovement(Player owner) {
        if (owner == null || owner.m_9236_().f_46443_) return;
        UUID id = owner.m_20148_();
        double[] prev = LAST_POS.get(id);
        double x = owner.m_20185_();
        double z = owner.m_20189_();
        // The first sighting only stores the position, so a new player counts as not moving until
        // its second tick.
        if (prev == null) { LAST_POS.put(id, new double[]{x, z}); return; }
        double dx = x - prev[0];
        double dz = z - prev[1];
        prev[0] = x;
        prev[1] = z;
        // Example: dx = 0.04 and dz = 0.03 give 0.0025, which is not above the threshold, so the
        // player is not moving; dx = dz = 0.05 give 0.005, so the player is moving.
        boolean moving = (dx * dx + dz * dz) > MOVE_EPS_SQR;
        if (moving) MOVING.add(id); else MOVING.remove(id);
    }

    /** Cikista durum birak. */
    public static void forget(UUID id) {
        if (id == null) return;
        LAST_POS.remove(id);
        MOVING.remove(id);
    }

    /**
     * Sahip dururken ve binilebilir bir morph'tayken ilk player pasajer kontrolu alir.
     * Sahip yururken ya da kontrol ederken lokal girdi varsa kontrol yok.
     */
    public static LivingEntity controllingPassenger(Player self) {
        try {
            if (self == null) return null;
            Entity first = self.m_146895_();
            if (!(first instanceof Player rider)) return null;
            if (ownerMoving(self)) return null;
            // When this check on self passes and local movement input exists, the owner keeps
            // control and no passenger is returned.
            if (self.m_7578_() && localInputPresent(self)) return null;
            EntityType<?> morph = currentMorph(self);
            if (morph == null) return null;
            ResourceLocation key = EntityType.m_20613_(morph);
            if (key == null) return null;
            if (MorphRiderPolicy.isRideableMorph(key.toString(), true, false, mountExtra())) return rider;
            return null;
        } catch (Throwable t) {
            // Any failure yields no controlling passenger, and only the first failure under this
            // key is logged.
            logOnce("controllingPassenger", t.toString());
            return null;
        }
    }

    /** Sahibin su anki morph'u politikaya gore binilebilir mi. */
    public static boolean isRideableMorphOwner(Player owner) {
        EntityType<?> morph = currentMorph(owner);
        if (morph == null) return false;
        ResourceLocation key = EntityType.m_20613_(morph);
        return key != null
                && MorphRiderPolicy.isRideableMorph(key.toString(), true, false, mountExtra());
    }

    /** Player'in LOKAL hareket girdisi (yan/ileri) var mi. */
    private static boolean localInputPresent(Player self) {
        // A magnitude above 0.0001 on either input field counts as input, so tiny float leftovers
        // are ignored.
        return self != null
                && (Math.abs(self.f_20900_) > 0.0001F
                || Math.abs(self.f_20902_) > 0.0001F);
    }

    public static EntityType<?> currentMorph(Player player) {
        if (player == null) return null;
        try {
            // A missing capability, an empty morph or any exception all give null, which callers
            // treat as no morph.
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve()
                    .map(IMorphCapability::getCurrentMorph).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Collection<String> mountExtra() {
        try {
            List<? extends String> raw = Config.MOUNT_EXTRA_RIDEABLE.get();
            List<String> out = new ArrayList<>();
            // Null entries are dropped and the rest are trimmed and lowercased, so " Foo:Bar "
            // becomes "foo:bar"; blank entries are skipped, and a failed config read gives an
            // empty list.
            for (String s : raw) {
                if (s == null) continue;
                String t = s.trim().toLowerCase(Locale.ROOT);
                if (!t.isEmpty()) out.add(t);
            }
            return out;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /** Her anahtar icin yalnizca ilk hata log'lanir. */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * Set.add returns false for a key already present, so each key is logged at most once while
     * the class is loaded.
     */
    private static void logOnce(String key, String msg) {
        if (LOGGED.add(key)) LOGGER.warn("[MorphRider] {}: {}", key, msg);
    }
}
