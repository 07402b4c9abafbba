package morph;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Passive abilities of the current morph (game bus, registered as a class).
 *
 * <ul>
 *   <li>Flight: a morph whose mob flies lets the player fly, unless the belt rules
 *   ({@link BeltRestrictions#blocksFlight}: flight needs the absorbed elytra power, and the belt
 *   when it is required) or the flight restriction forbid it. A blocked flyer that falls is told
 *   why, once per fall.</li>
 *   <li>Night vision: renewed while the morph sees in the dark ({@link #grantNightVision});
 *   taken back a few ticks after the renewals stop.</li>
 *   <li>Lava walking: strider morphs stand on lava (LivingEntityMixin asks
 *   {@link #isLavaWalker} and {@link #hasLavaContact}).</li>
 * </ul>
 * Only what this class granted is taken back by {@link #clearPassives}.
 */
public final class MorphAbilityHandler {

    private MorphAbilityHandler() {
    }

    /** Night vision length; above 200 ticks, so the screen does not flicker before a renewal. */
    private static final int NIGHT_VISION_TICKS = 400;
    /** Night vision is renewed once less than this is left. */
    private static final int NIGHT_VISION_RENEW_BELOW = 220;
    /** Fall distance after which a flyer whose flight is blocked is told why. */
    private static final float BLOCKED_FLIGHT_NOTICE_FALL = 2.0F;

    /** Morph ids that walk on lava. */
    private static final Set<String> LAVA_WALKERS = Set.of("minecraft:strider");

    /** Lava walkers on a lava surface move at their plain speed instead of the friction-influenced one. */
    private static final boolean LAVA_SURFACE_CONTROL = true;

    /** Ticks without a renewal after which the night vision this class gave is taken back. */
    private static final int NIGHT_VISION_GRACE_TICKS = 5;

    /** Players whose night vision this class gave (server side), with the tick of the last grant. */
    private static final Map<UUID, Integer> NIGHT_VISION = new ConcurrentHashMap<>();
    /**
     * Persistent-data flag: this class set the player's may-fly. Kept with the player, so flight
     * given before a relog is still taken back after it.
     */
    private static final String TAG_FLIGHT = "morph_flight";
    /** Players told during the current fall why they cannot fly; cleared on landing. */
    private static final Set<UUID> FLIGHT_NOTICE = ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player == null || player.m_9236_().f_46443_) return;
        EntityType<?> type = MorphRuleStore.currentMorph(player);
        if (type == null) {
            if (NIGHT_VISION.containsKey(player.m_20148_()) || grantedFlight(player)) {
                clearPassives(player);
            }
            return;
        }
        tickNightVision(player);
        tickFlight(player, type);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        if (player == null) return;
        NIGHT_VISION.remove(player.m_20148_());
        FLIGHT_NOTICE.remove(player.m_20148_());
    }

    /** Night vision nobody renewed lately (the morph no longer sees in the dark) is taken back. */
    private static void tickNightVision(Player player) {
        Integer last = NIGHT_VISION.get(player.m_20148_());
        if (last == null) return;
        int now = player.f_19797_;
        // A smaller tick count means a new player entity (respawn), so the grant is stale too.
        if (now - last > NIGHT_VISION_GRACE_TICKS || now < last) {
            NIGHT_VISION.remove(player.m_20148_());
            removeOwnNightVision(player);
        }
    }

    private static void removeOwnNightVision(Player player) {
        MobEffectInstance current = player.m_21124_(MobEffects.f_19611_);
        if (current != null && current.m_19557_() <= NIGHT_VISION_TICKS) {
            player.m_21195_(MobEffects.f_19611_);
        }
    }

    private static void tickFlight(Player player, EntityType<?> type) {
        UUID id = player.m_20148_();
        Abilities abilities = player.m_150110_();
        // Creative and spectator flight belong to the game mode.
        if (abilities.f_35937_ || player.m_5833_()) {
            player.getPersistentData().m_128473_(TAG_FLIGHT);
            return;
        }
        MorphDataCache.MorphData data = MorphDataCache.getData(type, player.m_9236_());
        boolean flyer = data != null && data.canFly();
        boolean restricted = flyer && MorphRuleStore.restricted(player, MorphRestrictions.Kind.FLIGHT);
        boolean blocked = flyer && (restricted || BeltRestrictions.blocksFlight(player));
        if (flyer && !blocked) {
            // May-fly set by something else is left to it.
            if (!abilities.f_35936_) {
                abilities.f_35936_ = true;
                player.getPersistentData().m_128379_(TAG_FLIGHT, true);
                player.m_6885_();
            }
            return;
        }
        if (grantedFlight(player)) {
            takeFlight(player);
        }
        if (player.m_20096_()) {
            FLIGHT_NOTICE.remove(id);
        } else if (blocked && player.f_19789_ > BLOCKED_FLIGHT_NOTICE_FALL && FLIGHT_NOTICE.add(id)) {
            // Once per fall.
            if (restricted) {
                MorphRestrictionsHandler.notifyBlocked(player, MorphRestrictions.Kind.FLIGHT);
            } else if (BeltRestrictions.flightBlockedByBelt(player)) {
                BeltRestrictions.notifyFlightBelt(player);
            } else {
                BeltRestrictions.notifyFlightElytra(player);
            }
        }
    }

    private static boolean grantedFlight(Player player) {
        return player.getPersistentData().m_128471_(TAG_FLIGHT);
    }

    /** Takes the may-fly this class set (not in creative or spectator) and drops the flag. */
    private static void takeFlight(Player player) {
        player.getPersistentData().m_128473_(TAG_FLIGHT);
        Abilities abilities = player.m_150110_();
        if (abilities.f_35937_ || player.m_5833_()) return;
        abilities.f_35936_ = false;
        abilities.f_35935_ = false;
        player.m_6885_();
    }

    /**
     * Takes back the passives this class gave: its night vision (a longer effect from elsewhere
     * is left alone) and morph flight (not in creative or spectator).
     */
    public static void clearPassives(Player player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        FLIGHT_NOTICE.remove(id);
        if (NIGHT_VISION.remove(id) != null) {
            removeOwnNightVision(player);
        }
        if (grantedFlight(player)) {
            takeFlight(player);
        }
    }

    /** Gives hidden night vision, renewing it only when little is left, so a tick caller sends no packet storm. */
    public static void grantNightVision(Player player) {
        if (player == null) return;
        MobEffectInstance current = player.m_21124_(MobEffects.f_19611_);
        if (current == null || current.m_19557_() < NIGHT_VISION_RENEW_BELOW) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, NIGHT_VISION_TICKS, 0, false, false, false));
        }
        if (!player.m_9236_().f_46443_) NIGHT_VISION.put(player.m_20148_(), player.f_19797_);
    }

    /** True while the player is morphed into a lava walker (not in spectator). */
    public static boolean isLavaWalker(Player player) {
        if (player == null || player.m_5833_()) return false;
        String id = MorphRuleStore.morphId(player);
        return id != null && LAVA_WALKERS.contains(id);
    }

    /** True when lava fills a block inside the player's box or just below its feet. */
    public static boolean hasLavaContact(Player player) {
        if (player == null) return false;
        try {
            Level level = player.m_9236_();
            AABB box = player.m_20191_();
            int minX = Mth.m_14107_(box.f_82288_);
            int maxX = Mth.m_14107_(box.f_82291_ - 1.0E-6);
            int minY = Mth.m_14107_(box.f_82289_ - 0.1);
            int maxY = Mth.m_14107_(box.f_82292_ - 1.0E-6);
            int minZ = Mth.m_14107_(box.f_82290_);
            int maxZ = Mth.m_14107_(box.f_82293_ - 1.0E-6);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        if (level.m_6425_(new BlockPos(x, y, z)).m_205070_(FluidTags.f_13132_)) return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** Global switch read by LivingEntityMixin for lava-surface movement. */
    public static boolean lavaWalkerSurfaceControl() {
        return LAVA_SURFACE_CONTROL;
    }
}
