package morph;

import com.mojang.logging.LogUtils;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class MorphCommonEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<UUID, List<Entity>> dragonGrabbed = new ConcurrentHashMap<>();

    private static boolean shakeDamageInProgress = false;

    private static final Set<String> MOUTH_GEOMETRY_LOGGED = ConcurrentHashMap.newKeySet();

    private static void logMouthGeometry(Player player, float renderSize, Entity held) {
        if (!boolConf(Config.CARRY_GRAB_DEBUG, false)) return;
        var cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve();
        EntityType<?> morphType = cap.map(IMorphCapability::getCurrentMorph).orElse(null);
        // The key is the morph type plus the rounded render size, with "?" when no morph is set.
        // Each combination is logged at most once.
        String key = String.valueOf(morphType == null ? "?" : EntityType.m_20613_(morphType))
                + "#" + Math.round(renderSize);
        if (!MOUTH_GEOMETRY_LOGGED.add(key)) return;
        LOGGER.info("[MorphMouth] {} modelOlcusu={} -> av ({}x{}) cene: one={} yukari={} | av merkezi: one={} yukari={} (x{})  [eski hitbox formulu: one={} yukari={}]",
                key, fmt(renderSize), fmt(held.m_20205_()), fmt(held.m_20206_()),
                fmt(MorphMouthHold.jawForward(renderSize, 0.51, false, 0, 0)),
                fmt(MorphMouthHold.jawUp(renderSize, 0.21, false)),
                fmt(MorphMouthHold.preyForward(renderSize, held.m_20205_(), false, 0, 0) * mouthDistance()),
                fmt(MorphMouthHold.preyCenterUp(renderSize, held.m_20206_(), false) * mouthDistance()),
                fmt(mouthDistance()),
                fmt(MorphMouthHold.legacyHitboxMouth(renderSize, held.m_20205_(), held.m_20206_())[0]),
                fmt(MorphMouthHold.legacyHitboxMouth(renderSize, held.m_20205_(), held.m_20206_())[1]));
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale, so 0.51
        // never prints as 0,51.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static final Map<UUID, Integer> grabGraceUntil = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> releaseResistUntil = new ConcurrentHashMap<>();

    private static final Map<UUID, Integer> carriedShakeFx = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> carriedNextStruggle = new ConcurrentHashMap<>();

    private static final Map<UUID, Integer> grabStartTick = new ConcurrentHashMap<>();

    private static void tickDragonGrab(Player player) {
        final UUID id = player.m_20148_();
        carryStyle(player);
        final CarryCarriers.Grip grip = carryGrip(player);
        final boolean mouth = grip == CarryCarriers.Grip.MOUTH;
        final boolean eagle = grip == CarryCarriers.Grip.TALON;
        final boolean claw  = grip == CarryCarriers.Grip.CLAW;
        final boolean hands = grip == CarryCarriers.Grip.HAND;
        // Model-aware mouth placement needs the morph's rendered size.
        // 0 = no model size -> the old hitbox-based mouth math.
        final float modelSize = mouth ? dragonRenderSize(player) : 0f;
        final boolean useModel = mouth && modelSize > 0f;
        final List<Entity> passengers = dragonGrabbed.get(id);
        // An empty list is removed so the map never keeps a key with nothing carried.
        if (passengers == null || passengers.isEmpty()) { dragonGrabbed.remove(id); return; }
        // Dead passengers, null passengers and those in a different level than the player are
        // dropped before any other step.
        passengers.removeIf(p -> p == null || !p.m_6084_() || p.m_9236_() != player.m_9236_());
        if (passengers.isEmpty()) { dragonGrabbed.remove(id); return; }

        if (player.m_21224_() || player.m_213877_() || player.m_5833_()) { releaseDragonGrab(player, false); return; }
        // Holding anything in the main hand drops the carried entities.
        if (!player.m_21205_().m_41619_()) { releaseDragonGrab(player, true); return; }

        // Floored at 1 so the modulo below never divides by zero.
        final int shakeInterval = Math.max(1, Config.CARRY_SHAKE_INTERVAL.get());
        final float shakeDmg = Config.CARRY_SHAKE_DAMAGE.get().floatValue();
        if (!player.m_9236_().f_46443_ && shakeDmg > 0f && player.f_19797_ % shakeInterval == 0) {
            for (Entity passengerEnt : passengers) {
                if (passengerEnt instanceof LivingEntity living) {
                    if (!living.m_6084_() || living.m_20147_()) continue;
                    double mass = shakeSizeFactor(passengerEnt);
                    // The flag is true only while this one damage call runs. The finally block
                    // keeps it from staying true if the call throws.
                    shakeDamageInProgress = true;
                    try {
                        if (living.m_6469_(player.m_9236_().m_269111_().m_269075_(player), (float)(shakeDmg * mass)))
                            carriedShakeFx.put(passengerEnt.m_20148_(), Mth.m_14045_((int) Math.round(6 * mass), 2, 12));
                    } finally { shakeDamageInProgress = false; }
                }
            }
        }

        int particles = Config.CARRY_SHAKE_PARTICLES.get();
        if (player.m_9236_() instanceof ServerLevel srv) {
            // Particles are spawned every 8 ticks, and only when the configured count is positive.
            if (particles > 0 && player.f_19797_ % 8 == 0) {
                for (Entity passengerEnt : passengers) {
                    if (passengerEnt == null || !passengerEnt.m_6084_()) continue;
                    double px = passengerEnt.m_20185_() + (player.m_217043_().m_188500_() - 0.5D) * passengerEnt.m_20205_();
                    double py = passengerEnt.m_20186_() + passengerEnt.m_20206_() * 0.5D;
                    double pz = passengerEnt.m_20189_() + (player.m_217043_().m_188500_() - 0.5D) * passengerEnt.m_20205_();
                    srv.m_8767_(ParticleTypes.f_123759_, px, py, pz, particles, 0.15D, 0.1D, 0.15D, 0.0D);
                }
            }
        }

        if (player.m_9236_() instanceof ServerLevel srv) {
            for (Entity passenger : passengers) {
                if (passenger instanceof Mob mob && !mob.m_21525_()) mob.m_21557_(true);
            }
            // A teleport packet for each passenger goes out every 5 ticks, not every tick.
            if (player.f_19797_ % 5 == 0) {
                for (Entity passenger : passengers) {
                    if (passenger != null)
                        srv.m_7726_().m_8394_(passenger, new ClientboundTeleportEntityPacket(passenger));
                }
            }
        }

        Vec3 base = player.m_20182_();
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0, player.m_20154_().f_82481_);
        // A look vector that is nearly vertical has almost no horizontal part. Normalising it
        // would be unstable, so it falls back to a fixed axis.
        if (look.m_82556_() < 1.0E-4) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // This is the horizontal perpendicular of look, used for the sideways offset.
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        final boolean airborne = !player.m_20096_();
        final boolean heldInHand = holdInHandStyle() || hands;
        double mhSpeed = Math.hypot(player.m_20184_().f_82479_, player.m_20184_().f_82481_);
        double vy = Math.abs(player.m_20184_().f_82480_);
        // Normalised to 0..1. On the ground, a horizontal speed of 0.2 gives 0.5. In the air,
        // vertical speed counts at 60%, so 0.3 horizontal plus 0.5 vertical gives (0.3+0.3)/0.6 =
        // 1.0.
        double speedFactor = airborne ? Math.min(1.0D, (mhSpeed + vy * 0.6D) / 0.6D) : Math.min(1.0D, mhSpeed / 0.4D);
        // Each extra passenger adds 15% sway, capped at 1.5x. Four passengers give 1.45, and five
        // or more give 1.5.
        double countFactor = Math.min(1.5D, 1.0D + 0.15D * (passengers.size() - 1));

        double swayScale = Config.CARRY_SWAY_INTENSITY.get();
        // At full speed while airborne with one passenger, sway is (0.07+0.18) × scale = 0.25 ×
        // scale. Bob is 35% of sway.
        double sway = ((airborne ? 0.07D : 0.05D) + (airborne ? 0.18D : 0.04D) * speedFactor) * countFactor * swayScale;
        double bob  = sway * 0.35D;
        double t = player.f_19797_ * 0.21D;

        if (useModel) logMouthGeometry(player, modelSize, passengers.get(0));

        int idx = 0;
        for (Entity held : passengers) {
            // Model-aware mouth: let the dragon anchor table pick the seat for this prey.
            MorphHoldAnchors.Anchor anchor = null;
            if (useModel) {
                List<MorphHoldAnchors.Anchor> anchors = MorphHoldAnchors.anchors(
                        MorphHoldAnchors.Kind.DRAGON,
                        player.m_20205_(), player.m_20206_(), modelSize,
                        held.m_20205_(), held.m_20206_(),
                        airborne, speedFactor, mouthFlightStretch());
                anchor = MorphHoldAnchors.chooseDragonHold(anchors);
            }
            double forwardReach;
            if (heldInHand) forwardReach = player.m_20205_() * 0.5D + held.m_20205_() * 0.5D + 0.80D + 0.35D * speedFactor;
            else if (useModel) forwardReach = (anchor != null ? anchor.forwardFor(held.m_20205_()) * anchorScale(anchor)
                    : MorphMouthHold.preyForward(modelSize, held.m_20205_(), airborne, speedFactor, mouthFlightStretch()) * mouthDistance());
            else if (mouth) forwardReach = player.m_20205_() * 0.45D + held.m_20205_() * 0.35D + 0.15D;
            else if (eagle) forwardReach = 0.15D + held.m_20205_() * 0.40D;
            else if (claw)  forwardReach = 0.30D + held.m_20205_() * 0.45D;
            else forwardReach = player.m_20205_() * 0.50D + held.m_20205_() * 0.50D + 0.90D;
            // Passengers alternate sides in pairs. Index 0 and 1 sit at depth 0 on opposite sides,
            // index 2 and 3 one step further back, and so on.
            int row = idx % 2;
            int depthStep = idx / 2;
            double depth = depthStep * (0.60D + held.m_20205_() * 0.45D);
            double anchorSide = anchor != null ? anchor.side() : 0;
            // A non-zero anchor side wins. Otherwise mouth holds stay centred, and the other grips
            // place row 0 on the right and row 1 on the left.
            double side = anchorSide != 0 ? anchorSide
                        : (mouth ? 0D : ((row == 0 ? 1 : -1) * (eagle ? 0.35D + held.m_20205_() * 0.25D
                                                    : (claw ? 0.30D + held.m_20205_() * 0.30D
                                                    : 0.55D + held.m_20205_() * 0.35D))));

            // The per-index phase offset keeps several passengers from swaying in unison.
            double phase = t + idx * 1.9D;
            double swayPerp = Math.sin(phase) * sway;
            double swayFwd  = Math.sin(phase * 0.6D + 1.3D) * sway * 0.5D;
            double bobY     = airborne ? Math.sin(phase * 1.3D + 0.7D) * bob : 0D;

            double x = base.f_82479_ + look.f_82479_ * (forwardReach - depth + swayFwd) + right.f_82479_ * (side + swayPerp);
            double z = base.f_82481_ + look.f_82481_ * (forwardReach - depth + swayFwd) + right.f_82481_ * (side + swayPerp);
            double mvx = player.m_20184_().f_82479_, mvz = player.m_20184_().f_82481_;
            double msp = Math.hypot(mvx, mvz);
            // Lag is applied only above 0.02 horizontal speed, so the direction (mvx/msp, mvz/msp)
            // is never taken from a near-zero length.
            if (msp > 0.02D) {
                double lag = 0.35D * speedFactor * Config.CARRY_LAG_INTENSITY.get();
                x -= (mvx / msp) * lag;
                z -= (mvz / msp) * lag;
            }

            Integer shakeTicks = carriedShakeFx.get(held.m_20148_());
            if (shakeTicks != null && shakeTicks > 0) {
                double jitter = 0.16D * shakeSizeFactor(held);
                x += (player.m_217043_().m_188500_() - 0.5D) * jitter;
                z += (player.m_217043_().m_188500_() - 0.5D) * jitter;
                if (shakeTicks <= 1) carriedShakeFx.remove(held.m_20148_());
                else carriedShakeFx.put(held.m_20148_(), shakeTicks - 1);
            }

            Long nextStruggle = carriedNextStruggle.get(held.m_20148_());
            // The struggle gap is at least 20 ticks. Each gap adds up to half of that again, so a
            // minimum of 40 schedules the next struggle 40..60 ticks ahead.
            long struggleMin = Math.max(20, Config.CARRY_STRUGGLE_INTERVAL.get());
            final long nowTick = player.m_9236_().m_46467_();
            // The first tick a passenger is seen only schedules a struggle. It never struggles
            // immediately.
            if (nextStruggle == null) {
                long jitter = (long) (player.m_217043_().m_188500_() * struggleMin * 0.5D);
                scheduleNextStruggle(held.m_20148_(), nowTick + struggleMin + jitter);
            } else if (nowTick >= nextStruggle) {
                if (held instanceof Mob m) m.m_6674_(InteractionHand.MAIN_HAND);
                carriedShakeFx.put(held.m_20148_(), 10);
                long interval = struggleMin + (long)(player.m_217043_().m_188500_() * struggleMin * 0.5D);
                scheduleNextStruggle(held.m_20148_(), nowTick + interval);
            }

            double hang = mouth ? 0.15D + 0.25D * speedFactor : (eagle ? 1.00D + 0.60D * speedFactor : (claw ? 0.45D + 0.45D * speedFactor : 0.70D + 0.70D * speedFactor));
            double y;
            if (heldInHand) { y = base.f_82480_ + player.m_20206_() * 0.55D - held.m_20206_() * 0.5D + 0.10D * speedFactor + bobY * 1.4D; }
            else if (useModel) { y = base.f_82480_ + (anchor != null ? anchor.upFor(held.m_20206_()) * anchorScale(anchor)
                    : MorphMouthHold.preyCenterUp(modelSize, held.m_20206_(), airborne) * mouthDistance()) + bobY; }
            else if (mouth) { y = base.f_82480_ + player.m_20206_() * 0.70D - held.m_20206_() * 0.5D - hang + bobY; }
            else { y = airborne ? base.f_82480_ - hang - held.m_20206_() * (claw ? 0.15D : 0.35D) + bobY : (eagle || claw ? base.f_82480_ + 0.15D : base.f_82480_ + 0.05D); }

            parkHeld(player, held, x, y, z);

            held.m_20334_(0, 0, 0);
            held.m_146922_(player.m_146908_());
            held.m_5616_(player.m_146908_());
            held.m_20242_(true);
            held.f_19794_ = true;
            idx++;
        }
    }

    private static void releaseOneGrab(Player player, Entity target) {
        // The map entry is removed once the last passenger goes. Release animation, sound and
        // message are sent even when the target was null or not alive.
        List<Entity> passengers = dragonGrabbed.get(player.m_20148_());
        if (passengers == null) return;
        passengers.remove(target);
        if (passengers.isEmpty()) dragonGrabbed.remove(player.m_20148_());

        if (target != null && target.m_6084_()) {
            target.m_20242_(false);
            target.f_19794_ = false;
            if (target instanceof Mob m) m.m_21557_(false);
            tossReleased(player, target);
            target.m_183634_();
            carriedShakeFx.remove(target.m_20148_());
            carriedNextStruggle.remove(target.m_20148_());
            grantReleaseResistance(target);
        }
        sendGrabAnim(player, false);
        playGrabSound(player, false);
        player.m_5661_(Component.m_237115_("morph.grab.released"), true);
    }

    private static void releaseDragonGrab(Player player, boolean notify) {
        UUID pid = player.m_20148_();
        grabGraceUntil.remove(pid);
        grabStartTick.remove(pid);
        List<Entity> passengers = dragonGrabbed.remove(pid);
        if (passengers == null || passengers.isEmpty()) { if (notify) player.m_5661_(Component.m_237115_("morph.grab.released"), true); return; }

        Level lvl = player.m_9236_();
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0, player.m_20154_().f_82481_);
        if (look.m_82556_() < 1.0E-4) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // The drop point is half the player's width plus 1.2 blocks ahead. Every passenger is
        // placed at this same point.
        double fwdDist = player.m_20205_() * 0.5D + 1.2D;
        double groundX = player.m_20185_() + look.f_82479_ * fwdDist, groundZ = player.m_20189_() + look.f_82481_ * fwdDist;

        int bx = Mth.m_14107_(groundX), bz = Mth.m_14107_(groundZ);
        double groundY = lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // If the player is more than 4 blocks above the surface at the drop point, passengers are
        // dropped just below the player's height instead of on the ground.
        double fallback = player.m_20186_() - groundY > 4.0D ? player.m_20186_() - 0.5D : groundY;
        double spawnY = fallback;
        BlockPos check = BlockPos.m_274561_(groundX, spawnY, groundZ);
        // Step up out of suffocating blocks, at most 8 blocks.
        for (int climb = 0; climb < 8 && lvl.m_8055_(check).m_60828_(lvl, check); climb++, check = BlockPos.m_274561_(groundX, spawnY, groundZ)) spawnY += 1.0D;
        double toX = groundX, toY = spawnY, toZ = groundZ;

        for (Entity held : passengers) {
            if (held == null || !held.m_6084_()) continue;
            held.m_20242_(false);
            held.f_19794_ = false;
            if (held instanceof Mob m) m.m_21557_(false);
            held.m_6034_(toX, toY, toZ);
            tossReleased(player, held);
            held.m_183634_();
            carriedShakeFx.remove(held.m_20148_());
            carriedNextStruggle.remove(held.m_20148_());
            grantReleaseResistance(held);
        }
        sendGrabAnim(player, false);
        playGrabSound(player, false);
        if (notify) player.m_5661_(Component.m_237115_("morph.grab.released"), true);
    }
    /**
     * Needs only the player's UUID. It sends no animation, sound, message or toss, and zeroes each
     * passenger's motion in place.
     */
    private static void forceDropGrab(UUID playerUUID) {
        grabGraceUntil.remove(playerUUID);
        grabStartTick.remove(playerUUID);
        List<Entity> passengers = dragonGrabbed.remove(playerUUID);
        if (passengers == null) return;
        for (Entity held : passengers) {
            if (held == null || !held.m_6084_()) continue;
            held.m_20242_(false);
            held.f_19794_ = false;
            if (held instanceof Mob m) m.m_21557_(false);
            held.m_20334_(0, 0, 0);
            carriedShakeFx.remove(held.m_20148_());
            carriedNextStruggle.remove(held.m_20148_());
            grantReleaseResistance(held);
        }
    }

    private static void sendGrabAnim(Player player, boolean grabbing) {
        if (player == null || player.m_9236_().f_46443_) return;
        if (!Config.CARRY_GRAB_ANIMATIONS.get()) return;
        // Any failure while sending is swallowed, so a send error never interrupts a grab or
        // release.
        try {
            NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new DragonGrabAnimPacket(player.m_20148_(), grabbing));
        } catch (Throwable ignored) {}
    }

    private static double shakeSizeFactor(Entity passengerEnt) {
        double w = passengerEnt != null ? passengerEnt.m_20205_() : 0.6D;
        // Tiny passengers shake harder and big ones less: the 0.6/width ratio is clamped to
        // 0.3..2.5. Width 0.6 (or a null entity) gives 1.0, width 1.2 gives 0.5, and width 0.2
        // gives 3.0, which clamps to 2.5. Width is floored at 0.15, so a zero width cannot divide
        // by zero.
        return Math.max(0.3D, Math.min(2.5D, 0.6D / Math.max(0.15D, w)));
    }
    private static void scheduleNextStruggle(UUID uuid, long nextTick) {
        carriedNextStruggle.put(uuid, nextTick);
        // Pruning runs only past 512 entries and keeps only UUIDs still in some carried list. Each
        // check scans every list, so the cost grows with the total number of carried entities.
        if (carriedNextStruggle.size() > 512)
            carriedNextStruggle.entrySet().removeIf(e -> !isUuidCarried(e.getKey()));
    }
    private static boolean isUuidCarried(UUID uuid) {
        for (List<Entity> list : dragonGrabbed.values())
            for (Entity e : list) if (e.m_20148_().equals(uuid)) return true;
        return false;
    }

    private static void grantReleaseResistance(Entity entity) {
        if (entity == null || entity.m_9236_() == null) return;
        long now = entity.m_9236_().m_46467_();
        // Release resistance lasts 60 ticks. Past 256 entries, only the expired ones are dropped.
        releaseResistUntil.put(entity.m_20148_(), now + 60L);
        if (releaseResistUntil.size() > 256)
            releaseResistUntil.entrySet().removeIf(e -> e.getValue() < now);
    }
    private static boolean isFerrousMorph(EntityType<?> morph) {
        if (morph == null) return false;
        // Matches by the full registry key string. Any failure in the lookup yields false.
        try {
            return "mowziesmobs:ferrous_wroughtnaut".equals(ForgeRegistries.ENTITY_TYPES.getKey(morph).toString());
        } catch (Throwable ignored) { return false; }
    }
    private static boolean ferrousArmorOn(EntityType<?> morph) {
        try {
            return Config.FERROUS_REAR_ARMOR.get() && isFerrousMorph(morph);
        } catch (Throwable ignored) { return false; }
    }
}
