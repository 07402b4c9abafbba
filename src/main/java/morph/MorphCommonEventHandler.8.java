package morph;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class MorphCommonEventHandler {
    private static final double[] ENDERMAN_SEARCH_RINGS = {8.0, 16.0, 32.0, 48.0};
    private static final Map<UUID, Integer> ENDERMAN_WATER_TP_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> ENDERMAN_RAIN_TP_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> ENDERMAN_LAST_DRY = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> ENDERMAN_WATER_DMG_TICK = new ConcurrentHashMap<>();
    // Players currently taking the handler's own water damage, so it is not tripled.
    private static final Set<UUID> ENDERMAN_INTERNAL_WATER_HURT = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> ENDERMAN_RAIN_CHAIN = new ConcurrentHashMap<>();
    private static final Map<UUID, double[]> ENDERMAN_RAIN_HEADING = new ConcurrentHashMap<>();

    /**
     * Distance is horizontal only. The dry flag tells a land target from a water one.
     */
    static final class EndermanTarget {
        final Vec3 pos;
        final boolean dry;
        final double distance;

        EndermanTarget(Vec3 pos, boolean dry, double distance) {
            this.pos = pos;
            this.dry = dry;
            this.distance = distance;
        }
    }

    private static boolean endermanTeleportSafe(Player player, boolean allowWaterDestination) {
        if (player.m_9236_().f_46443_) {
            return false;
        }
        EndermanTarget target = findEndermanTarget(player, allowWaterDestination);
        if (target == null) {
            return false;
        }
        doEndermanTeleport(player, target.pos);
        // Returns true only when a target was found and it is dry. A water landing or no target
        // gives false.
        return target.dry;
    }

    public static void morphEndermanTeleport(Player player) {
        endermanTeleportSafe(player);
    }

    private static boolean isMutantEndermanMorph(EntityType<?> type) {
        if (type == null) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // Matches only that exact registry namespace and path. An unregistered type gives a null
        // key and false.
        return key != null && "mutantmonsters".equals(key.m_135827_()) && "mutant_enderman".equals(key.m_135815_());
    }

    private static void endermanTeleportSafe(Player player) {
        endermanTeleportSafe(player, false);
    }

    private static boolean endermanRainTeleport(Player player) {
        EndermanTarget target = findEndermanRainTarget(player);
        if (target == null) {
            return endermanTeleportSafe(player, false);
        }
        doEndermanTeleport(player, target.pos);
        return target.dry;
    }

    static EndermanTarget findEndermanRainTarget(Player player) {
        if (player == null) {
            return null;
        }
        Level level = player.m_9236_();
        int min = 12;
        int max = 32;
        try {
            // Min is at least 2 and max at least min + 1, so the ring has a width of at least one
            // block.
            min = Math.max(2, Config.ENDERMAN_RAIN_TELEPORT_MIN_DISTANCE.get());
            max = Math.max(min + 1, Config.ENDERMAN_RAIN_TELEPORT_MAX_DISTANCE.get());
        } catch (Throwable e) {
            // keep the defaults if the config is unavailable
        }
        boolean raining = level.m_46471_();
        // When it is raining, rain-free spots are tried first, then any dry spot in the same
        // min..max ring. Only then does the general search run.
        EndermanTarget far = scanEndermanDryRing(player, max, min, raining);
        if (far == null) {
            far = scanEndermanDryRing(player, max, min, false);
        }
        if (far != null) {
            return far;
        }
        return findEndermanTarget(player, false);
    }

    // Searches along the given heading, first for covered spots, then for any dry spot.
    private static EndermanTarget rainStepTarget(Player player, double dirX, double dirZ) {
        Level level = player.m_9236_();
        int min = 12;
        int max = 32;
        try {
            min = Math.max(2, Config.ENDERMAN_RAIN_TELEPORT_MIN_DISTANCE.get());
            max = Math.max(min + 1, Config.ENDERMAN_RAIN_TELEPORT_MAX_DISTANCE.get());
        } catch (Throwable e) {
            // keep the defaults if the config is unavailable
        }
        double len = Math.hypot(dirX, dirZ);
        // A zero-length heading cannot be normalised, so it yields no target.
        if (len < 0.0001) {
            return null;
        }
        dirX /= len;
        dirZ /= len;
        // Pass 0 accepts only covered, rain-free spots. Pass 1 accepts any dry spot.
        for (int pass = 0; pass < 2; pass++) {
            boolean covered = pass == 0;
            for (int ring = 0; ring < 5; ring++) {
                // The five distances run evenly from min to max. With min 12 and max 32 they are
                // 12, 17, 22, 27 and 32.
                double dist = min + (max - min) * (ring / 4.0);
                for (int attempt = 0; attempt < 10; attempt++) {
                    // The spread is a random angle of up to ±0.4 radians around the heading. The
                    // next two lines rotate the unit heading by that angle.
                    double spread = (player.m_217043_().m_188500_() - 0.5) * 0.8;
                    double dx = dirX * Math.cos(spread) - dirZ * Math.sin(spread);
                    double dz = dirX * Math.sin(spread) + dirZ * Math.cos(spread);
                    double x = player.m_20185_() + dx * dist;
                    double z = player.m_20189_() + dz * dist;
                    // Heights are tried from 5 above down to 8 below, so the highest fitting spot
                    // in the column wins.
                    for (int dy = 5; dy >= -8; dy--) {
                        BlockPos pos = BlockPos.m_274561_(x, player.m_20186_() + dy, z);
                        if (level.m_46739_(pos) && isEndermanDrySpot(level, pos, covered)
                                && (!covered || isUnderCover(level, pos))) {
                            return new EndermanTarget(new Vec3(x, pos.m_123342_(), z), true,
                                    Math.hypot(x - player.m_20185_(), z - player.m_20189_()));
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isUnderCover(Level level, BlockPos pos) {
        // Any block with a collision shape within 8 blocks above counts as cover. The scan stops
        // at the first position where m_46739_ fails, and the m_45527_ check then decides.
        for (int i = 1; i <= 8; i++) {
            BlockPos above = pos.m_6630_(i);
            if (!level.m_46739_(above)) {
                break;
            }
            if (!level.m_8055_(above).m_60812_(level, above).m_83281_()) {
                return true;
            }
        }
        return !level.m_45527_(pos);
    }

    private static void doEndermanTeleport(Player player, Vec3 target) {
        Level level = player.m_9236_();
        player.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
        player.m_5496_(SoundEvents.f_11852_, 1.0F, 1.0F);
        player.m_183634_();
        // Thirty particles appear within ±1 block sideways and up to 2 blocks up from the target.
        for (int i = 0; i < 30; i++) {
            double px = target.f_82479_ + (player.m_217043_().m_188500_() - 0.5) * 2.0;
            double py = target.f_82480_ + player.m_217043_().m_188500_() * 2.0;
            double pz = target.f_82481_ + (player.m_217043_().m_188500_() - 0.5) * 2.0;
            level.m_7106_(ParticleTypes.f_123760_, px, py, pz, (player.m_217043_().m_188500_() - 0.5) * 0.5,
                    (player.m_217043_().m_188500_() - 0.5) * 0.5, (player.m_217043_().m_188500_() - 0.5) * 0.5);
        }
    }

    public static void morphEndermanTeleportTo(Player player, Vec3 target) {
        doEndermanTeleport(player, target);
    }

    static Vec3 findEndermanTeleportTarget(Player player, boolean allowWaterDestination) {
        EndermanTarget target = findEndermanTarget(player, allowWaterDestination);
        return target == null ? null : target.pos;
    }

    static EndermanTarget findEndermanTarget(Player player, boolean allowWaterDestination) {
        Level level = player.m_9236_();
        boolean raining = level.m_46471_();
        int rings = ENDERMAN_SEARCH_RINGS.length;
        try {
            // The ring count is clamped to 1..ENDERMAN_SEARCH_RINGS.length, so the array index
            // stays in range.
            rings = Math.max(1,
                    Math.min(ENDERMAN_SEARCH_RINGS.length, Config.ENDERMAN_WATER_SEARCH_RINGS.get()));
        } catch (Throwable e) {
            // keep the default if the config is unavailable
        }
        // Rings are scanned nearest first. Rain-free spots in every ring beat plain dry spots, and
        // dry spots in every ring beat water.
        for (int i = 0; i < rings; i++) {
            EndermanTarget dry = scanEndermanDryRing(player, ENDERMAN_SEARCH_RINGS[i], raining);
            if (dry != null) {
                return dry;
            }
        }
        if (raining) {
            for (int i = 0; i < rings; i++) {
                EndermanTarget dry = scanEndermanDryRing(player, ENDERMAN_SEARCH_RINGS[i], false);
                if (dry != null) {
                    return dry;
                }
            }
        }
        if (allowWaterDestination) {
            for (int i = 0; i < rings; i++) {
                EndermanTarget water = scanEndermanWaterRing(player, ENDERMAN_SEARCH_RINGS[i]);
                if (water != null) {
                    return water;
                }
            }
        }
        return null;
    }

    private static EndermanTarget scanEndermanDryRing(Player player, double radius, boolean rainFreeOnly) {
        // The inner radius is half the outer, but at least 3. Radius 8 scans 4..8, and radius 48
        // scans 24..48.
        return scanEndermanDryRing(player, radius, Math.max(3.0, radius * 0.5), rainFreeOnly);
    }

    // Random samples in the ring; returns the dry spot closest to the player.
    private static EndermanTarget scanEndermanDryRing(Player player, double radius, double minRadius,
            boolean rainFreeOnly) {
        Level level = player.m_9236_();
        double sx = player.m_20185_();
        double sy = player.m_20186_();
        double sz = player.m_20189_();
        // MinR is clamped into 1..radius, so the distance term below never goes negative.
        double minR = Math.max(1.0, Math.min(minRadius, radius));
        EndermanTarget best = null;
        for (int attempt = 0; attempt < 96; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
            double dist = minR + player.m_217043_().m_188500_() * (radius - minR);
            double x = sx + Math.cos(angle) * dist;
            double z = sz + Math.sin(angle) * dist;
            // Height offsets run from 6 below to 10 above the player before the clamp.
            double y = sy + (player.m_217043_().m_188500_() * 16.0 - 6.0);
            y = Math.max(level.m_141937_() + 1, Math.min(level.m_151558_() - 2, y));
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (level.m_46739_(pos) && isEndermanDrySpot(level, pos, rainFreeOnly)) {
                double d = Math.hypot(x - sx, z - sz);
                // Of the 96 samples, the dry spot nearest the player wins, not the first one
                // found. The raw sample coordinates are kept rather than a block centre.
                if (best == null || d < best.distance) {
                    best = new EndermanTarget(new Vec3(x, y, z), true, d);
                }
            }
        }
        return best;
    }

    // Two free, fluid-free blocks with solid ground below, optionally out of the rain.
    private static boolean isEndermanDrySpot(Level level, BlockPos pos, boolean rainFreeOnly) {
        BlockState at = level.m_8055_(pos);
        BlockState above = level.m_8055_(pos.m_7494_());
        if (!at.m_60812_(level, pos).m_83281_()) {
            return false;
        }
        if (!above.m_60812_(level, pos.m_7494_()).m_83281_()) {
            return false;
        }
        // The spot needs both blocks free of fluid, a collision shape in the block below, and,
        // when rainFreeOnly is set, m_46758_ false at the spot.
        if (at.m_60819_().m_76178_() && above.m_60819_().m_76178_()) {
            BlockPos below = pos.m_7495_();
            if (level.m_8055_(below).m_60812_(level, below).m_83281_()) {
                return false;
            }
            if (rainFreeOnly && level.m_46758_(pos)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Picks the water spot nearest to land, then nearest to the player.
    private static EndermanTarget scanEndermanWaterRing(Player player, double radius) {
        Level level = player.m_9236_();
        double sx = player.m_20185_();
        double sy = player.m_20186_();
        double sz = player.m_20189_();
        // The inner radius is 15% of the radius, but at least 1.5. Radius 8 gives 1.5, and radius
        // 48 gives 7.2.
        double minR = Math.max(1.5, radius * 0.15);
        List<BlockPos> candidates = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int attempt = 0; attempt < 96; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
            double dist = minR + player.m_217043_().m_188500_() * (radius - minR);
            double x = sx + Math.cos(angle) * dist;
            double z = sz + Math.sin(angle) * dist;
            double y = sy + (player.m_217043_().m_188500_() * 6.0 - 3.0);
            y = Math.max(level.m_141937_() + 1, Math.min(level.m_151558_() - 2, y));
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (level.m_46739_(pos)) {
                BlockState at = level.m_8055_(pos);
                BlockState above = level.m_8055_(pos.m_7494_());
                // A candidate has no collision shape and water both in it and above it.
                if (at.m_60812_(level, pos).m_83281_() && at.m_60819_().m_205070_(FluidTags.f_13131_)
                        && above.m_60819_().m_205070_(FluidTags.f_13131_)) {
                    long key = pos.m_121878_();
                    // Duplicates are dropped by packed position, so repeated samples cannot fill
                    // the 12 candidate slots.
                    if (seen.add(key)) {
                        candidates.add(pos);
                        if (candidates.size() >= 12) {
                            break;
                        }
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        BlockPos chosen = null;
        int bestLand = Integer.MAX_VALUE;
        double bestPlayerDist = Double.MAX_VALUE;
        for (BlockPos candidate : candidates) {
            int land = endermanLandDistance(level, candidate, 20);
            double playerDist = Math.hypot(candidate.m_123341_() + 0.5 - sx, candidate.m_123343_() + 0.5 - sz);
            // The candidate closest to land wins, and ties go to the one nearer the player. When
            // no candidate has land within 20, all score MAX_VALUE and only player distance
            // decides.
            if (land < bestLand || (land == bestLand && playerDist < bestPlayerDist)) {
                bestLand = land;
                bestPlayerDist = playerDist;
                chosen = candidate;
            }
        }
        if (chosen == null) {
            return null;
        }
        // Water targets land at the block centre and are marked not dry.
        return new EndermanTarget(new Vec3(chosen.m_123341_() + 0.5, chosen.m_123342_(), chosen.m_123343_() + 0.5),
                false, bestPlayerDist);
    }

    static EndermanTarget debugFindWaterTargetOnly(Player player) {
        if (player == null) {
            return null;
        }
        int rings = ENDERMAN_SEARCH_RINGS.length;
        try {
            rings = Math.max(1,
                    Math.min(ENDERMAN_SEARCH_RINGS.length, Config.ENDERMAN_WATER_SEARCH_RINGS.get()));
        } catch (Throwable e) {
            // keep the default if the config is unavailable
        }
        for (int i = 0; i < rings; i++) {
            EndermanTarget water = scanEndermanWaterRing(player, ENDERMAN_SEARCH_RINGS[i]);
            if (water != null) {
                return water;
            }
        }
        return null;
    }

    // Horizontal distance to the nearest solid block with free, dry space above it.
    static int endermanLandDistance(Level level, BlockPos from, int max) {
        // Only the four horizontal directions are checked, not diagonals, with heights from 3
        // below to 3 above. The smallest d found wins, and MAX_VALUE means no land up to max.
        for (int d = 1; d <= max; d++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int dy = -3; dy <= 3; dy++) {
                    BlockPos p = from.m_7918_(dir.m_122429_() * d, dy, dir.m_122431_() * d);
                    if (level.m_46739_(p) && !level.m_8055_(p).m_60812_(level, p).m_83281_()) {
                        BlockPos up = p.m_7494_();
                        if (level.m_46739_(up) && level.m_8055_(up).m_60812_(level, up).m_83281_()
                                && level.m_8055_(up).m_60819_().m_76178_()) {
                            return d;
                        }
                    }
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    static void tickEndermanWater(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_ || !player.m_6084_()) {
            return;
        }
        if (!endermanAutoTeleportEnabled(player)) {
            // Turning the feature off clears all per-player state, including the damage marker.
            clearEndermanWaterState(player.m_20148_());
            return;
        }
        UUID id = player.m_20148_();
        int now = player.f_19797_;
        boolean inWater = player.m_20072_();
        boolean rainExposed = false;
        try {
            if (Config.ENDERMAN_RAIN_ANY_BIOME.get()) {
                rainExposed = level.m_46471_() && level.m_45527_(player.m_20183_());
            }
        } catch (Throwable e) {
            // treat as not exposed if the config is unavailable
        }
        // Water takes priority: a player who is in water is never handled as in rain.
        boolean inRain = !inWater && (player.m_20070_() || rainExposed);
        if (inWater) {
            int normal = 20;
            int retry = 3;
            try {
                normal = Math.max(1, Config.ENDERMAN_WATER_TELEPORT_INTERVAL.get());
                retry = Math.max(1, Math.min(normal, Config.ENDERMAN_WATER_RETRY_INTERVAL.get()));
            } catch (Throwable e) {
                // keep the defaults if the config is unavailable
            }
            boolean lastDry = ENDERMAN_LAST_DRY.getOrDefault(id, false);
            // After a wet landing the shorter retry interval applies. Retry is clamped to
            // 1..normal, so it is never slower than the normal interval.
            int interval = lastDry ? normal : retry;
            // A tick far in the past, so the first action is not delayed.
            int last = ENDERMAN_WATER_TP_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - last < interval) {
                return;
            }
            ENDERMAN_WATER_TP_TICK.put(id, now);
            // The rain tick is stamped too, so stepping out of water into rain does not trigger a
            // second teleport straight away.
            ENDERMAN_RAIN_TP_TICK.put(id, now);
            // Same halved sentinel as the teleport tick, so the first damage check passes instead
            // of wrapping negative.
            int lastDmg = ENDERMAN_WATER_DMG_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            // Damage is limited to once per normal interval, even while teleports retry faster.
            // With normal 20 and retry 3, the player can teleport every 3 ticks but takes damage
            // only every 20.
            if (now - lastDmg >= normal) {
                ENDERMAN_WATER_DMG_TICK.put(id, now);
                float damage = endermanWaterDamageAmount();
                if (damage > 0.0F) {
                    // The marker makes shouldTripleEndermanDamage return false for this hit. The
                    // finally block removes it even if the damage call throws, so a later real hit
                    // is not left unscaled.
                    ENDERMAN_INTERNAL_WATER_HURT.add(id);
                    try {
                        player.m_6469_(player.m_269291_().m_269063_(), damage);
                    } catch (Throwable e) {
                        // damage is best effort
                    } finally {
                        ENDERMAN_INTERNAL_WATER_HURT.remove(id);
                    }
                    // If this hit killed the player, skip the teleport.
                    if (!player.m_6084_()) {
                        return;
                    }
                }
            }
            ENDERMAN_LAST_DRY.put(id, endermanTeleportSafe(player, true));
            return;
        }
        if (inRain) {
            boolean enabled = true;
            int interval = 24;
            int retry = 12;
            try {
                enabled = Config.ENDERMAN_RAIN_TELEPORT.get();
                interval = Math.max(1, Config.ENDERMAN_RAIN_TELEPORT_INTERVAL.get());
                retry = Math.max(1, Math.min(interval, Config.ENDERMAN_RAIN_RETRY_INTERVAL.get()));
            } catch (Throwable e) {
                // keep the defaults if the config is unavailable
            }
            if (!enabled) {
                return;
            }
            boolean lastDry = ENDERMAN_LAST_DRY.getOrDefault(id, true);
            int chain = ENDERMAN_RAIN_CHAIN.getOrDefault(id, 0);
            // Fast retries apply only while the chain of wet rain landings is below
            // maxRainChain(). Past that limit, and after a dry landing, the full interval is used.
            int wait = !lastDry && chain < maxRainChain() ? retry : interval;
            int last = ENDERMAN_RAIN_TP_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - last < wait) {
                return;
            }
            ENDERMAN_RAIN_TP_TICK.put(id, now);
            EndermanTarget target = null;
            if (!lastDry) {
                // Keep stepping in one direction; turn 90 degrees when that way is blocked.
                double[] heading = ENDERMAN_RAIN_HEADING.get(id);
                if (heading == null) {
                    double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
                    heading = new double[]{Math.cos(angle), Math.sin(angle)};
                }
                target = rainStepTarget(player, heading[0], heading[1]);
                if (target == null) {
                    // Rotate the heading 90 degrees: (x, z) becomes (-z, x), so (1, 0) turns into
                    // (0, 1). The rotated heading is stored even if this step also fails, so the
                    // next try starts from it.
                    double nx = -heading[1];
                    double nz = heading[0];
                    target = rainStepTarget(player, nx, nz);
                    heading = new double[]{nx, nz};
                }
                ENDERMAN_RAIN_HEADING.put(id, heading);
            }
            boolean dry;
            // This fallback also covers the case where the last landing was dry and no heading
            // step was tried.
            if (target != null && target.pos != null) {
                doEndermanTeleport(player, target.pos);
                dry = target.dry;
            } else {
                dry = endermanRainTeleport(player);
            }
            ENDERMAN_LAST_DRY.put(id, dry);
            // A dry landing ends the chain and drops the heading, so the next wet spell starts in
            // a fresh random direction.
            if (dry) {
                ENDERMAN_RAIN_HEADING.remove(id);
                ENDERMAN_RAIN_CHAIN.remove(id);
            } else {
                ENDERMAN_RAIN_CHAIN.put(id, chain + 1);
            }
            return;
        }
        // Neither in water nor in rain: drop the timers and chain state. The damage marker is not
        // touched here, because the finally block around the damage call already clears it.
        ENDERMAN_WATER_TP_TICK.remove(id);
        ENDERMAN_RAIN_TP_TICK.remove(id);
        ENDERMAN_LAST_DRY.remove(id);
        ENDERMAN_WATER_DMG_TICK.remove(id);
        ENDERMAN_RAIN_CHAIN.remove(id);
        ENDERMAN_RAIN_HEADING.remove(id);
    }

    static Boolean endermanLastDry(UUID id) {
        return id == null ? null : ENDERMAN_LAST_DRY.get(id);
    }

    static float endermanWaterDamageAmount() {
        try {
            return Config.ENDERMAN_WATER_DAMAGE.get().floatValue();
        } catch (Throwable t) {
            // Falls back to 1 damage when the config is unavailable. A value of 0 or less disables
            // water damage in tickEndermanWater.
            return 1.0F;
        }
    }

    static boolean shouldTripleEndermanDamage(Player player, DamageSource source) {
        if (player != null && source != null) {
            // Only these two damage types are tripled. Damage the handler applies itself is
            // excluded by the marker.
            if (!source.m_276093_(DamageTypes.f_268722_) && !source.m_276093_(DamageTypes.f_268515_)) {
                return false;
            }
            return !ENDERMAN_INTERNAL_WATER_HURT.contains(player.m_20148_());
        }
        return false;
    }

    static void debugMarkInternalWaterHurt(UUID id, boolean marked) {
        if (id == null) {
            return;
        }
        if (marked) {
            ENDERMAN_INTERNAL_WATER_HURT.add(id);
        } else {
            ENDERMAN_INTERNAL_WATER_HURT.remove(id);
        }
    }

    static Integer endermanWaterLastAction(UUID id) {
        return id == null ? null : ENDERMAN_WATER_TP_TICK.get(id);
    }

    static Integer endermanRainLastAction(UUID id) {
        return id == null ? null : ENDERMAN_RAIN_TP_TICK.get(id);
    }

    private static void clearEndermanWaterState(UUID id) {
        if (id == null) {
            return;
        }
        ENDERMAN_WATER_TP_TICK.remove(id);
        ENDERMAN_RAIN_TP_TICK.remove(id);
        ENDERMAN_LAST_DRY.remove(id);
        ENDERMAN_WATER_DMG_TICK.remove(id);
        ENDERMAN_INTERNAL_WATER_HURT.remove(id);
        ENDERMAN_RAIN_CHAIN.remove(id);
        ENDERMAN_RAIN_HEADING.remove(id);
    }
}
