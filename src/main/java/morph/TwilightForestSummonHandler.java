/*
 * Summons one snow queen minion beside a player and tags it with the player's UUID so later calls
 * can count it. summonSnowQueenMinions refuses when ownedCount finds SNOW_QUEEN_MAX_SUMMONS live
 * tagged mobs near the player. Otherwise it creates the first resolvable type from
 * SNOW_QUEEN_MINION_IDS and places it on a circle of radius 2.4. It then gives the mob a target
 * from findLookTarget when one exists and adds it to the level. The method returns 1 on a spawn
 * and 0 otherwise.
 */
package morph;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TwilightForestSummonHandler {
    private TwilightForestSummonHandler() {
    }

    public static int summonSnowQueenMinions(Player player) {
        // A null player, or a player whose level is not a ServerLevel, gives 0 with no side
        // effects.
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return 0;

        if (ownedCount(player, level) >= TwilightForestPolicy.SNOW_QUEEN_MAX_SUMMONS) return 0;

        EntityType<?> type = null;
        for (String id : TwilightForestPolicy.SNOW_QUEEN_MINION_IDS) {
            type = EntityType.m_20632_(id).orElse(null);
            if (type != null) break;
        }
        if (type == null) return 0;

        Entity created = type.m_20615_(level);
        // Types whose instances are not a Mob are rejected, because the steps below call Mob
        // methods.
        if (!(created instanceof Mob mob)) return 0;

        // A random angle in [0, 2π) places the mob 2.4 from the player horizontally, at the
        // player's height. An angle of 0 puts it at x + 2.4 and the same z.
        double angle = level.m_213780_().m_188500_() * Math.PI * 2.0;
        double x = player.m_20185_() + Math.cos(angle) * 2.4;
        double z = player.m_20189_() + Math.sin(angle) * 2.4;
        mob.m_7678_(x, player.m_20186_(), z, player.m_146908_(), 0.0F);
        mob.m_6518_(level, level.m_6436_(player.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        mob.m_21530_();

        // ownedCount reads this same key. Changing it here alone would stop new minions from
        // counting toward the cap.
        mob.getPersistentData().m_128362_("morph_lich_clone_owner", player.m_20148_());
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 400, 1, false, false));

        LivingEntity focus = findLookTarget(player);
        // The target is set before the mob joins the level. With nothing in the look cone, the mob
        // spawns with no target.
        if (focus != null) mob.m_6710_(focus);

        level.m_7967_(mob);
        level.m_8767_(ParticleTypes.f_175821_, x, player.m_20186_() + 1.0, z, 30, 0.9, 0.8, 0.9, 0.03);
        player.m_5496_(SoundEvents.f_11983_, 1.0F, 0.8F);
        return 1;
    }

    private static int ownedCount(Player player, ServerLevel level) {
        // Counts live mobs inside the player's bounding box grown by 64 that carry this player's
        // UUID under the owner key. Tagged mobs beyond that box do not count toward the cap.
        return level.m_6443_(Mob.class, player.m_20191_().m_82400_(64.0), mob -> {
            CompoundTag data = mob.getPersistentData();
            return mob.m_6084_()
                    && data.m_128441_("morph_lich_clone_owner")
                    && player.m_20148_().equals(data.m_128342_("morph_lich_clone_owner"));
        }).size();
    }

    // Nearest living non-player within 24 blocks that lies inside a narrow cone around the look direction.
    private static LivingEntity findLookTarget(Player player) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        LivingEntity best = null;
        double bestDist = 24.0;
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(24.0),
                candidate -> candidate != player
                        && candidate.m_6084_()
                        && !candidate.m_5833_()
                        && !(candidate instanceof Player))) {
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double dist = to.m_82553_();
            // Skips hits closer than 0.2, where the direction would be unreliable, and anything
            // farther than the best so far, so the nearest match wins.
            if (dist < 0.2 || dist > bestDist) continue;
            // The normalized direction to the target, dotted with the look vector, must reach
            // 0.86. That is a cone of about 31 degrees around the view line.
            if (to.m_82490_(1.0 / dist).m_82526_(look) < 0.86) continue;
            best = e;
            bestDist = dist;
        }
        return best;
    }
}
