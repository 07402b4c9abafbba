package morph.handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.EntityClassResolver;
import morph.IMorphCapability;
import morph.MorphCapabilityProvider;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The creeper explosion of a morph: the creeper and every mob that is a creeper (by class, or by
 * a "creeper" in its id) hisses for a fuse of 1.5 seconds and then explodes around the player,
 * with a radius of 3, or 6 when the morph is charged ({@link MorphCreeperHandler}). The explosion
 * breaks blocks only when mob griefing is on, and spares the player itself. Other morphs have no
 * explosion, so the callers fall back to their next ability.
 */
public final class MorphExplosionAbility {

    private MorphExplosionAbility() {}

    /** Fuse length of a creeper, in ticks. */
    private static final int FUSE_TICKS = 30;
    private static final float RADIUS = 3.0F;
    private static final float CHARGED_RADIUS = 6.0F;

    /** Fuse ticks left per priming player. */
    private static final Map<UUID, Integer> FUSE = new ConcurrentHashMap<>();

    /**
     * Primes the explosion when the morph can explode. Returns true when it was primed (or is
     * already priming), false for a morph without an explosion or on the client.
     */
    public static boolean trigger(Player player) {
        if (player == null || player.m_9236_().f_46443_) return false;
        EntityType<?> morph = currentMorph(player);
        if (!canExplode(morph, player.m_9236_())) return false;
        if (FUSE.putIfAbsent(player.m_20148_(), FUSE_TICKS) == null) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11837_, SoundSource.PLAYERS, 1.0F, 0.5F);
            player.m_5661_(Component.m_237115_("morph.ability.creeper.fuse"), true);
        }
        return true;
    }

    /**
     * Server tick: counts the fuse down and explodes at zero. The fuse is dropped when the player
     * died or left the exploding morph.
     */
    public static void tick(Player player) {
        if (player == null || player.m_9236_().f_46443_) return;
        UUID id = player.m_20148_();
        // A flag left from a charge that is gone (morph changed) would bring it back on relog.
        if (!MorphCreeperHandler.isCharged(id) && player.getPersistentData().m_128441_(MorphCreeperHandler.CHARGED_FLAG)) {
            player.getPersistentData().m_128473_(MorphCreeperHandler.CHARGED_FLAG);
        }
        Integer left = FUSE.get(id);
        if (left == null) return;
        if (!player.m_6084_() || !canExplode(currentMorph(player), player.m_9236_())) {
            FUSE.remove(id);
            return;
        }
        if (left > 1) {
            FUSE.put(id, left - 1);
            if (player.m_9236_() instanceof ServerLevel level && left % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5,
                        player.m_20189_(), 3, 0.3, 0.3, 0.3, 0.01);
            }
            return;
        }
        FUSE.remove(id);
        explode(player);
    }

    private static void explode(Player player) {
        UUID id = player.m_20148_();
        boolean charged = MorphCreeperHandler.isCharged(id);
        Level level = player.m_9236_();
        level.m_254849_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                charged ? CHARGED_RADIUS : RADIUS, Level.ExplosionInteraction.MOB);
        if (charged) {
            // The charge is spent, as a charged creeper's would be.
            MorphCreeperHandler.clearPlayer(id);
            player.getPersistentData().m_128473_(MorphCreeperHandler.CHARGED_FLAG);
        }
        player.m_5661_(Component.m_237115_(charged
                ? "morph.ability.creeper.charged_explode" : "morph.ability.creeper.explode"), true);
    }

    /** The creeper, a subclass of it, or a mob whose id path names a creeper. */
    private static boolean canExplode(EntityType<?> type, Level level) {
        if (type == null) return false;
        if (type == EntityType.f_20558_) return true;
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            if (key != null && key.m_135815_().contains("creeper")) return true;
            Class<?> cls = EntityClassResolver.classOf(type, level);
            return cls != null && Creeper.class.isAssignableFrom(cls);
        } catch (Throwable t) {
            return false;
        }
    }

    private static EntityType<?> currentMorph(Player player) {
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve()
                    .map(IMorphCapability::getCurrentMorph).orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
