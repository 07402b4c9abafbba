/*
 * Plays client-side effects for morph abilities when an effect packet arrives, and keeps
 * per-entity state in concurrent maps keyed by entity id. onFxPacket writes that state or spawns
 * particles at once; the client tick then advances Sonic Boom projectiles and steers and draws the
 * local player's laser particles, and the level-render hook draws a translucent beam quad for
 * every stored laser pair. The Warden and Iron Golem apply methods are meant to be called per
 * entity by outside code and turn the stored start ticks and deadlines into animation or pose
 * state. Entries leave the maps when they expire, when a laser-stop packet arrives, or when a
 * laser target is gone.
 */
package morph;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import morph.mixin.IronGolemAttackAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of {@link MorphAbilityFxPacket}: spawns visual effects
 * when a morph ability fires.
 * <p>
 * This class uses client-only APIs (Tesselator / RenderSystem /
 * RenderLevelStageEvent), so it must only be loaded on the client.
 */
public class MorphAbilityFxHandler {

    /** shooterId -> targetId for an in progress Guardian laser. */
    private static final Map<Integer, Integer> ACTIVE_LASER_TARGETS = new ConcurrentHashMap<>();

    /**
     * Length of the boom flight in client ticks: at age 3 the front sits 3/12 = 25% of dist from
     * start, and at age 12 it bursts at end and is dropped.
     */
    private static final int SONIC_BOOM_ANIM_TICKS = 12;
    /**
     * Distance used to build an end point when the boom has no live target.
     */
    private static final double SONIC_BOOM_NO_TARGET_RANGE = 24.0D;

    /**
     * Mutable per-boom record; only age changes after construction, and it advances once per
     * client tick in tickSonicBooms.
     */
    private static final class SonicBoomFx {
        final Vec3 start, end, dir;
        final double dist;
        int age = 0;
        SonicBoomFx(Vec3 start, Vec3 end) {
            this.start = start;
            this.end = end;
            Vec3 d = end.m_82546_(start);
            this.dist = d.m_82553_();
            // With dist at or below 1.0E-3, dir stays the zero vector, so every front and trail
            // point later computed from it collapses onto start.
            this.dir = dist > 1.0E-3D ? d.m_82541_() : new Vec3(0, 0, 0);
        }
    }

    /** shooterId -> SonicBoomFx for the visual projectile. */
    private static final Map<Integer, SonicBoomFx> ACTIVE_SONIC_BOOMS = new ConcurrentHashMap<>();

    /** entityId -> entity tick count at which the Warden charge animation started. */
    private static final Map<Integer, Integer> WARDEN_CHARGE_START = new ConcurrentHashMap<>();
    /** entityId -> the start tick we last applied (so the animation state is only restarted on change). */
    private static final Map<Integer, Integer> WARDEN_CHARGE_APPLIED = new ConcurrentHashMap<>();

    /** entityId -> entity tick count at which the Warden sniff pose started. */
    private static final Map<Integer, Integer> WARDEN_SNIFF_START = new ConcurrentHashMap<>();
    /** entityId -> last sniff start tick applied to the animation state. */
    private static final Map<Integer, Integer> WARDEN_SNIFF_APPLIED = new ConcurrentHashMap<>();

    /**
     * How long the rose pose is held, in level game-time ticks.
     */
    private static final long ROSE_POSE_TICKS = 40L;

    /**
     * Entity id -> game time until which this Iron Golem should hold the rose-cross
     * {@code offerFlowerTick} pose (client-driven).
     */
    private static final Map<Integer, Long> ROSE_POSE_UNTIL = new ConcurrentHashMap<>();

    /**
     * Dispatches on fxType; a type with no matching case is ignored. Nothing happens while no
     * client level is loaded.
     */
    public static void onFxPacket(MorphAbilityFxPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        switch (msg.fxType) {
            case MorphAbilityFxPacket.FX_GUARDIAN_LASER_START:
                // A second start for the same shooter replaces its earlier target rather than
                // adding a second beam.
                ACTIVE_LASER_TARGETS.put(msg.shooterId, msg.targetId);
                break;
            case MorphAbilityFxPacket.FX_GUARDIAN_LASER_STOP:
                ACTIVE_LASER_TARGETS.remove(msg.shooterId);
                break;
            case MorphAbilityFxPacket.FX_SONIC_BOOM:
                spawnSonicBoomFx(mc, msg.shooterId, msg.targetId);
                break;
            case MorphAbilityFxPacket.FX_WARDEN_CHARGE:
                spawnWardenChargeFx(mc, msg.shooterId);
                break;
            case MorphAbilityFxPacket.FX_IRON_GOLEM_ROSE:
                // Stores an absolute deadline; for example, at game time 1000 the pose lasts until
                // 1040.
                ROSE_POSE_UNTIL.put(msg.shooterId, mc.f_91073_.m_46467_() + ROSE_POSE_TICKS);
                break;
            case MorphAbilityFxPacket.FX_WARDEN_SNIFF:
                spawnWardenSniffFx(mc, msg.shooterId, msg.targetId);
                break;
        }
    }

    /**
     * Records the sniff start for the animation and draws a particle ring around the shooter's
     * head; it does nothing unless the shooter is a loaded, live LivingEntity.
     */
    private static void spawnWardenSniffFx(Minecraft mc, int shooterId, int targetId) {
        Level level = mc.f_91073_;
        if (level == null) return;
        Entity shooter = level.m_6815_(shooterId);
        if (!(shooter instanceof LivingEntity le) || !le.m_6084_()) return;

        WARDEN_SNIFF_START.put(shooterId, le.f_19797_);
        // Clearing the applied marker makes the next applyWardenSniffAnimation restart the
        // animation, even if the new start tick equals the one applied before.
        WARDEN_SNIFF_APPLIED.remove(shooterId);

        Vec3 head = le.m_20299_(1.0f).m_82520_(0.0, 0.35, 0.0);
        // The step is 60 degrees, so i = 6 gives 360 degrees again; the 18 particles land on 6
        // directions, three per direction, and differ only in their random height.
        for (int i = 0; i < 18; i++) {
            double angle = i * (Math.PI / 3.0);
            double radius = 0.85;
            level.m_7106_(ParticleTypes.f_235898_,
                    head.f_82479_ + Math.cos(angle) * radius,
                    head.f_82480_ + (level.f_46441_.m_188500_() - 0.4) * 0.35,
                    head.f_82481_ + Math.sin(angle) * radius,
                    -Math.cos(angle) * 0.04, 0.005, -Math.sin(angle) * 0.04);
        }

        // The sniff overlay is shown only when the shooter is the local player and a target id
        // (non-negative) was sent.
        if (targetId >= 0 && mc.f_91074_ != null && mc.f_91074_.m_19879_() == shooterId) {
            MobSensesClient.showSniff(new int[]{targetId});
        }
    }

    /**
     * Starts the sniff animation once per recorded start tick. Entries older than 400 entity ticks
     * are dropped instead, so a stale start is never replayed.
     */
    public static void applyWardenSniffAnimation(int entityId, Warden warden) {
        Integer start = WARDEN_SNIFF_START.get(entityId);
        if (start == null) return;
        if (warden.f_19797_ - start > 400) {
            WARDEN_SNIFF_START.remove(entityId);
            WARDEN_SNIFF_APPLIED.remove(entityId);
            return;
        }
        // A matching applied value means this start was already handed to the animation state;
        // restarting it every frame would keep it stuck at its first frame.
        Integer applied = WARDEN_SNIFF_APPLIED.get(entityId);
        if (applied != null && applied.equals(start)) return;
        WARDEN_SNIFF_APPLIED.put(entityId, start);
        warden.f_219316_.m_216977_(start);
    }

    /**
     * Keeps the golem's offerFlowerTick equal to the ticks left until the stored deadline. For
     * example, with until = 1040 and game time 1015 it sets 25; at 1040 or later it sets 0 and
     * removes the entry.
     */
    public static void applyIronGolemRosePose(int entityId, IronGolem golem) {
        Long until = ROSE_POSE_UNTIL.get(entityId);
        if (until == null) return;
        Level golemLevel = golem.m_9236_();
        if (golemLevel == null) return;
        // The Math.min clamp below keeps the long-to-int cast from wrapping if the deadline is
        // very far ahead.
        long remaining = until - golemLevel.m_46467_();
        if (remaining <= 0L) {
            ROSE_POSE_UNTIL.remove(entityId);
            ((IronGolemAttackAccessor) golem).morphsofpkg$setOfferFlowerTick(0);
        } else {
            ((IronGolemAttackAccessor) golem).morphsofpkg$setOfferFlowerTick((int) Math.min(Integer.MAX_VALUE, remaining));
        }
    }

    /**
     * Records the charge start and spawns an inward ring at chest height, which is the m_20299_
     * position lowered by 40% of m_20192_; a dead or missing shooter is ignored.
     */
    private static void spawnWardenChargeFx(Minecraft mc, int shooterId) {
        Level level = mc.f_91073_;
        if (level == null) return;
        Entity shooter = level.m_6815_(shooterId);
        if (!(shooter instanceof LivingEntity le) || !le.m_6084_()) return;

        WARDEN_CHARGE_START.put(shooterId, le.f_19797_);
        WARDEN_CHARGE_APPLIED.remove(shooterId);

        Vec3 chest = le.m_20299_(1.0f).m_82492_(0.0, le.m_20192_() * 0.4, 0.0);
        // The 45-degree step repeats every 8 particles, so the 24 particles cover 8 directions
        // three times. Because the height uses angle * 1.7, the three rounds sit at different
        // heights, and each velocity is the negated offset, pointing back toward the centre.
        for (int i = 0; i < 24; i++) {
            double angle = i * (Math.PI * 0.25);
            double radius = 1.5;
            level.m_7106_(ParticleTypes.f_235898_,
                    chest.f_82479_ + Math.cos(angle) * radius,
                    chest.f_82480_ + Math.sin(angle * 1.7) * 0.45,
                    chest.f_82481_ + Math.sin(angle) * radius,
                    -Math.cos(angle) * 0.05, 0.01, -Math.sin(angle) * 0.05);
        }
    }

    /**
     * Same once-per-start and 400-tick expiry logic as the sniff animation, using the charge maps
     * and the charge animation state.
     */
    public static void applyWardenChargeAnimation(int entityId, Warden warden) {
        Integer start = WARDEN_CHARGE_START.get(entityId);
        if (start == null) return;
        if (warden.f_19797_ - start > 400) {
            WARDEN_CHARGE_START.remove(entityId);
            WARDEN_CHARGE_APPLIED.remove(entityId);
            return;
        }
        Integer applied = WARDEN_CHARGE_APPLIED.get(entityId);
        if (applied != null && applied.equals(start)) return;
        WARDEN_CHARGE_APPLIED.put(entityId, start);
        warden.f_219314_.m_216977_(start);
    }

    /**
     * Picks the boom's end point, starts its travelling record, plays the launch sound and bursts
     * particles around the chest.
     */
    private static void spawnSonicBoomFx(Minecraft mc, int shooterId, int targetId) {
        Level level = mc.f_91073_;
        if (level == null) return;
        Entity shooter = level.m_6815_(shooterId);
        if (!(shooter instanceof LivingEntity le) || !le.m_6084_()) return;

        Vec3 chest = le.m_20299_(1.0f).m_82492_(0.0, le.m_20192_() * 0.4, 0.0);
        Entity target = (targetId >= 0) ? level.m_6815_(targetId) : null;
        Vec3 end;
        // A live target pulls the end to the centre of its bounding box; otherwise the end lies
        // SONIC_BOOM_NO_TARGET_RANGE along the shooter's m_20154_ vector.
        if (target != null && target.m_6084_()) {
            end = target.m_20191_().m_82399_();
        } else {
            end = chest.m_82549_(le.m_20154_().m_82490_(SONIC_BOOM_NO_TARGET_RANGE));
        }
        // A new boom from the same shooter replaces one still in flight, and that older boom never
        // reaches its end burst.
        ACTIVE_SONIC_BOOMS.put(shooterId, new SonicBoomFx(chest, end));

        level.m_7785_(chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_215771_, SoundSource.PLAYERS, 1.5F, 0.8F, false);

        // Each pass spawns two particles at the same random point within a 1.4 x 1.0 x 1.4 box: a
        // still one, and one with a small random drift.
        for (int i = 0; i < 26; i++) {
            double x = chest.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 1.4;
            double y = chest.f_82480_ + (level.f_46441_.m_188500_() - 0.5) * 1.0;
            double z = chest.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 1.4;
            level.m_7106_(ParticleTypes.f_235902_, x, y, z, 0.0, 0.0, 0.0);
            level.m_7106_(ParticleTypes.f_235898_, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.08,
                    (level.f_46441_.m_188500_() - 0.5) * 0.08,
                    (level.f_46441_.m_188500_() - 0.5) * 0.08);
        }
    }

    /**
     * Ages every boom by one tick, draws its moving front, and removes it once it arrives;
     * removeIf lets a finished entry leave during the same pass.
     */
    private static void tickSonicBooms(Minecraft mc, Level level) {
        if (ACTIVE_SONIC_BOOMS.isEmpty()) return;
        ACTIVE_SONIC_BOOMS.entrySet().removeIf(entry -> {
            SonicBoomFx fx = entry.getValue();
            fx.age++;
            // The final burst happens in the removal branch, so each boom bursts exactly once.
            if (fx.age >= SONIC_BOOM_ANIM_TICKS) {
                burstAt(mc, fx.end);
                return true;
            }
            double progress = fx.age / (double) SONIC_BOOM_ANIM_TICKS;
            Vec3 front = fx.start.m_82549_(fx.dir.m_82490_(fx.dist * progress));
            // Trail points sit at 0, 1.3 and 2.6 behind the front along dir, each jittered within
            // 0.35 on every axis.
            for (int i = 0; i < 3; i++) {
                Vec3 p = front.m_82546_(fx.dir.m_82490_(i * 1.3));
                level.m_7106_(ParticleTypes.f_235902_,
                        p.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.7,
                        p.f_82480_ + (level.f_46441_.m_188500_() - 0.5) * 0.7,
                        p.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.7,
                        0.0, 0.0, 0.0);
            }
            // The extra particle appears on roughly one tick in three, when the random pick out of
            // 3 returns 0.
            if (level.f_46441_.m_188503_(3) == 0) {
                Vec3 s = front.m_82549_(new Vec3(
                        (level.f_46441_.m_188500_() - 0.5) * 1.2,
                        (level.f_46441_.m_188500_() - 0.5) * 1.2,
                        (level.f_46441_.m_188500_() - 0.5) * 1.2));
                level.m_7106_(ParticleTypes.f_235898_, s.f_82479_, s.f_82480_, s.f_82481_, 0, 0, 0);
            }
            return false;
        });
    }

    /**
     * The arrival effect: 30 jittered particle pairs within 1.1 of p on each axis, one single
     * particle at p itself, and a sound.
     */
    private static void burstAt(Minecraft mc, Vec3 p) {
        Level level = mc.f_91073_;
        if (level == null) return;
        for (int i = 0; i < 30; i++) {
            double x = p.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 2.2;
            double y = p.f_82480_ + (level.f_46441_.m_188500_() - 0.5) * 2.2;
            double z = p.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 2.2;
            level.m_7106_(ParticleTypes.f_235902_, x, y, z, 0.0, 0.0, 0.0);
            level.m_7106_(ParticleTypes.f_235898_, x, y, z,
                    (level.f_46441_.m_188500_() - 0.5) * 0.1,
                    (level.f_46441_.m_188500_() - 0.5) * 0.1,
                    (level.f_46441_.m_188500_() - 0.5) * 0.1);
        }
        level.m_7106_(ParticleTypes.f_123813_, p.f_82479_, p.f_82480_, p.f_82481_, 0.0, 0.0, 0.0);
        level.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.4F, 1.1F, false);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick at END phase, and only with a player and level loaded and
        // while m_91104_ is false.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        Level level = mc.f_91073_;
        if (player == null || level == null) return;
        if (mc.m_91104_()) return;

        // Booms advance before the laser lookup because the laser code returns early when the
        // local player has no active beam.
        tickSonicBooms(mc, level);

        Integer targetId = ACTIVE_LASER_TARGETS.get(player.m_19879_());
        if (targetId == null) return;

        Entity target = level.m_6815_(targetId);
        // A missing or dead target ends the local beam; the removal also stops onRenderLevelStage
        // from drawing it.
        if (!(target instanceof LivingEntity lt) || !lt.m_6084_()) {
            ACTIVE_LASER_TARGETS.remove(player.m_19879_());
            return;
        }

        Vec3 targetPos = lt.m_20191_().m_82399_();
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 dir = targetPos.m_82546_(eyePos);
        // Snap the local player's yaw/pitch (including body and head) so it
        // faces the laser target.
        double horiz = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // With almost no horizontal distance, the target is straight up or down and the yaw angle
        // is undefined, so the rotation is left as it is.
        if (horiz > 1.0E-3D) {
            // The angle is measured from +X and shifted by -90 degrees: dir (0, 0, 1) gives 90 -
            // 90 = 0, and dir (1, 0, 0) gives -90. The pitch is negated, so a target above the eye
            // gives a negative pitch.
            float yaw   = (float) (Math.atan2(dir.f_82481_, dir.f_82479_) * 180.0D / Math.PI) - 90.0F;
            float pitch = (float) -(Math.atan2(dir.f_82480_, horiz) * 180.0D / Math.PI);
            player.m_146922_(yaw);
            player.m_146926_(pitch);
            player.f_19859_ = yaw;
            player.f_19860_ = pitch;
            player.f_20883_ = yaw;
            player.f_20884_ = yaw;
            player.f_20885_ = yaw;
            player.f_20886_ = yaw;
        }
        double dist = dir.m_82553_();
        Vec3 n = dir.m_82541_();
        // Points sit at i/14 of the way from the eye for i = 0 to 13, so the line stops one step
        // short of the target; the extra particle below marks the target point itself.
        for (int i = 0; i < 14; i++) {
            double progress = i / 14.0D;
            level.m_7106_(ParticleTypes.f_175830_,
                    eyePos.f_82479_ + n.f_82479_ * dist * progress,
                    eyePos.f_82480_ + n.f_82480_ * dist * progress,
                    eyePos.f_82481_ + n.f_82481_ * dist * progress,
                    0.0D, 0.0D, 0.0D);
        }
        // Uses the player's tick count, so the target marker appears on every third tick.
        if (player.f_19797_ % 3 == 0) {
            level.m_7106_(ParticleTypes.f_175830_, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Draws one flat quad per stored shooter/target pair after the level has rendered. Beams from
     * other entities are drawn here too, while only the local player is steered in onClientTick.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (ACTIVE_LASER_TARGETS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float partialTick = event.getPartialTick();
        Camera camera = event.getCamera();
        Vec3 camPos = camera.m_90583_();
        Vector3f upF = camera.m_253028_();
        Vec3 up = new Vec3(upF.x, upF.y, upF.z);

        // The stack holds only the camera rotation, pitch and then yaw + 180; translation is
        // handled by subtracting camPos from each vertex below.
        PoseStack ps = new PoseStack();
        ps.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        ps.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0F));
        Matrix4f matrix = ps.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172808_);
        // Alpha 0.55 with blending enabled makes the beam translucent, and disabling culling keeps
        // the quad visible from both sides.
        RenderSystem.setShaderColor(0.25F, 0.85F, 1.0F, 0.55F);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);

        // Shooters or targets that are unloaded, not living, or dead are skipped but left in the
        // map; only onClientTick or a stop packet removes entries.
        for (Map.Entry<Integer, Integer> entry : ACTIVE_LASER_TARGETS.entrySet()) {
            Entity shooter = mc.f_91073_.m_6815_(entry.getKey());
            Entity target = mc.f_91073_.m_6815_(entry.getValue());
            if (!(shooter instanceof LivingEntity le) || !(target instanceof LivingEntity lt)) continue;
            if (!shooter.m_6084_() || !target.m_6084_()) continue;

            Vec3 eye = le.m_20299_(partialTick);
            Vec3 targetPos = lt.m_20191_().m_82399_();
            Vec3 dir = targetPos.m_82546_(eye);
            double len = dir.m_82553_();
            if (len < 0.01D) continue;
            // Sideways offset perpendicular to the beam and the camera up
            // vector, scaled to the visual half-width of the quad.
            Vec3 right = dir.m_82541_().m_82537_(up).m_82541_().m_82490_(0.12D);
            // When the beam runs parallel to the camera up vector, the sideways vector collapses
            // to nothing, and the quad would have zero width.
            if (right.m_82556_() < 1.0E-8D) continue;

            // Camera-relative float coordinates keep precision at large world positions that a
            // direct cast would lose.
            float ex = (float) (eye.f_82479_ - camPos.f_82479_);
            float ey = (float) (eye.f_82480_ - camPos.f_82480_);
            float ez = (float) (eye.f_82481_ - camPos.f_82481_);
            float tx = (float) (targetPos.f_82479_ - camPos.f_82479_);
            float ty = (float) (targetPos.f_82480_ - camPos.f_82480_);
            float tz = (float) (targetPos.f_82481_ - camPos.f_82481_);
            float rx = (float) right.f_82479_;
            float ry = (float) right.f_82480_;
            float rz = (float) right.f_82481_;

            // The corners run eye+right, eye-right, target-right, target+right, which traces the
            // quad's outline in order; the full width is 2 x 0.12 = 0.24.
            buffer.m_252986_(matrix, ex + rx, ey + ry, ez + rz).m_5752_();
            buffer.m_252986_(matrix, ex - rx, ey - ry, ez - rz).m_5752_();
            buffer.m_252986_(matrix, tx - rx, ty - ry, tz - rz).m_5752_();
            buffer.m_252986_(matrix, tx + rx, ty + ry, tz + rz).m_5752_();
        }

        // The buffer is drawn even when every pair was skipped and no vertices were added.
        tesselator.m_85914_();
        // Resets the tint and the cull and blend state so later rendering is not drawn cyan or
        // translucent.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
