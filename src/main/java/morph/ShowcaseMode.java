/*
 * Runs a client-side showcase mode, driven by /morphadmin showcase subcommands and hotkeys, that
 * plays morph transformations for cinematic capture. start saves the HUD flag, camera type and
 * current morph, switches to a third-person view, records an anchor pose and arms a tick-driven
 * sequencer. At the end of each client tick, onClientTick hides the HUD while no screen is open,
 * pins the view and optionally the position to the anchor, and then advances runSequencer. The
 * sequencer morphs to A, waits, applies a temporary style override and morphs to B, watches the
 * transition while taking screenshots, waits again and moves to the next style. All state is
 * static and shared by these handlers, and stop (also reached by opening the pause screen)
 * restores the saved HUD, camera and morph and clears the override.
 */
package morph;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Tanıtım / sinematik çekim modu (istemci-taraflı, komutla yönetilir).
 *
 * <h2>Ne yapar?</h2>
 * <ul>
 *   <li><b>CANLI önizleme</b>: oyuncu sabit bir sahnede durur, dönüşüm stilleri
 *       (glitch → mutation → shadow → aura → overcharge) sıralı olarak oynatılır.</li>
 *   <li><b>Transform</b>: seçtiğin iki mob (A → B) arasında dönüşüm.</li>
 *   <li><b>Ekran görüntüsü seti</b>: dönüşümün %25/%50/%75 noktalarında klasik F2 kaydı.</li>
 *   <li><b>GUI gizleme</b>: hiçbir ekran açık değilken HUD gizlenir — sahne temiz çıksın.</li>
 * </ul>
 *
 * <h2>Sekans</h2>
 * Aşamalı durum makinesi: morphA → bekle → morphB → geçişi izle + kare avı → bekle →
 * sonraki stile ilerle. Stiller yalnız geçici override ile atanır; durdurmada silinir.
 * Boyut değişimi modu kapatmaz, yalnızca bildirir.
 */
@OnlyIn(Dist.CLIENT)
public final class ShowcaseMode {

    private static final Logger LOGGER = LogUtils.getLogger();

    // ---- klavye (GLFW kodları — LWJGL'ye derleme bağımlılığı yok) ----
    private static final int KEY_NEXT   = 262; // →
    private static final int KEY_PREV   = 263; // ←
    private static final int KEY_REPLAY = 257; // Enter
    private static final int KEY_SHOOT  = 71;  // G — ekran görüntüsü çek

    /** Kare yakalama noktaları (geçiş progress'i). */
    private static final float[] SHOT_POINTS = {0.25f, 0.5f, 0.75f};

    // ---- sekans durum makinesi ----
    private static final int STEP_MORPH_A = 0; // morphA'ya geç
    private static final int STEP_HOLD_A  = 1; // mevcut stili izlet (yerleşme süresi)
    private static final int STEP_MORPH_B = 2; // geçici stili ata → morphB'ye geç, geçişi avla
    private static final int STEP_WATCH   = 3; // transform başlayınca geçişi kare kare izle
    private static final int STEP_HOLD_B  = 4; // transformda stili izlet
    private static final int STEP_DONE    = 5; // sekans bitti / boşta

    /**
     * Gates every tick, camera and key handler. It is cleared by stop and by the world-lost branch
     * of onClientTick.
     */
    private static boolean active = false;
    /**
     * Snapshots taken in start and put back in stop or on world loss. A null savedMorph means the
     * player was unmorphed, so stop returns them to human form.
     */
    private static boolean savedHideGui = false;
    private static CameraType savedCameraType = CameraType.FIRST_PERSON;
    private static EntityType<?> savedMorph = null;

    // sabit kamera çapası (pozisyon yalnız freeze açıkken sabitlenir)
    private static double anchorX, anchorY, anchorZ;
    /**
     * Written only by anchor(), which start, a dimension change and setCamera call; the lock and
     * freeze logic pull the player back to these values.
     */
    private static float anchorYaw, anchorPitch;
    /**
     * Compared with the current dimension id on every tick. anchor() updates it, so start itself
     * does not trigger the dimension-changed message.
     */
    private static String lastDimension = "";

    // ---- durum (oturum boyunca korunur) ----
    private static boolean freezePlayer = true;
    private static boolean lockCamera   = true;
    private static boolean autoShoot    = true;
    /**
     * These settings live outside start and stop, which never reset them, so they carry over
     * between runs. holdTicks is limited to 0-200 by the hold command, and 20 ticks is shown to
     * the user as 1.0 seconds.
     */
    private static int holdTicks = 20;

    private static EntityType<?> morphA = null;                    // null = insan kalsın
    /**
     * Resolved once when the class loads. start resolves it again if it is null, so the MORPH_B
     * step has a target whenever the id is registered.
     */
    private static EntityType<?> morphB = resolve("minecraft:warden");

    /** Liste taramada avlanan stil dizini (varsayılan 0-4). */
    private static int styleIndex = 0;
    /**
     * When true, advanceStyle replays the same index forever instead of walking the list.
     * nextStyle and prevStyle clear it.
     */
    private static boolean singleStyle = false; // [stil] argümanıyla başlatıldı → tek stil

    // ---- durum makinesi ----
    private static int step = STEP_DONE;
    /**
     * Ticks spent in the current step. runSequencer increments it before the switch and every step
     * change resets it to 0, so a hold of 20 advances on the 20th tick after entry, and a hold of
     * 0 advances on the first tick.
     */
    private static int stepTicks = 0;
    /**
     * One flag per capture point so each point fires at most once per transition. resetShots
     * clears them whenever a transition is started or restarted.
     */
    private static final boolean[] shotDone = new boolean[SHOT_POINTS.length];
    /**
     * Counts only saves that completed without an exception. start zeroes it, and stop reports it
     * but leaves it as is.
     */
    private static int framesShot = 0;

    private ShowcaseMode() {}

    // ===================================================================
    // Komut kaydı — yalnızca OP: /morphadmin showcase ...
    // ===================================================================
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Builds the showcase subtree first and attaches it under morphadmin below. Every executes
        // returns 1 whatever the outcome, because failures are reported as chat messages inside
        // the called methods.
        var showcaseNode = Commands.m_82127_("showcase")
                .then(Commands.m_82127_("start")
                        .executes(ctx -> { start(Minecraft.m_91087_(), null); return 1; })
                        .then(Commands.m_82129_("style", IntegerArgumentType.integer(0, 4))
                                .executes(ctx -> {
                                    // The argument is already limited to 0-4 here, yet start still
                                    // checks it with MorphTransformStyle.isValid and falls back to
                                    // the full list if the check fails.
                                    start(Minecraft.m_91087_(),
                                            IntegerArgumentType.getInteger(ctx, "style"));
                                    return 1;
                                })))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> { stop(Minecraft.m_91087_()); return 1; }))
                .then(Commands.m_82127_("next")
                        .executes(ctx -> { nextStyle(Minecraft.m_91087_()); return 1; }))
                .then(Commands.m_82127_("prev")
                        .executes(ctx -> { prevStyle(Minecraft.m_91087_()); return 1; }))
                .then(Commands.m_82127_("replay")
                        .executes(ctx -> { replay(Minecraft.m_91087_()); return 1; }))
                .then(Commands.m_82127_("shoot")
                        .executes(ctx -> { shootManual(); return 1; }))
                .then(Commands.m_82127_("camera")
                        .then(Commands.m_82127_("back")
                                .executes(ctx -> { setCamera(Minecraft.m_91087_(), CameraType.THIRD_PERSON_BACK); return 1; }))
                        .then(Commands.m_82127_("front")
                                .executes(ctx -> { setCamera(Minecraft.m_91087_(), CameraType.THIRD_PERSON_FRONT); return 1; }))
                        .then(Commands.m_82127_("first")
                                .executes(ctx -> { setCamera(Minecraft.m_91087_(), CameraType.FIRST_PERSON); return 1; }))
                        .then(Commands.m_82127_("free")
                                .executes(ctx -> {
                                    // Only releases the lock without re-anchoring. Any later
                                    // camera subcommand turns the lock back on with a fresh
                                    // anchor.
                                    lockCamera = false;
                                    message(Minecraft.m_91087_(),
                                            Component.m_237115_("morph.showcase.camera_free"));
                                    return 1;
                                })))
                .then(Commands.m_82127_("morphs")
                        .then(Commands.m_82129_("a", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // Suggestions are only hints. Any word is accepted and then
                                    // checked by setMorphA through resolve.
                                    b.suggest("clear");
                                    for (String s : new String[]{"minecraft:zombie", "minecraft:warden",
                                            "minecraft:enderman", "minecraft:ender_dragon"}) b.suggest(s);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    setMorphA(Minecraft.m_91087_(), StringArgumentType.getString(ctx, "a"));
                                    return 1;
                                })
                                .then(Commands.m_82129_("b", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // With both arguments, A is applied before B and each
                                            // reports on its own, so an unknown A still lets a
                                            // valid B be set.
                                            setMorphA(Minecraft.m_91087_(), StringArgumentType.getString(ctx, "a"));
                                            setMorphB(Minecraft.m_91087_(), StringArgumentType.getString(ctx, "b"));
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("hold")
                        .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0, 200))
                                .executes(ctx -> {
                                    // The hold time is echoed in seconds as holdTicks / 20.0, for
                                    // example 30 ticks shows 1.5.
                                    holdTicks = IntegerArgumentType.getInteger(ctx, "ticks");
                                    message(Minecraft.m_91087_(),
                                            Component.m_237110_("morph.showcase.hold_set",
                                                    new Object[]{holdTicks, holdTicks / 20.0}));
                                    return 1;
                                })))
                .then(Commands.m_82127_("freeze")
                        .then(Commands.m_82127_("on").executes(ctx -> {
                            freezePlayer = true;
                            message(Minecraft.m_91087_(), Component.m_237115_("morph.showcase.freeze_on"));
                            return 1;
                        }))
                        .then(Commands.m_82127_("off").executes(ctx -> {
                            freezePlayer = false;
                            message(Minecraft.m_91087_(), Component.m_237115_("morph.showcase.freeze_off"));
                            return 1;
                        })))
                .then(Commands.m_82127_("autoshoot")
                        .then(Commands.m_82127_("on").executes(ctx -> {
                            autoShoot = true;
                            message(Minecraft.m_91087_(), Component.m_237115_("morph.showcase.autoshoot_on"));
                            return 1;
                        }))
                        .then(Commands.m_82127_("off").executes(ctx -> {
                            autoShoot = false;
                            message(Minecraft.m_91087_(), Component.m_237115_("morph.showcase.autoshoot_off"));
                            return 1;
                        })))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> { status(Minecraft.m_91087_()); return 1; }));

        // The requires predicate sits on the root node, so it gates every showcase subcommand at
        // once.
        event.getDispatcher().register(Commands.m_82127_("morphadmin")
                .requires(src -> src.m_6761_(2))
                .then(showcaseNode));
    }

    // ===================================================================
    // İstemci döngüsü — durum makinesi + dünya çıkışı + sabit kamera
    // ===================================================================
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so the sequencer steps exactly once per client tick, and it
        // does nothing while the mode is off.
        if (event.phase != TickEvent.Phase.END || !active) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no player or level there is nothing to morph back or message. The saved HUD flag
        // and camera type are restored inline and the mode goes idle without calling stop.
        if (player == null || mc.f_91073_ == null) { active = false; step = STEP_DONE; mc.f_91066_.f_92062_ = savedHideGui; mc.f_91066_.m_92157_(savedCameraType); return; }

        // GUI temizliği: hiçbir ekran açık değilken F1 — sahnede asla HUD kalmaz.
        mc.f_91066_.f_92062_ = mc.f_91080_ == null;

        // Pause: modu temizce kapat.
        if (mc.f_91080_ instanceof PauseScreen) { stop(mc); return; }

        // Dünya / boyut değişimi: modu sessizce BAĞLAMSIZ bırakma — haber ver.
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        // A dimension change re-anchors to the new spot, so freeze does not pull the player toward
        // coordinates from the previous dimension. The mode keeps running and only informs the
        // user.
        if (!dim.equals(lastDimension)) {
            lastDimension = dim;
            anchor(mc, player);
            message(mc, Component.m_237115_("morph.showcase.dimension_changed"));
        }

        // Sabit kamera: yaw/pitch her tick çapaya çekilir.
        if (lockCamera) {
            // Reapplied every tick so mouse movement between ticks is undone. onCameraAngles
            // covers the rendered frames in between.
            player.m_146922_(anchorYaw);
            player.m_146926_(anchorPitch);
        }
        // Freeze: yalnız pencere odaktayken istemci tarafında pozisyon + hız sabitlenir.
        if (freezePlayer && mc.m_91091_()) {
            // Velocity and fall distance are cleared each tick before the position check, so the
            // player cannot build up motion while held in place.
            player.m_20334_(0.0D, 0.0D, 0.0D);
            player.f_19789_ = 0.0F;
            player.m_6858_(false);
            // The 1.0E-4 threshold skips setting the position again when the player is already
            // effectively at the anchor.
            if (player.m_20275_(anchorX, anchorY, anchorZ) > 1.0E-4D) {
                player.m_6034_(anchorX, anchorY, anchorZ);
            }
        }

        // The sequencer advances whether or not freeze or the lock is on.
        runSequencer(mc, player);
    }

    /** Aşamalı sekans — tek tick'te asla ağır döngü yok. */
    private static void runSequencer(Minecraft mc, LocalPlayer player) {
        // Incrementing before the switch means a step's first tick already counts as 1, which is
        // what the >= holdTicks checks rely on.
        stepTicks++;
        UUID pid = player.m_20148_();
        switch (step) {
            // This step lasts exactly one tick. It fires morphTo(morphA) and moves straight to the
            // hold.
            case STEP_MORPH_A -> { // morphA'ya geç (null = insan)
                morphTo(morphA);
                step = STEP_HOLD_A; stepTicks = 0;
            }
            case STEP_HOLD_A -> { // mevcut stili sergile
                if (stepTicks >= holdTicks) { step = STEP_MORPH_B; stepTicks = 0; }
            }
            case STEP_MORPH_B -> { // geçici stil ata → morphB'ye geç, geçişi avla
                // The override is set before morphTo so it is already in place when the transition
                // toward B begins.
                MorphTransformStyle.setTemporaryOverride(pid, styleIndex);
                // The flags are cleared right before the transition so the 25/50/75 thresholds are
                // judged against this run only.
                resetShots();
                morphTo(morphB);
                step = STEP_WATCH; stepTicks = 0;
            }
            // If morphTo started no transition, for example because the player was already B,
            // isActive is false on the first tick and the watch ends at once. Otherwise the
            // 400-tick cap, 20 seconds at 20 ticks per second, ends a transition that never
            // reports completion.
            case STEP_WATCH -> { // transform başlayınca kare avlarken izle
                if (autoShoot) phaseShots(player);
                // Geçiş bittiyse veya güvenlik süresi dolduysa:
                if (!MorphTransition.isActive(pid) || stepTicks > 400) {
                    step = STEP_HOLD_B; stepTicks = 0;
                }
            }
            case STEP_HOLD_B -> { // stili sergile; süre dolunca bir sonrakine
                // After the second hold, advanceStyle decides whether to loop, step to the next
                // style or finish.
                if (stepTicks >= holdTicks) advanceStyle();
            }
            default -> { /* DONE: bekle */ }
        }
    }

    /**
     * Bir stil bitti: liste modunda sıradakine geç, tüm aralık taranmışsa biter.
     * Tek stil modunda aynı stil baştan tekrar oynatılır.
     */
    private static void advanceStyle() {
        if (!singleStyle) {
            // STYLE_SLUGS and the 0-4 command range must change together with
            // MorphTransformStyle.COUNT.
            if (styleIndex + 1 >= MorphTransformStyle.COUNT) {
                // Reached when the last index has been shown, for example index 4 with COUNT 5.
                // The sequencer goes idle but the mode stays active, so replay, next and prev
                // still work.
                step = STEP_DONE; stepTicks = 0;
                message(Minecraft.m_91087_(),
                        Component.m_237110_("morph.showcase.all_styles_done", new Object[]{framesShot}));
                return;
            }
            styleIndex++;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            // The override is reapplied even in single-style mode, where the index is unchanged,
            // so a new pass always starts with the intended style.
            MorphTransformStyle.setTemporaryOverride(player.m_20148_(), styleIndex);
        }
        resetShots();
        // Each style restarts from MORPH_A, so every style shows the full A to B transformation
        // again.
        step = STEP_MORPH_A; stepTicks = 0;
        message(Minecraft.m_91087_(), Component.m_237110_("morph.showcase.style_progress",
                new Object[]{styleIndex + 1, MorphTransformStyle.COUNT, styleName(styleIndex)}));
    }

    // ===================================================================
    // Durum makinesi başlat/durdur
    // ===================================================================
    /**
     * <code>forcedStyle == null</code> (veya geçersiz) → 0-4 liste taraması; aksi halde o stile sabitlen.
     * (Stil yalnız geçici override ile atanır.)
     */
    public static void start(Minecraft mc, Integer forcedStyle) {
        // The config gate is checked before anything is saved or changed, so a disabled showcase
        // leaves the client untouched.
        if (!Config.SHOWCASE_ENABLED.get()) {
            message(mc, Component.m_237115_("morph.showcase.disabled"));
            return;
        }
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            message(mc, Component.m_237115_("morph.showcase.need_world"));
            return;
        }
        // Stopping first restores the real HUD, camera and morph before they are saved again.
        // Without it the showcase's own third-person state would be saved as the original.
        if (active) stop(mc); // temiz yeniden başlangıç

        active = true;
        savedHideGui = mc.f_91066_.f_92062_;
        savedCameraType = mc.f_91066_.m_92176_();
        // Null when the capability is absent or the player is not morphed, and stop treats both as
        // returning to human form.
        savedMorph = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(c -> c.getCurrentMorph()).orElse(null);

        // Sinematik görünüm: oyuncunun arkasından üçüncü şahıs.
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        // Anchors after the camera switch, so the locked angles and freeze position are the pose
        // at the moment of starting.
        anchor(mc, player);

        // A null or invalid forcedStyle falls back to a full scan from index 0, and a valid one
        // fixes the run to that index.
        singleStyle = forcedStyle != null && MorphTransformStyle.isValid(forcedStyle);
        styleIndex = singleStyle ? forcedStyle : 0;
        MorphTransformStyle.setTemporaryOverride(player.m_20148_(), styleIndex);

        resetShots();
        step = STEP_MORPH_A; stepTicks = 0;
        framesShot = 0;
        // Guards against morphB having been left null, so the MORPH_B step always has a target
        // when the default id is registered.
        if (morphB == null) morphB = resolve("minecraft:warden");

        message(mc, Component.m_237110_("morph.showcase.started",
                new Object[]{styleName(styleIndex)}));
        message(mc, Component.m_237115_("morph.showcase.keys"));
        message(mc, Component.m_237115_("morph.showcase.commands"));

        // Counts how many of the two targets the player has not unlocked. It only warns and does
        // not stop the showcase from running.
        int locked = 0;
        if (morphA != null && !hasUnlocked(player, morphA)) locked++;
        if (morphB != null && !hasUnlocked(player, morphB)) locked++;
        if (locked > 0) {
            message(mc, Component.m_237110_("morph.showcase.locked_warn", new Object[]{locked}));
        }
        LOGGER.info("[Showcase] started (style={}, A={}, B={})", slug(styleIndex), morphA, morphB);
    }

    /** Modu kapat, kamera + dönüşümü geri al (geçici stil dahil hepsi silinir). */
    public static void stop(Minecraft mc) {
        // Calling stop while inactive only sends a message. That is why start calls it only when a
        // run is already active.
        if (!active) { message(mc, Component.m_237115_("morph.showcase.already_off")); return; }
        LocalPlayer player = mc.f_91074_;
        active = false;
        step = STEP_DONE; stepTicks = 0;
        // The saved HUD flag and camera type are put back before the morph is restored, so the
        // restore transition is seen from the player's own view.
        mc.f_91066_.f_92062_ = savedHideGui;
        mc.f_91066_.m_92157_(savedCameraType);
        // Geçici stil override'ı burada silinir.
        if (player != null) MorphTransformStyle.clearTemporaryOverride(player.m_20148_());
        if (player != null && mc.f_91073_ != null) {
            // Goes back to the morph held at start, and a null savedMorph returns the player to
            // human form.
            morphTo(savedMorph);
        }
        message(mc, Component.m_237110_("morph.showcase.stopped", new Object[]{framesShot}));
        LOGGER.info("[Showcase] stopped ({} frames)", framesShot);
    }

    private static void nextStyle(Minecraft mc) {
        if (!requireActive(mc)) return;
        // Wraps forward, for example from 4 back to 0 when COUNT is 5.
        styleIndex = (styleIndex + 1) % MorphTransformStyle.COUNT;
        singleStyle = false; // manuel seçim = liste modundan arındır
        applyStyleAndRewind(mc);
    }

    private static void prevStyle(Minecraft mc) {
        if (!requireActive(mc)) return;
        // Adding COUNT before subtracting keeps the value non-negative, since Java's % keeps the sign:
        // index 0 goes to (0 + 5 - 1) % 5 = 4.
        styleIndex = (styleIndex + MorphTransformStyle.COUNT - 1) % MorphTransformStyle.COUNT;
        singleStyle = false;
        applyStyleAndRewind(mc);
    }

    /** Yeni stili geçici olarak ata + başa sar. */
    private static void applyStyleAndRewind(Minecraft mc) {
        // Shared by next and prev. It applies the new override right away and rewinds to MORPH_A,
        // even in the middle of a transition.
        LocalPlayer player = mc.f_91074_;
        if (player != null) MorphTransformStyle.setTemporaryOverride(player.m_20148_(), styleIndex);
        resetShots();
        step = STEP_MORPH_A; stepTicks = 0;
        message(mc, Component.m_237110_("morph.showcase.style_progress",
                new Object[]{styleIndex + 1, MorphTransformStyle.COUNT, styleName(styleIndex)}));
    }

    private static void replay(Minecraft mc) {
        if (!requireActive(mc)) return;
        resetShots();
        // Keeps styleIndex and singleStyle, restarting only the current style's A to B pass with
        // fresh capture flags.
        step = STEP_MORPH_A; stepTicks = 0;
        message(mc, Component.m_237110_("morph.showcase.replay", new Object[]{styleName(styleIndex)}));
    }

    /**
     * Gate for the manual controls. It tells the user when the mode is off instead of failing
     * silently.
     */
    private static boolean requireActive(Minecraft mc) {
        if (active) return true;
        message(mc, Component.m_237115_("morph.showcase.inactive"));
        return false;
    }

    // ===================================================================
    // Kamera
    // ===================================================================
    private static void setCamera(Minecraft mc, CameraType type) {
        if (!requireActive(mc)) return;
        lockCamera = true; // yeni bir kadraj seçmek demek — sabit açı geri gelsin
        mc.f_91066_.m_92157_(type);
        // Re-anchors so the restored lock holds the current facing and position rather than the
        // old anchor.
        if (mc.f_91074_ != null) anchor(mc, mc.f_91074_);
        message(mc, Component.m_237110_("morph.showcase.camera_set", new Object[]{type.name().toLowerCase()}));
    }

    // ===================================================================
    // Morph sahnesi
    // ===================================================================
    private static void setMorphA(Minecraft mc, String id) {
        // A null id becomes an empty string, which resolve rejects. The keywords clear, none and
        // player are matched without regard to case and all mean staying human.
        String raw = id == null ? "" : id.trim();
        if (raw.equalsIgnoreCase("clear") || raw.equalsIgnoreCase("none") || raw.equalsIgnoreCase("player")) {
            morphA = null;
            message(mc, Component.m_237115_("morph.showcase.morph_a_player"));
            return;
        }
        EntityType<?> type = resolve(raw);
        if (type == null) { message(mc, Component.m_237110_("morph.showcase.unknown_mob", new Object[]{raw})); return; }
        morphA = type;
        message(mc, Component.m_237110_("morph.showcase.morph_a", new Object[]{idOf(type)}));
    }

    private static void setMorphB(Minecraft mc, String id) {
        // B has no clear keyword. Any id that does not resolve is rejected, and a null id is shown
        // as "null" in the message.
        EntityType<?> type = resolve(id);
        if (type == null) { message(mc, Component.m_237110_("morph.showcase.unknown_mob", new Object[]{String.valueOf(id)})); return; }
        morphB = type;
        message(mc, Component.m_237110_("morph.showcase.morph_b", new Object[]{idOf(type)}));
    }

    private static void status(Minecraft mc) {
        // A fixed style is wrapped in the fixed-style text, while list mode shows the bare slug.
        Component style = singleStyle
                ? Component.m_237110_("morph.showcase.status_style_fixed", new Object[]{slug(styleIndex)})
                : Component.m_237113_(slug(styleIndex));
        message(mc, Component.m_237110_(active ? "morph.showcase.status_on" : "morph.showcase.status_off",
                new Object[]{style,
                morphA == null ? "clear" : idOf(morphA),
                morphB == null ? "-" : idOf(morphB)}));
        message(mc, Component.m_237110_("morph.showcase.status_line2",
                new Object[]{Component.m_237115_(lockCamera ? "morph.showcase.framing_locked"
                        : "morph.showcase.framing_free"),
                Component.m_237115_(freezePlayer ? "morph.showcase.bool_on"
                        : "morph.showcase.bool_off"),
                Component.m_237115_(autoShoot ? "morph.showcase.bool_on"
                        : "morph.showcase.bool_off"),
                holdTicks, framesShot}));
    }

    // ===================================================================
    // Kamera sabitle — en düşük öncelikle çalışır, son açı bizimki olur.
    // ===================================================================
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Registered at LOWEST priority so it runs after other handlers and its angles are the
        // ones used. Roll is forced to 0 for a level horizon.
        if (!active || !lockCamera) return;
        event.setYaw(anchorYaw);
        event.setPitch(anchorPitch);
        event.setRoll(0.0f);
    }

    // ===================================================================
    // Manuel kontrol tuşları (yalnız mod açıkken; ekran açıkken pas geç).
    // ===================================================================
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (!active || event.getAction() != 1) return; // 1 = GLFW_PRESS
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) return; // sohbet/menü yazarken tuşlar çalmasın
        // Matched against the GLFW codes from the constants above. Other keys pass through
        // untouched.
        switch (event.getKey()) {
            case KEY_NEXT   -> nextStyle(mc);
            case KEY_PREV   -> prevStyle(mc);
            case KEY_REPLAY -> replay(mc);
            case KEY_SHOOT  -> shootManual();
            default -> { }
        }
    }

    // ===================================================================
    // Dönüşüm — istemcide morph'u uygula, geçişi başlat ve sunucuya bildir.
    // ===================================================================
    private static void morphTo(EntityType<?> type) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        // Nothing happens when the player has no morph capability.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            UUID pid = player.m_20148_();
            EntityType<?> current = cap.getCurrentMorph();
            MorphVariant currentVariant = cap.getCurrentVariant();
            PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
            // Asking for the morph the player already has starts no transition and sends no
            // packet, so repeated calls are harmless.
            if (type != null && current == type) return;
            // Going back to human starts the transition from whichever source is present, either
            // the current mob with its variant or a current player morph. The morph is then
            // cleared, the render cache reset and the ability state adjusted.
            if (type == null) {
                if (current != null) {
                    MorphTransition.start(pid, current, currentVariant);
                } else if (currentPlayer != null) {
                    MorphTransition.start(pid, currentPlayer);
                }
                cap.clearMorph();
                RenderHandler.resetCache();
                if (!player.m_150110_().f_35937_ && !player.m_5833_()) {
                    player.m_150110_().f_35935_ = false;
                    player.m_150110_().f_35936_ = false;
                    player.m_6885_();
                }
                // The server is told about the change with a null type, meaning no morph.
                NetworkHandler.CHANNEL.sendToServer(
                        new SyncMorphPacket(player.m_19879_(), pid, (EntityType<?>) null));
            } else {
                if (current != null) {
                    MorphTransition.start(pid, current, currentVariant);
                } else if (currentPlayer != null) {
                    MorphTransition.start(pid, currentPlayer);
                } else {
                    // With neither a mob nor a player morph current, a source is built from the
                    // player's own profile name so the transition always has something to animate
                    // from.
                    MorphTransition.start(pid, new PlayerMorphData(
                            pid,
                            player.m_36316_().getName()
                    ));
                }
                cap.setCurrentMorph(type);
                RenderHandler.resetCache();
                // Sent after the local capability and cache are updated, so the client shows the
                // new morph without waiting for the server.
                NetworkHandler.CHANNEL.sendToServer(
                        new SyncMorphPacket(player.m_19879_(), pid, type));
            }
        });
    }

    /**
     * Returns false when the capability is absent, so the locked warning in start also counts that
     * case.
     */
    private static boolean hasUnlocked(LocalPlayer player, EntityType<?> type) {
        return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(c -> c.hasUnlocked(type)).orElse(false);
    }

    // ===================================================================
    // Otomatik ekran görüntüsü seti
    // ===================================================================
    private static void resetShots() { Arrays.fill(shotDone, false); }

    /**
     * Fires every point whose threshold progress has passed and that has not fired yet. A jump
     * from 0.2 to 0.8 in one tick fires 25, 50 and 75 together, with names such as
     * showcase_glitch_25.
     */
    private static void phaseShots(LocalPlayer player) {
        float progress = MorphTransition.getProgress(player.m_20148_());
        for (int i = 0; i < SHOT_POINTS.length; i++) {
            if (!shotDone[i] && progress >= SHOT_POINTS[i]) {
                shotDone[i] = true;
                shoot("showcase_" + slug(styleIndex) + "_" + (int) (SHOT_POINTS[i] * 100));
            }
        }
    }

    private static void shootManual() {
        if (!active) { message(Minecraft.m_91087_(), Component.m_237115_("morph.showcase.inactive")); return; }
        // The number is framesShot + 1, and framesShot also counts automatic frames. After three
        // frames in the shadow style the file is showcase_shadow_manual_4.
        shoot("showcase_" + slug(styleIndex) + "_manual_" + (framesShot + 1));
    }

    /** Klasik F2 kaydı — screenshots klasörüne. */
    private static void shoot(String name) {
        Minecraft mc = Minecraft.m_91087_();
        try {
            // The directory is created up front. If that fails, the frame is skipped with a
            // warning and framesShot is not incremented.
            File dir = new File(mc.f_91069_, "screenshots");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                LOGGER.warn("[Showcase] screenshots klasörü oluşturulamadı: {}", dir);
                return;
            }
            // The message callback is empty, so no screenshot notice appears in chat during the
            // scene.
            Screenshot.m_92295_(mc.f_91069_, name + ".png", mc.m_91385_(),
                    component -> { });
            // Incremented only after a capture returned without throwing.
            framesShot++;
            LOGGER.info("[Showcase] kare kaydedildi: screenshots/{}.png", name);
        } catch (Throwable t) {
            LOGGER.warn("[Showcase] kare kaydedilemedi: {}", t.toString());
        }
    }

    // ===================================================================
    // Yardımcılar
    // ===================================================================
    private static void anchor(Minecraft mc, LocalPlayer player) {
        // Captures position and rotation together, so freeze and the camera lock always use the
        // same moment's pose.
        anchorX = player.m_20185_();
        anchorY = player.m_20186_();
        anchorZ = player.m_20189_();
        anchorYaw = player.m_146908_();
        anchorPitch = player.m_146909_();
        // Set to the empty string when there is no level, which the next tick with a level will
        // see as a dimension change.
        lastDimension = mc.f_91073_ != null ? mc.f_91073_.m_46472_().m_135782_().toString() : "";
    }

    private static String idOf(EntityType<?> type) {
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // Returns "?" for a type with no registry key.
        return rl != null ? rl.toString() : "?";
    }

    private static String slug(int style) {
        // Indexes outside the table fall back to "style" plus the number, for example "style7", so
        // file names and logs never fail.
        return style >= 0 && style < STYLE_SLUGS.length ? STYLE_SLUGS[style] : "style" + style;
    }

    private static String styleName(int style) {
        // The translation key is built from MorphTransformStyle.styleKey, so the chat name can
        // differ from the slug used in file names.
        return Component.m_237115_(
                "morph.transform.style." + MorphTransformStyle.styleKey(style)).getString();
    }

    /**
     * Order must follow the style indices that the sequencer, the 0-4 command range and the
     * capture names use.
     */
    private static final String[] STYLE_SLUGS = {"glitch", "mutation", "shadow", "aura", "overcharge"};

    private static EntityType<?> resolve(String rawId) {
        if (rawId == null) return null;
        String value = rawId.trim();
        if (value.isEmpty()) return null;
        // If the first parse yields null and the id has no colon, it is retried with the
        // minecraft: prefix, for example "warden" becomes "minecraft:warden".
        ResourceLocation rl = ResourceLocation.m_135820_(value);
        if (rl == null && !value.contains(":")) rl = ResourceLocation.m_135820_("minecraft:" + value);
        // Only ids present in the entity type registry are accepted. The containsKey check comes
        // before getValue, so unknown ids return null.
        if (rl == null || !ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return null;
        return ForgeRegistries.ENTITY_TYPES.getValue(rl);
    }

    /**
     * Messages are dropped silently when there is no player, which lets callers use this during
     * world loss or shutdown.
     */
    private static void message(Minecraft mc, Component text) {
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(text, false);
        }
    }
}
