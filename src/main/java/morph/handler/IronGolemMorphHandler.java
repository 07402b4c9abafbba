package morph.handler;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.IMorphCapability;
import morph.MorphAbilityFxPacket;
import morph.MorphCapabilityProvider;
import morph.NetworkHandler;
import morph.boss.TransformingVillagerEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * IRON GOLEM morph skill handler.
 *
 * <ul>
 *   <li><b>Attack Launch</b> — the vanilla swing stays; 1 tick later the mob you
 *   just struck is launched upward and away from you.</li>
 *   <li><b>Give Flower</b> — the golem offers a flower to a nearby villager with
 *   happy-villager and heart particles.</li>
 * </ul>
 */
public final class IronGolemMorphHandler {

    /** Gift search radius around the player (blocks). */
    private static final double GIFT_RANGE = 6.0;

    /** Launch impulse for the struck mob — horizontal away from player, always upward. */
    private static final double LAUNCH_HORIZONTAL = 0.55;
    private static final double LAUNCH_VERTICAL = 1.0;

    private IronGolemMorphHandler() {
    }

    // ── Attack Launch (delayed follow-up after the swing) ─────────────────────

    private record PendingLaunch(UUID playerId, int targetId, int dueTick) {
    }

    /**
     * Keyed by player UUID, so a second hit before the first launch fires replaces it. Only the
     * latest struck mob per player is ever launched.
     */
    private static final Map<UUID, PendingLaunch> PENDING_LAUNCHES = new ConcurrentHashMap<>();
    private static final int LAUNCH_DELAY_TICKS = 1;

    /** Queues the launch of the struck mob; the vanilla swing stays untouched. */
    public static void onAttack(Player player, Entity target) {
        if (player == null || player.m_9236_().f_46443_) return;
        if (!(target instanceof LivingEntity living) || living == player || !living.m_6084_()) return;
        if (!isIronGolem(player)) return;

        // The due tick uses the player's own tick counter, and tickLaunches compares against that
        // same counter. A delay of 1 fires on the first pass after that counter has advanced once.
        PENDING_LAUNCHES.put(player.m_20148_(),
                new PendingLaunch(player.m_20148_(), living.m_19879_(), player.f_19797_ + LAUNCH_DELAY_TICKS));
    }

    /** Fires queued launches once they are due. */
    public static void tickLaunches(MinecraftServer server) {
        if (PENDING_LAUNCHES.isEmpty()) return;
        var it = PENDING_LAUNCHES.entrySet().iterator();
        while (it.hasNext()) {
            PendingLaunch pending = it.next().getValue();
            ServerPlayer player = server.m_6846_().m_11259_(pending.playerId());
            // Entries for a player who is gone, dead or client-side are dropped instead of
            // waiting, so the map never keeps launches for players who left.
            if (player == null || !player.m_6084_() || player.m_9236_().f_46443_) {
                it.remove();
                continue;
            }
            // Not due yet, so it stays in the map for a later pass.
            if (player.f_19797_ < pending.dueTick()) continue;
            // Removed before the target checks. A launch whose target vanished, died, changed
            // level or exceeded the 64.0 limit is discarded, not retried.
            it.remove();

            Entity target = player.m_9236_().m_6815_(pending.targetId());
            if (!(target instanceof LivingEntity living) || !living.m_6084_()
                    || living.m_9236_() != player.m_9236_()
                    || living.m_20280_(player) > 64.0) continue;

            launch(player, living);
        }
    }

    private static boolean isIronGolem(Player player) {
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        return cap != null && cap.getCurrentMorph() == EntityType.f_20460_;
    }

    private static void launch(Player player, LivingEntity target) {
        Level level = player.m_9236_();
        Vec3 dir = new Vec3(target.m_20185_() - player.m_20185_(), 0.0, target.m_20189_() - player.m_20189_());
        // Below 1.0E-4 the horizontal offset is too small to give a usable direction.
        if (dir.m_82556_() < 1.0E-4) {
            // Standing on top: launch along facing direction.
            Vec3 look = player.m_20154_();
            dir = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        }
        // Looking straight up or down also leaves no horizontal component, so a fixed axis keeps
        // the following step defined.
        if (dir.m_82556_() < 1.0E-4) dir = new Vec3(0, 0, 1);
        dir = dir.m_82541_();

        // Example: direction (0.6, 0, 0.8) gives velocity (0.33, 1.0, 0.44). The upward part is
        // always 1.0 whatever the direction.
        target.m_20334_(dir.f_82479_ * LAUNCH_HORIZONTAL, LAUNCH_VERTICAL, dir.f_82481_ * LAUNCH_HORIZONTAL);
        target.f_19864_ = true;     // force motion sync for players
        target.f_19812_ = true;
        target.f_19789_ = 0.0f;   // no fall damage stacking on the throw

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12057_, SoundSource.PLAYERS, 1.0f, 0.9f);
        if (level instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123797_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    14, 0.35, 0.35, 0.35, 0.15);
        }
    }

    // ── Give Flower ───────────────────────────────────────────────────────────

    /**
     * Gift a flower to the nearest gift-able villager.
     *
     * @return true if a flower was given.
     */
    public static boolean giveRose(Player player) {
        if (player == null || player.m_9236_().f_46443_) return false;
        Level level = player.m_9236_();

        // The search runs before any effect, so with nobody in range there is no swing, packet,
        // item or particles, only the message.
        LivingEntity villager = findVillager(player);
        if (villager == null) {
            player.m_5661_(
                    Component.m_237115_("morph.ability.iron_golem.no_villager"), true);
            return false;
        }

        player.m_21011_(InteractionHand.MAIN_HAND, true);
        NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), villager.m_19879_(), 4));

        // Spawn a floating flower above the villager that cannot be picked up.
        ItemEntity rose = new ItemEntity(level,
                villager.m_20185_(), villager.m_20186_() + villager.m_20206_() * 0.55, villager.m_20189_(),
                new ItemStack(Items.f_41940_));
        rose.m_20242_(true);
        rose.m_20334_(0, 0, 0);
        rose.m_32010_(600);
        level.m_7967_(rose);
        // The particles and the removal task exist only on a ServerLevel. The item itself is added
        // in either case.
        if (level instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123750_,
                    villager.m_20185_(), villager.m_20186_() + villager.m_20206_() + 0.3, villager.m_20189_(),
                    6, 0.35, 0.25, 0.35, 0.02);
            server.m_8767_(ParticleTypes.f_123748_,
                    villager.m_20185_(), villager.m_20186_() + villager.m_20206_() * 0.8, villager.m_20189_(),
                    12, 0.4, 0.4, 0.4, 0.02);
            // Schedule removal of the gift item.
            // The item expires 30 ticks after the gift through its own lifespan. Example: gifting
            // at server tick 1000 removes it at tick 1030.
            rose.lifespan = 30;
        }

        villager.m_5496_(SoundEvents.f_12509_, 1.0f, 1.1f);
        player.m_5496_(SoundEvents.f_12009_, 0.5f, 1.4f);
        player.m_5661_(
                Component.m_237115_("morph.ability.iron_golem.rose_given"), true);
        // Extra message when the gift goes to the transforming villager boss.
        if (villager instanceof TransformingVillagerEntity) {
            player.m_5661_(
                    Component.m_237115_("morph.boss.message.flower"), false);
        }
        return true;
    }

    /** Nearest living villager in gift range, preferring the transforming villager boss. */
    private static LivingEntity findVillager(Player player) {
        // The box corners reach past GIFT_RANGE, so both queries also check distance against
        // GIFT_RANGE.
        AABB box = player.m_20191_().m_82400_(GIFT_RANGE);
        // Boss first: a giftable Transforming Villager in range always takes the gift.
        TransformingVillagerEntity boss = player.m_9236_().m_6443_(
                        TransformingVillagerEntity.class, box,
                        e -> e.m_6084_() && player.m_20270_(e) <= GIFT_RANGE
                                && !e.isTransforming()
                                && (e.getStage() == 0 || e.getPhase().isTerminal()))
                .stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
        // A boss that is transforming, or past stage 0 without a terminal phase, is skipped, and
        // the nearest ordinary villager gets the flower instead.
        if (boss != null) return boss;
        return player.m_9236_().m_6443_(AbstractVillager.class, box, e -> e.m_6084_()
                        && player.m_20270_(e) <= GIFT_RANGE)
                .stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
    }
}
