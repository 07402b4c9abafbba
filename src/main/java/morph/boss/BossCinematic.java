package morph.boss;

import javax.annotation.Nullable;

import morph.mixin.CameraPositionAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Client-side state for the boss summoning cinematic.
 *
 * Opens its own {@link CinematicScreen} and drives camera, sound cues, particles and
 * the staged dialogue lines while it is active.
 */
@OnlyIn(Dist.CLIENT)
public final class BossCinematic {
    private BossCinematic() {}

    private static boolean active = false;
    private static int entityId;
    private static int stage = 0;
    private static long startGameTime = 0L;
    private static int durationTicks = 400;

    private static boolean savedHideGui;
    private static boolean savedPauseOnLostFocus;
    @Nullable private static CameraType savedCameraType;

    private static final int FINAL_LINES = 7;
    /** Hold added after the main duration, plus one more per dialogue line. */
    public static final int HOLD_TICKS = 20;
    private static final int FADE_IN_TICKS = 5;
    private static final int FADE_OUT_TICKS = 10;
    /** Length of the black fade after a skip request. */
    private static final int CLOSE_FADE_TICKS = 6;
    private static boolean closing;
    private static int closeTicks;

    private static boolean cueOpen;
    private static boolean cueImpact;
    private static boolean cueClose;

    /** The screen that was open when the cinematic started, restored on request when it ends. */
    @Nullable private static Screen previousScreen;

    /**
     * Villager name for the seven-line V2 dialogue; null when the standard lines are used.
     */
    private static String v2DialogueName = null;

    private static boolean deathSoundPlayed = false;

    /** Begin a boss cinematic for entityId / stage / duration. */
    public static void start(int bossEntityId, int bossStage, int ticks) {
        start(bossEntityId, bossStage, ticks, null);
    }

    /**
     * Start the cinematic with a specific villager name for V2 dialogue. When {@code v2Name}
     * is non-null a seven-line dialogue replaces the standard staged messages.
     */
    public static void start(int bossEntityId, int bossStage, int ticks,
                              @Nullable String v2Name) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        // Another dialogue/cinematic may already own the client screen; never hide or replace it.
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof CinematicScreen)) return;
        Entity boss = mc.f_91073_.m_6815_(bossEntityId);
        if (!(boss instanceof TransformingVillagerEntity)) return;

        // A restart while active first restores what the earlier run saved. The settings captured
        // below are then the player's own rather than the cinematic's hidden-GUI state.
        if (active) stop(false);

        active = true;
        entityId = bossEntityId;
        stage = bossStage;
        v2DialogueName = v2Name;
        // At least 20 ticks, so progress never divides by zero and zero or negative input still
        // plays.
        durationTicks = Math.max(20, ticks);
        startGameTime = mc.f_91073_.m_46467_();
        cueOpen = cueImpact = cueClose = false;
        closing = false;
        closeTicks = 0;

        savedHideGui = mc.f_91066_.f_92062_;
        savedPauseOnLostFocus = mc.f_91066_.f_92126_;
        deathSoundPlayed = false;
        previousScreen = mc.f_91080_;

        mc.f_91066_.f_92062_ = true;
        // Captured before switching. stop restores it only when non-null and then clears it, so it
        // is restored once.
        savedCameraType = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        mc.f_91063_.m_109106_(null);
        // The HUD stays hidden through hideGui while the cinematic screen is open.
        mc.m_91152_(new CinematicScreen());
    }

    /** End the cinematic and restore the player's previous view/UI. */
    public static void stop(boolean restoreScreen) {
        // Safe to call repeatedly; a second call changes nothing.
        if (!active) return;
        active = false;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92062_ = savedHideGui;
        mc.f_91066_.f_92126_ = savedPauseOnLostFocus;
        if (savedCameraType != null) {
            mc.f_91066_.m_92157_(savedCameraType);
            mc.f_91063_.m_109106_(savedCameraType.m_90612_() ? mc.m_91288_() : null);
            savedCameraType = null;
        }
        // A screen that replaced the cinematic screen is left alone.
        if (mc.f_91080_ instanceof CinematicScreen) {
            // Either go back to the screen that was open at start or return to the world.
            mc.m_91152_(restoreScreen ? previousScreen : null);
        }
        previousScreen = null;
        cueOpen = cueImpact = cueClose = false;
        v2DialogueName = null;
        closing = false;
        closeTicks = 0;
        BossBarOverlay.getInstance().resetTracking();
    }

    /** Ask the screen to skip forward into its final black fade. */
    public static void requestSkip() {
        // Repeated skip requests do not restart the six-tick fade.
        if (!active || closing) return;
        closing = true;
        closeTicks = CLOSE_FADE_TICKS;
    }

    /** Whether a skip fade is in progress. */
    public static boolean isClosing() {
        return closing;
    }

    public static boolean isActive() {
        return active;
    }

    /** The wave/stage for which the cinematic is currently playing. */
    public static int getStage() {
        return stage;
    }

    /** Normalized cinematic progress in [0,1]. */
    public static float progress(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 1f;
        // Example: 100 ticks elapsed, pt 0.5 and 400 duration gives 100.5 / 400 ≈ 0.251. With no
        // level this reports finished.
        return Mth.m_14036_((mc.f_91073_.m_46467_() - startGameTime + pt) / (float) durationTicks, 0f, 1f);
    }

    private static double elapsedTicks(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level, timing reads as the end of the timeline, so fades report fully closed.
        if (mc.f_91073_ == null) return durationTicks + holdTicks();
        return mc.f_91073_.m_46467_() - startGameTime + pt;
    }

    /** The cinematic progress over the whole timeline, including the hold ticks. */
    public static float timelineProgress(float pt) {
        double total = (double) Math.max(1, durationTicks + holdTicks());
        return Mth.m_14036_((float) (elapsedTicks(pt) / total), 0f, 1f);
    }

    /** Alpha of the cinematic black fade overlay (1 = opaque black). */
    public static float fadeAlpha(float pt) {
        double time = elapsedTicks(pt);
        float in  = 1f - smoothstep((float) (time / FADE_IN_TICKS));
        // Fade-out ends exactly at the end of the whole timeline. Example: 400 + 80 - 10 = 470, so
        // it starts at tick 470.
        double fadeOutStart = (double) durationTicks + holdTicks() - FADE_OUT_TICKS;
        float out = smoothstep((float) ((time - fadeOutStart) / (double) FADE_OUT_TICKS));
        float fade = Math.max(in, out);
        // closeTicks counts down from 6 once per tick. 1 - smoothstep(closeTicks / 6) therefore
        // rises from 0 to 1 as the countdown runs out.
        if (closing) fade = Math.max(fade, 1f - smoothstep(closeTicks / (float) CLOSE_FADE_TICKS));
        return Mth.m_14036_(fade, 0f, 1f);
    }

    /** Opening amount: eases in over the first ticks and closes again before the end. */
    public static float openAmount(float pt) {
        double total = (double) durationTicks + holdTicks();
        double time = elapsedTicks(pt);
        // Opens over 8 ticks and closes over the last 12 ticks of the whole timeline.
        float in = smoothstep((float) (time / 8.0));
        float out = smoothstep((float) ((total - time) / 12.0));
        return Mth.m_14036_(Math.min(in, out), 0f, 1f);
    }

    public static float impactPulse(float t) {
        // Gaussian centred on t = 0.5. It is 1 at 0.5, about 0.37 at 0.585 and about 0.02 at 0.67.
        float d = (t - 0.5f) / 0.085f;
        return (float) Math.exp(-d * d);
    }

    /**
     * Clamped first, so any input is accepted. 0, 0.5 and 1 map to themselves.
     */
    private static float smoothstep(float v) {
        v = Mth.m_14036_(v, 0f, 1f);
        return v * v * (3f - 2f * v);
    }

    /** Drives synchronized audio cues and stage particles by frame progress. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so this work runs once per tick.
        if (event.phase != TickEvent.Phase.END || !active) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) { stop(false); return; }

        Entity boss = mc.f_91073_.m_6815_(entityId);
        if (boss == null || !boss.m_6084_() || boss.m_213877_()) { stop(false); return; }
        // The run ends after durationTicks plus holdTicks(). With 400 ticks and three lines that
        // is 400 + 80 = 480 ticks.
        if (elapsedTicks(0f) > durationTicks + holdTicks()) { stop(false); return; }

        // Hold the player still and release held inputs while the cinematic plays.
        player.f_108618_.f_108566_ = 0f;
        player.f_108618_.f_108567_ = 0f;
        player.f_108618_.f_108572_ = false;
        player.f_108618_.f_108573_ = false;
        player.m_6858_(false);
        mc.f_91066_.f_92096_.m_7249_(false);
        mc.f_91066_.f_92095_.m_7249_(false);

        // While closing, cues and particles stop. With the pre-decrement, stop runs on the sixth
        // tick after requestSkip.
        if (closing) {
            if (--closeTicks <= 0) stop(false);
            return;
        }

        BossPhase phase = BossPhase.formForStage(stage);
        fireSoundCues(mc, boss, phase);
        spawnCinematicParticles(mc, boss, phase);
    }

    private static void fireSoundCues(Minecraft mc, Entity boss, BossPhase phase) {
        // Cues use progress, so they are fractions of durationTicks only. At 400 ticks they fire
        // at ticks 8, 188 and 372. Each flag limits its cue to once per run, and the >= test still
        // fires a cue that a skipped tick passed over.
        float t = progress(0f);
        if (!cueOpen && t >= 0.02f) {
            cueOpen = true;
            switch (phase) {
                case GOLEM -> { play(mc, boss, SoundEvents.f_11668_, 0.9f, 0.65f); play(mc, boss, SoundEvents.f_12009_, 0.6f, 1.1f); }
                case WITHER -> { play(mc, boss, SoundEvents.f_12563_, 0.9f, 0.85f); play(mc, boss, SoundEvents.f_12404_, 0.6f, 0.9f); }
                case WARDEN -> { play(mc, boss, SoundEvents.f_215750_, 0.9f, 0.85f); play(mc, boss, SoundEvents.f_215762_, 0.9f, 0.8f); }
                case FINAL -> { play(mc, boss, SoundEvents.f_12404_, 0.7f, 1.2f); play(mc, boss, SoundEvents.f_276532_, 0.7f, 1.0f); }
                default -> play(mc, boss, SoundEvents.f_276532_, 0.7f, 0.9f);
            }
        }
        // Fires just before the 0.5 peak that impactPulse, shakeAt and the FOV punch are centred
        // on.
        if (!cueImpact && t >= 0.47f) {
            cueImpact = true;
            play(mc, boss, SoundEvents.f_11913_, 0.7f, 0.75f);
            switch (phase) {
                case GOLEM -> play(mc, boss, SoundEvents.f_11668_, 0.8f, 0.55f);
                case WITHER -> play(mc, boss, SoundEvents.f_11892_, 0.7f, 0.8f);
                case WARDEN -> play(mc, boss, SoundEvents.f_215769_, 0.45f, 1.15f);
                case FINAL -> play(mc, boss, SoundEvents.f_12513_, 0.7f, 1.0f);
                default -> play(mc, boss, SoundEvents.f_144243_, 0.7f, 1.1f);
            }
            spawnImpactBurst(mc, boss, phase);
        }
        if (!cueClose && t >= 0.93f) {
            cueClose = true;
            if (phase == BossPhase.FINAL) play(mc, boss, SoundEvents.f_12513_, 0.5f, 1.25f);
            else play(mc, boss, SoundEvents.f_144243_, 0.5f, 1.5f);
        }
    }

    private static void play(Minecraft mc, Entity boss, @Nullable SoundEvent sound,
                              float volume, float pitch) {
        if (mc.f_91073_ == null || sound == null) return;
        mc.f_91073_.m_7785_(boss.m_20185_(), boss.m_20186_() + boss.m_20206_() * 0.5,
                boss.m_20189_(), sound, SoundSource.NEUTRAL, volume, pitch, false);
    }

    /**
     * Plays the boss death sounds at the boss, or at the player when no boss is given.
     */
    public static void playDeathSound(Minecraft mc, Entity boss) {
        if (mc.f_91073_ == null) return;
        BlockPos pos = boss == null
                ? (mc.f_91074_ == null ? BlockPos.f_121853_ : mc.f_91074_.m_20183_())
                : new BlockPos((int) boss.m_20185_(), (int) boss.m_20186_(), (int) boss.m_20189_());
        mc.f_91073_.m_245747_(pos, SoundEvents.f_215750_, SoundSource.HOSTILE, 1.5f, 1.0f, false);
        mc.f_91073_.m_245747_(pos, SoundEvents.f_11922_, SoundSource.HOSTILE, 1.2f, 1.3f, false);
    }

    private static void spawnCinematicParticles(Minecraft mc, Entity boss, BossPhase phase) {
        if (mc.f_91073_ == null) return;
        var level = mc.f_91073_;
        double bx = boss.m_20185_(), by = boss.m_20186_(), bz = boss.m_20189_();
        double height = Math.max(1.0, boss.m_20206_());
        long time = level.m_46467_();
        float t = progress(0f);
        // Ranges from 0.75 at rest to 2.10 at the impact peak.
        float energy = 0.75f + impactPulse(t) * 1.35f;

        // A turning spiral around the boss.
        for (int i = 0; i < 4; i++) {
            double angle = time * (0.35 + 0.12 * energy) + i * (Math.PI / 2.0);
            double radius = 1.10 + 0.28 * Math.sin(time * 0.15 + i);
            // Height climbs and wraps back to the boss's feet every height + 0.60 blocks.
            double y = by + ((time * (0.10 + 0.05 * energy) + i * 0.55) % (height + 0.60));
            level.m_7106_(phase.primaryParticle(),
                    bx + Math.cos(angle) * radius, y, bz + Math.sin(angle) * radius,
                    -Math.sin(angle) * 0.035, 0.035, Math.cos(angle) * 0.035);
        }

        // Expanding ground ring gives the transformation a readable area of influence.
        double ringRadius = 1.4 + (time % 34L) / 34.0 * 2.1;
        for (int i = 0; i < 6; i++) {
            double angle = time * 0.10 + i * (Math.PI / 3.0);
            level.m_7106_(phase.secondaryParticle(),
                    bx + Math.cos(angle) * ringRadius, by + 0.10,
                    bz + Math.sin(angle) * ringRadius, 0, 0.012, 0);
        }

        // Random rising motes, more of them as the impact approaches.
        int motes = 1 + (int) (energy * 2f);
        for (int i = 0; i < motes; i++) {
            level.m_7106_(i % 2 == 0 ? phase.primaryParticle() : phase.secondaryParticle(),
                    bx + (level.f_46441_.m_188500_() - 0.5) * 1.9,
                    by + level.f_46441_.m_188500_() * height,
                    bz + (level.f_46441_.m_188500_() - 0.5) * 1.9,
                    0, 0.04 + level.f_46441_.m_188500_() * 0.03, 0);
        }

        // Two counter-rotating aura particles around mid height.
        for (int i = 0; i < 2; i++) {
            double angle = -time * 0.22 + i * Math.PI;
            double radius = 1.55 + 0.18 * Math.sin(time * 0.20 + i);
            level.m_7106_(phase.secondaryParticle(),
                    bx + Math.cos(angle) * radius,
                    by + height * (0.45 + 0.18 * Math.sin(time * 0.12 + i)),
                    bz + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.020, 0.020, Math.sin(angle) * 0.020);
        }

        if (t > 0.68f) {
            double auraAngle = time * 0.45;
            level.m_7106_(phase.primaryParticle(),
                    bx + Math.cos(auraAngle) * 0.75,
                    by + height * 0.82 + 0.10 * Math.sin(time * 0.30),
                    bz + Math.sin(auraAngle) * 0.75,
                    0, 0.020, 0);
        }
    }

    private static void spawnImpactBurst(Minecraft mc, Entity boss, BossPhase phase) {
        if (mc.f_91073_ == null) return;
        var level = mc.f_91073_;
        double cx = boss.m_20185_(), cy = boss.m_20186_() + boss.m_20206_() * 0.5, cz = boss.m_20189_();
        level.m_7106_(ParticleTypes.f_123747_, cx, cy, cz, 0, 0, 0);

        // 48 particles, 7.5 degrees apart. Vertical speed spans about -0.063 to 0.117, biased
        // upward.
        for (int i = 0; i < 48; i++) {
            double angle = i / 48.0 * Math.PI * 2;
            double speed = 0.18 + level.f_46441_.m_188500_() * 0.22;
            double vy = (level.f_46441_.m_188500_() - 0.35) * 0.18;
            level.m_7106_(i % 3 == 0 ? phase.secondaryParticle() : phase.primaryParticle(),
                    cx + Math.cos(angle) * 0.6, cy + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                    cz + Math.sin(angle) * 0.6,
                    Math.cos(angle) * speed, vy, Math.sin(angle) * speed);
        }

        for (int i = 0; i < 14; i++) {
            level.m_7106_(ParticleTypes.f_123810_,
                    cx + (level.f_46441_.m_188500_() - 0.5) * 1.2,
                    cy + (level.f_46441_.m_188500_() - 0.5) * 1.2,
                    cz + (level.f_46441_.m_188500_() - 0.5) * 1.2,
                    0, 0.10 + level.f_46441_.m_188500_() * 0.08, 0);
        }
    }

    private record ShotPlan(
            double startAngle, double endAngle,
            double startRadius, double midRadius, double endRadius,
            double startHeight, double midHeight, double endHeight,
            double startFocus, double endFocus,
            float entryFraction, float closeStart,
            float bobAmp, float holdPush, float shakeScale) {}

    /**
     * Stages outside 1 to 6 use the default plan. Angles are degree offsets from the
     * boss-to-player direction. entryFraction must stay above 0 and closeStart below 1, because
     * both are divisors.
     */
    private static ShotPlan planFor(int stage) {
        return switch (stage) {
            case 1 -> new ShotPlan(-66, 46, 11.6, 8.6, 5.0,
                    4.4, 1.5, -0.25, 0.50, 0.80, 0.20f, 0.66f, 0.18f, 0.45f, 1.05f);
            case 2 -> new ShotPlan(72, -58, 10.2, 7.4, 5.4,
                    5.8, 2.0, 0.55, 0.56, 0.74, 0.13f, 0.78f, 0.10f, 0.35f, 0.80f);
            case 3 -> new ShotPlan(44, -78, 12.6, 9.0, 5.8,
                    6.2, 2.4, 0.85, 0.55, 0.80, 0.24f, 0.72f, 0.26f, 0.55f, 1.15f);
            case 4 -> new ShotPlan(-104, 34, 6.8, 10.6, 6.0,
                    -0.15, 3.3, 0.40, 0.52, 0.72, 0.10f, 0.80f, 0.08f, 0.30f, 0.85f);
            case 5 -> new ShotPlan(-18, 58, 5.2, 7.6, 4.6,
                    -0.20, -0.40, -0.05, 0.62, 0.86, 0.16f, 0.74f, 0.12f, 0.60f, 1.25f);
            case 6 -> new ShotPlan(-42, 40, 9.2, 6.6, 4.0,
                    2.6, 1.0, 0.35, 0.55, 0.86, 0.26f, 0.62f, 0.22f, 0.30f, 0.70f);
            default -> new ShotPlan(-58, 58, 8.6, 8.4, 5.2,
                    3.4, 1.35, 0.20, 0.55, 0.78, 0.20f, 0.68f, 0.18f, 0.40f, 1.00f);
        };
    }

    /**
     * Deterministic per run: the result depends only on startGameTime, entityId, stage and salt.
     * Every frame of one summon gets the same value, and another summon usually differs. The low
     * 16 bits map linearly onto [-1, 1].
     */
    private static double sceneJitter(int salt) {
        long h = startGameTime * 0x9E3779B97F4A7C15L;
        h ^= entityId * 0xC2B2AE3D27D4EB4FL;
        h ^= stage * 0x165667B19E3779F9L;
        h ^= salt * 0x27D4EB2F165667C5L;
        h ^= (h >>> 29);
        h *= 0xBF58476D1CE4E5B9L;
        h ^= (h >>> 32);
        return ((h & 0xFFFFL) / 65535.0) * 2.0 - 1.0;
    }

    /**
     * Eases start to middle over the first half and middle to end over the second, pausing at t =
     * 0.5. Example: stage 1 radius goes 11.6, 8.6, 5.0.
     */
    private static double keyframe(float t, double start, double middle, double end) {
        if (t < 0.5f) return start + (middle - start) * smoothstep(t / 0.5f);
        return middle + (end - middle) * smoothstep((t - 0.5f) / 0.5f);
    }

    /** Applies the cinematic crane/orbit shot after vanilla has evaluated entity rotation. */
    public static void applyCamera(Camera camera, CameraPositionAccessor accessor, float pt) {
        if (!active) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        Entity boss = mc.f_91073_.m_6815_(entityId);
        if (boss == null) return;

        float t = progress(pt);
        ShotPlan plan = planFor(stage);
        // Short independent ease-in avoids snapping out of first person on the first rendered frame.
        float entry = smoothstep(Mth.m_14036_(t / plan.entryFraction, 0f, 1f));
        float closeIn = smoothstep(Mth.m_14036_((t - plan.closeStart) / (1f - plan.closeStart), 0f, 1f));

        float sweepT;
        // Three eased segments: 10% of the sweep by t = 0.22, 90% by 0.70, then the rest. The
        // pieces meet at 0.10 and 0.90, so the sweep never jumps.
        if (t < 0.22f) sweepT = 0.10f * smoothstep(t / 0.22f);
        else if (t < 0.70f) sweepT = 0.10f + 0.80f * smoothstep((t - 0.22f) / 0.48f);
        else sweepT = 0.90f + 0.10f * smoothstep((t - 0.70f) / 0.30f);

        // Deterministic per-summon mirroring and timing variation; no global RNG is touched.
        double mirror = sceneJitter(1) >= 0.0 ? 1.0 : -1.0;
        double angleJitter = sceneJitter(2) * 4.5;
        double radiusJitter = sceneJitter(3) * 0.50;
        double heightJitter = sceneJitter(4) * 0.30;
        double phaseJitter = sceneJitter(5) * Math.PI;

        // Direction from the boss to the player, so a zero offset places the camera on the
        // player's side.
        double baseAngle = Math.atan2(
                mc.f_91074_.m_20189_() - boss.m_20189_(), mc.f_91074_.m_20185_() - boss.m_20185_());
        double offset = plan.startAngle + (plan.endAngle - plan.startAngle) * sweepT;
        double angle = baseAngle + Math.toRadians(offset * mirror + angleJitter);
        double radius = keyframe(t, plan.startRadius, plan.midRadius, plan.endRadius) + radiusJitter;
        double focusScale = plan.startFocus
                + (plan.endFocus - plan.startFocus) * smoothstep(t);
        Vec3 focus = new Vec3(boss.m_20185_(),
                boss.m_20186_() + boss.m_20206_() * focusScale, boss.m_20189_());
        double sway = plan.bobAmp * Math.sin(t * Math.PI * 2.0 + phaseJitter);
        double height = keyframe(t, plan.startHeight, plan.midHeight, plan.endHeight)
                + heightJitter + sway;

        // During the hold after the main duration, let the shot settle in slightly rather
        // than continuing at full motion behind the dialogue.
        double holdElapsed = Math.max(0d, elapsedTicks(pt) - durationTicks);
        double holdProgress = smoothstep((float) Mth.m_14008_(holdElapsed / holdTicks(), 0d, 1d));
        radius -= plan.holdPush * holdProgress;
        height += 0.20 * holdProgress;

        double bx = boss.m_20185_(), bz = boss.m_20189_();
        // Never lower than 0.35 above the boss's feet.
        Vec3 desired = new Vec3(
                bx + Math.cos(angle) * radius,
                Math.max(boss.m_20186_() + 0.35, focus.f_82480_ + height),
                bz + Math.sin(angle) * radius);

        // Pull the shot in front of world geometry instead of letting vanilla perform its usual
        // third-person zoom.
        var level = mc.f_91073_;
        BlockHitResult hit = level.m_45547_(new ClipContext(focus, desired,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            // On a hit, the camera sits 0.60 blocks back from the hit point toward the focus.
            desired = hit.m_82450_().m_82549_(focus.m_82546_(hit.m_82450_()).m_82541_().m_82490_(0.60));
        }

        // Blend from the vanilla camera so entity interpolation remains smooth.
        Vec3 vanillaPos = camera.m_90583_();
        float vanillaYaw = camera.m_90590_();
        float vanillaPitch = camera.m_90589_();
        // entry reaches 1 at entryFraction of progress. For stage 1 at 400 ticks that is tick 80,
        // and from then on the vanilla position no longer contributes.
        Vec3 pos = vanillaPos.m_165921_(desired, entry);
        double dx = focus.f_82479_ - pos.f_82479_, dy = focus.f_82480_ - pos.f_82480_, dz = focus.f_82481_ - pos.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +Z and 90 faces -X, matching Minecraft's rotation convention.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The 0.001 floor and the clamp keep pitch off ±90 when the focus is straight above or
        // below.
        float targetPitch = Mth.m_14036_(
                (float) -Math.toDegrees(Math.atan2(dy, Math.max(0.001, horizontal))), -89f, 89f);
        // Wrapped to [-180, 180), so the blend turns the short way.
        float yawDelta = Mth.m_14177_(targetYaw - vanillaYaw);
        // Preserve vanilla first-person orientation during the blend instead of visibly returning
        // to a third-person-back yaw and then pulling away.
        float yaw = entry >= 1f ? targetYaw : vanillaYaw + yawDelta * entry;
        float pitch = Mth.m_14179_(entry, vanillaPitch, targetPitch);

        // Procedural shake, strongest around the summon and the impact.
        double now = (double) mc.f_91073_.m_46467_() + pt;
        float shake = shakeAt(t) * plan.shakeScale;
        // Two sines of unrelated frequencies per axis, each sum within [-1, 1]. At full shake this
        // is at most 0.13 blocks of offset and 0.55 degrees of yaw.
        double n1 = Math.sin(now * 1.9 + 0.7) * 0.7 + Math.sin(now * 4.7 + 2.1) * 0.3;
        double n2 = Math.cos(now * 2.3 + 1.1) * 0.7 + Math.sin(now * 5.3 + 0.4) * 0.3;
        double n3 = Math.sin(now * 3.1 + 1.7) * 0.7 + Math.cos(now * 6.1 + 0.9) * 0.3;
        pos = pos.m_82520_(n1 * 0.13 * shake, n3 * 0.10 * shake, n2 * 0.13 * shake);
        yaw += (float) (n2 * 0.55 * shake);
        pitch = Mth.m_14036_(pitch + (float) (n1 * 0.42 * shake), -89f, 89f);

        accessor.morphsofpkg$setPosition(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        accessor.morphsofpkg$setRotation(yaw, pitch);
    }

    private static float shakeAt(float t) {
        // Peaks at the summon, at the impact and briefly at the very end. The minimum keeps
        // the full cinematic slightly alive.
        float open = (float) Math.exp(-t * t * 120f);
        // Narrow peak at t = 0.5. Combined with the others it reaches 1.04, which the clamp cuts
        // to 1.
        float impact = (float) Math.exp(-((t - 0.50f) * (t - 0.50f)) * 900f);
        // progress stays at 1 through the whole hold. The settle term therefore keeps the shake
        // near 0.04 + 0.45 = 0.49 for the entire hold, not just one frame.
        float settle = (float) Math.exp(-((t - 1.00f) * (t - 1.00f)) * 2400f);
        return Mth.m_14036_(0.04f + open * 0.55f + impact * 1.00f + settle * 0.45f, 0f, 1f);
    }

    /** Gives the camera a small cinematic punch on impact and a very slight pull-in near the tail. */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (!active) return;
        float t = progress((float) event.getPartialTick());
        ShotPlan plan = planFor(stage);
        float entry = smoothstep(Mth.m_14036_(t / plan.entryFraction, 0f, 1f));
        float closeIn = smoothstep(Mth.m_14036_((t - plan.closeStart) / (1f - plan.closeStart), 0f, 1f));
        // The largest reduction is 0.03 + 0.12 * 1.25 + 0.06 = 0.24, giving 0.76, so the 0.60
        // clamp is not reached by the shown plans.
        double factor = 1.0
                - 0.030 * entry
                - 0.120 * impactPulse(t) * plan.shakeScale
                - 0.060 * closeIn;
        event.setFOV(event.getFOV() * Mth.m_14036_((float) factor, 0.60f, 1.0f));
    }

    /** Number of staged dialogue lines used by this cinematic screen. */
    public static int dialogueLines() {
        // A V2 name forces seven lines whatever the stage. Otherwise only terminal phases get
        // three.
        if (v2DialogueName != null) return FINAL_LINES;
        return BossPhase.formForStage(stage).isTerminal() ? 3 : 0;
    }

    private static int holdTicks() {
        int lines = dialogueLines();
        // 20 ticks plus 20 per line: no lines gives 20, three lines give 80, seven give 160.
        return HOLD_TICKS + (lines > 0 ? lines * HOLD_TICKS : 0);
    }

    /** Current final-dialogue index including its hold ticks, or -1 for ordinary cinematics. */
    public static int dialogueLineIndex(float pt) {
        int lines = dialogueLines();
        if (lines <= 0) return -1;
        // Lines are spread over the whole timeline, including the main duration, not only the
        // hold. Example: 480 ticks and 3 lines gives 160 ticks per line. The min keeps progress 1
        // on the last line.
        return Math.min(lines - 1, (int) (timelineProgress(pt) * lines));
    }

    /** Current dialogue line; reaching line 7 of the V2 set also plays the death sound once. */
    public static Component dialogueLine(float pt) {
        int line = dialogueLineIndex(pt);
        if (line < 0) return Component.m_237113_("");
        Minecraft mc = Minecraft.m_91087_();

        // V2 dialogue: seven lines, line 3 takes the villager's name and key 6 is skipped.
        // The standard set shows its three lines in the order 0, 2, 1.
        String keyPrefix = v2DialogueName != null ? "morph.boss.final.v2.line." : "morph.boss.final.line.";
        String villagerName = v2DialogueName != null ? v2DialogueName : "Köylü";
        int[] order = v2DialogueName != null
                ? new int[]{0, 1, 2, 3, 4, 5, 7}
                : new int[]{0, 2, 1};
        // Maps the shown index to a key suffix. V2 keys never use 6, and the standard set shows 0,
        // 2, 1.
        int realIndex = order[line];
        Component component = Component.m_237110_(
                keyPrefix + realIndex,
                new Object[]{realIndex == 3 ? villagerName : ""});
        // Runs from the dialogue lookup rather than the tick handler. Only start clears the flag,
        // so the sound plays once per run. With no boss it plays at the player.
        if (v2DialogueName != null && realIndex == 7 && !deathSoundPlayed) {
            playDeathSound(mc, null);
            deathSoundPlayed = true;
        }
        return component;
    }

    /** Stage/final phase title shown before the dialogue begins. */
    public static Component stageTitle() {
        return Component.m_237115_(BossPhase.formForStage(stage).cinematicKey());
    }

    /** Convenience: remaining ticks of the current cinematic (0 once it has run out). */
    public static int remainingTicks() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 0;
        // Excludes the hold, so this reaches 0 while dialogue may still be showing.
        return (int) Math.max(0, durationTicks - (mc.f_91073_.m_46467_() - startGameTime));
    }
}
