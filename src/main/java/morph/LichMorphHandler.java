package morph;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Twilight Forest lich morph: damage shield, melee block, shadow clone summoning and random teleport.
 */
public final class LichMorphHandler {

    /**
     * These ids are tried first. resolveCloneType falls back to scanning the registry.
     */
    private static final List<String> CLONE_IDS =
            List.of("twilightforest:lich");

    /**
     * Returns null when no lich type exists. A lookup that throws moves on to the next id.
     */
    private static EntityType<?> resolveCloneType() {
        for (String id : CLONE_IDS) {
            try {
                EntityType<?> type = EntityType.m_20632_(id).orElse(null);
                if (type == null) continue;
                return type;
            } catch (Throwable ignored) {
                // try next known id
            }
        }
        // Accepts any namespace that TwilightForestPolicy.isTwilightForest accepts, as long as the
        // path is "lich".
        try {
            for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
                if (!TwilightForestPolicy.isTwilightForest(key.m_135827_())) continue;
                if (!"lich".equals(key.m_135815_())) continue;
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
                if (type != null) return type;
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    /**
     * Reflectively makes the mob its own master so it becomes a shadow clone.
     * Returns whether the mob reports itself as a shadow clone afterwards.
     */
    private static boolean linkAsShadowClone(Mob mob) {
        if (mob == null) return false;
        try {
            // Lookup is by public method name. If either method is missing, this returns false,
            // and summonClones then discards the mob.
            Method setMaster = mob.getClass().getMethod("setMasterUUID", UUID.class);
            // The mob's master is set to the mob's own UUID.
            setMaster.invoke(mob, mob.m_20148_());
            Method isClone = mob.getClass().getMethod("isShadowClone");
            return Boolean.TRUE.equals(isClone.invoke(mob));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * CLONES is how many one summon tries to make. MAX_ALIVE_CLONES caps how many of this player's
     * clones may be alive at once.
     */
    public static final int CLONES = 2;

    public static final int MAX_ALIVE_CLONES = 2;

    /**
     * 20 ticks is one second at the normal tick rate.
     */
    public static final int RETARGET_TICKS = 20;

    /**
     * The owner guard runs more often than retargeting, so a clone that turns on its owner is
     * cleared within 5 ticks.
     */
    public static final int OWNER_GUARD_TICKS = 5;

    public static final int CLONE_COOLDOWN_SECONDS = 30;
    public static final double CLONE_RANGE = 40.0;

    public static final String CLONE_COOLDOWN_KEY = "lich:clones";

    /** Persistent-data key holding the clone owner's UUID. */
    public static final String OWNER_KEY = "morph_lich_clone_owner";

    private LichMorphHandler() {}

    public static boolean isLich(ResourceLocation morphId) {
        return morphId != null && TwilightForestPolicy.isTwilightForest(morphId.m_135827_())
                && "lich".equals(morphId.m_135815_());
    }

    /**
     * Any failure reading the capability counts as not morphed.
     */
    public static boolean isLichMorph(Player player) {
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            EntityType<?> type = cap != null ? cap.getCurrentMorph() : null;
            return type != null && isLich(ForgeRegistries.ENTITY_TYPES.getKey(type));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Cancels damage to a lich-morphed player unless it is one of the two exempt damage types.
     *
     * @return whether the damage was cancelled
     */
    public static boolean blockShieldedDamage(LivingHurtEvent event) {
        if (event == null) return false;
        Entity entity = event.getEntity();
        if (!(entity instanceof Player player) || !isLichMorph(player)) return false;
        var src = event.getSource();
        // The two exempt types go through untouched. All other damage to a lich-morphed player is
        // cancelled.
        if (src.m_276093_(DamageTypes.f_268724_) || src.m_276093_(DamageTypes.f_286979_)) return false;
        event.setCanceled(true);
        // Particles are only sent from the server level.
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123809_,
                    player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.6, player.m_20189_(),
                    10, 0.5, 0.6, 0.5, 0.1);
        }
        return true;
    }

    /**
     * Cancels damage dealt by a lich-morphed player unless it is one of the two allowed damage types.
     *
     * @return whether the damage was cancelled
     */
    public static boolean blocksMeleeDamage(LivingHurtEvent event) {
        if (event == null) return false;
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof Player player) || !isLichMorph(player)) return false;
        var src = event.getSource();
        // Only these two types go through. Any other damage caused by a lich-morphed player is
        // cancelled.
        if (!src.m_276093_(DamageTypes.f_268515_) && !src.m_276093_(DamageTypes.f_268530_)) {
            event.setCanceled(true);
            return true;
        }
        return false;
    }

    /**
     * Summons lich shadow clones behind the player, limited by the clones still alive.
     *
     * @return number of clones spawned
     */
    public static int summonClones(Player player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return 0;
        EntityType<?> type = resolveCloneType();
        if (type == null) return 0;

        // Existing clones are counted within 80 blocks. With 2 alive, room is 0 and nothing
        // spawns.
        int room = Math.max(0, MAX_ALIVE_CLONES - countOwnClones(level, player));
        if (room <= 0) return 0;

        LivingEntity focus = findLookTarget(player);
        if (focus == null) focus = findThreat(player);

        int spawned = 0;
        double yaw = Math.toRadians(player.m_146908_());
        // Yaw 0 faces +Z, so "behind" is (0, -1).
        double behindX = Math.sin(yaw), behindZ = -Math.cos(yaw);
        // side axis, perpendicular to the behind direction
        double sideX = Math.cos(yaw), sideZ = Math.sin(yaw);

        for (int i = 0; i < Math.min(CLONES, room); i++) {
            var created = type.m_20615_(level);
            if (!(created instanceof Mob mob)) continue;

            // With CLONES = 2, the offsets are -0.6 and +0.6. That puts the clones 1.2 apart, 2
            // blocks behind the player.
            double side = (i - (CLONES - 1) / 2.0) * 1.2;
            double x = player.m_20185_() + behindX * 2.0 + sideX * side;
            double z = player.m_20189_() + behindZ * 2.0 + sideZ * side;
            // Clones spawn at the player's feet height with no ground check.
            mob.m_7678_(x, player.m_20186_(), z, player.m_146908_(), 0.0F);
            mob.m_6518_(level, level.m_6436_(player.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            mob.m_21530_();
            // Linking must come before the owner tag and before adding to the level. Clones
            // already spawned by this call stay.
            if (!linkAsShadowClone(mob)) {
                // not a shadow clone: drop it and stop summoning
                mob.m_146870_();
                break;
            }
            // isOwnClone relies on this tag. Without it, counting, guarding and retargeting all
            // ignore the mob.
            mob.getPersistentData().m_128362_(OWNER_KEY, player.m_20148_());
            // Lasts 400 ticks at amplifier 1, with particles and icon hidden.
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 400, 1, false, false));
            if (focus != null) mob.m_6710_(focus);
            level.m_7967_(mob);
            spawned++;
        }
        // The particles and sound play even when no clone spawned.
        level.m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                24, 1.2, 0.8, 1.2, 0.02);
        player.m_5496_(SoundEvents.f_11862_, 1.0F, 0.7F);
        return spawned;
    }

    /**
     * Counts living clones owned by this player within twice the clone range.
     */
    public static int countOwnClones(ServerLevel level, Player owner) {
        if (level == null || owner == null) return 0;
        int count = 0;
        // Twice the range used by tick, so clones that wandered off still count toward the cap.
        AABB box = owner.m_20191_().m_82400_(CLONE_RANGE * 2.0);
        for (Mob mob : level.m_45976_(Mob.class, box)) {
            if (!mob.m_6084_()) continue;
            if (isOwnClone(mob, owner)) count++;
        }
        return count;
    }

    /**
     * Teleports the player to a random safe spot 5 to 12 blocks away, trying up to 24 times.
     *
     * @return whether the player was teleported
     */
    public static boolean teleportRandom(Player player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return false;
        RandomSource rnd = level.m_213780_();
        // The angle is uniform and the distance falls in [5, 12). After 24 misses, no teleport
        // happens.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = rnd.m_188500_() * Math.PI * 2.0;
            double len = 5.0 + rnd.m_188500_() * 7.0;
            // Sample around the player's current height.
            BlockPos target = BlockPos.m_274561_(player.m_20185_() + Math.cos(angle) * len,
                    player.m_20186_(),
                    player.m_20189_() + Math.sin(angle) * len);
            // The height is searched from 3 above the sampled point down to 5 below it.
            BlockPos safe = safeSpot(level, target);
            if (safe == null) continue;
            // Particles burst at the departure point and again at the arrival point.
            level.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(), 24, 0.4, 0.6, 0.4, 0.2);
            // Adding 0.5 centres the player in the block column.
            player.m_6021_(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5);
            level.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(), 24, 0.4, 0.6, 0.4, 0.2);
            player.m_5496_(SoundEvents.f_11852_, 1.0F, 0.9F);
            return true;
        }
        return false;
    }

    /** Searches from 3 above to 5 below for two air blocks over a solid, non-fluid block. */
    private static BlockPos safeSpot(ServerLevel level, BlockPos base) {
        // The scan runs top-down, so the highest fitting spot wins.
        for (int dy = 3; dy >= -5; dy--) {
            BlockPos pos = base.m_6630_(dy);
            if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) continue;
            BlockState below = level.m_8055_(pos.m_7495_());
            // The floor must be non-air and hold no fluid.
            if (below.m_60795_() || !below.m_60819_().m_76178_()) continue;
            return pos;
        }
        return null;
    }

    /**
     * Server tick: keeps the player's clones off their owner and, while morphed as a lich,
     * points them at the looked-at entity or the nearest threat.
     */
    public static void tick(Player player, String morphPath) {
        // The client side does nothing.
        if (player == null || player.m_9236_().f_46443_) return;
        if (player instanceof ServerPlayer sp) {
            // The guard runs on its own 5-tick schedule, before the 20-tick early return.
            guardOwner(sp);
            if (sp.f_19797_ % RETARGET_TICKS != 0) return;
            AABB box = sp.m_20191_().m_82400_(CLONE_RANGE);
            // Outside the lich morph there is no focus, so clones are only kept off their owner.
            LivingEntity focus = "lich".equals(morphPath) ? findLookTarget(sp) : null;
            if (focus == null && "lich".equals(morphPath)) focus = findThreat(sp);
            for (Mob mob : sp.m_284548_().m_45976_(Mob.class, box)) {
                if (!isOwnClone(mob, sp)) continue;
                if (mob.m_5448_() == sp) mob.m_6710_(null); // never target the owner
                // With no focus, clones keep their own target.
                if (focus != null && mob.m_5448_() != focus) mob.m_6710_(focus);
            }
        }
    }

    /**
     * Clears the target of own clones that are targeting their owner.
     */
    private static void guardOwner(ServerPlayer sp) {
        if (sp.f_19797_ % OWNER_GUARD_TICKS != 0) return;
        AABB box = sp.m_20191_().m_82400_(CLONE_RANGE);
        for (Mob mob : sp.m_284548_().m_45976_(Mob.class, box)) {
            if (!isOwnClone(mob, sp)) continue;
            if (mob.m_5448_() == sp) mob.m_6710_(null);
        }
    }

    private static boolean isOwnClone(Entity entity, Player owner) {
        if (entity == null || owner == null) return false;
        CompoundTag data = entity.getPersistentData();
        // A missing owner tag means the mob is not a clone.
        return data.m_128441_(OWNER_KEY) && owner.m_20148_().equals(data.m_128342_(OWNER_KEY));
    }

    /** Nearest mob within 24 blocks that is targeting the player. */
    private static LivingEntity findThreat(Player player) {
    if (player == null) return null;
    LivingEntity best = null;
    double bestDistSqr = Double.MAX_VALUE;

    // Only mobs whose current target is this player count. Squared distance is enough for picking
    // the nearest.
    for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
            player.m_20191_().m_82400_(24),
            e -> e != player && e.m_6084_() && !e.m_5833_() && e instanceof Mob)) {
        net.minecraft.world.entity.Mob m = (net.minecraft.world.entity.Mob) e;
        if (m.m_5448_() != player) continue;         // actually targeting the player?
        double distSqr = e.m_20280_(player);
        if (distSqr < bestDistSqr) { bestDistSqr = distSqr; best = e; }
    }
    return best;
}

    /** Nearest non-player entity within 24 blocks that lies inside the player's view cone. */
    private static LivingEntity findLookTarget(Player player) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        final double MAX = 24.0;
        LivingEntity best = null; double bestDist = MAX;
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(MAX),
                e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player))) {
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double dist = to.m_82553_();
            // This skips entities centred at the eye and anything farther than the current best.
            if (dist < 0.2 || dist > bestDist) continue;
            // cos 30° ≈ 0.866. The unit vector to the entity, dotted with the look vector, must
            // reach 0.86.
            if (to.m_82490_(1.0 / dist).m_82526_(look) < 0.86) continue; // ~30°
            best = e; bestDist = dist;
        }
        return best;
    }
}
