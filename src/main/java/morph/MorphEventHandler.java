/*
 * Turns client key input into morph actions and plays ambient morph sounds. onClientTick runs once
 * per END client tick and works through fixed sections in order: menu and demorph keys, the
 * favorite tap or hold, the ambient sound countdown, variant cycling, mob and player morph
 * stepping, ability and ghost keys, mutant, carry and sculptor input. Each section changes the
 * local capability first, starts a MorphTransition from the old form, and then sends a packet to
 * the server. Static maps keyed by player UUID keep the previous key state so each press or
 * release acts on one tick only; the favorite and sculptor flags are single static fields. The
 * ambient section and variant cycling can return early, which skips every later section for that
 * tick, and clearPlayer resets the per-player sound and key state.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.handler.MutantMorphPolicy;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Client-side event handler responsible for key input processing and ambient
 * sound playback.
 */
@OnlyIn(Dist.CLIENT)
public class MorphEventHandler {

    /**
     * Writes info lines when the player demorphs, switches variant or steps to another mob or
     * player morph.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // Track last ambient sound time per player
    private static final Map<UUID, Long> lastAmbientSoundTime = new java.util.concurrent.ConcurrentHashMap<>();
    // persists next delay per player (in ticks)
    private static final Map<UUID, Integer> nextAmbientSoundDelayTicks = new java.util.concurrent.ConcurrentHashMap<>();
    // track last morph per player for detecting morph changes (to trigger instant sound)
    private static final Map<UUID, EntityType<?>> lastMorphTypeForSound = new java.util.concurrent.ConcurrentHashMap<>();
    // Track key press state per player for ability key
    private static final Map<UUID, Boolean> abilityKeyWasDownMap = new java.util.concurrent.ConcurrentHashMap<>();
    // Track key press state for ghost mode key
    private static final Map<UUID, Boolean> ghostKeyWasDownMap = new java.util.concurrent.ConcurrentHashMap<>();
    // Track use key state per player for mutant actions
    private static final Map<UUID, Boolean> useKeyWasDownMap = new java.util.concurrent.ConcurrentHashMap<>();

    // Whether the ability key is currently held for the given player
    public static boolean isAbilityKeyHeld(java.util.UUID uuid) {
        // Returns false for a UUID the tick handler has not seen yet. The map is set true on the
        // tick a press is handled and false on any tick the ability branch is not taken, and
        // clearPlayer also sets it false.
        return abilityKeyWasDownMap.getOrDefault(uuid, Boolean.FALSE);
    }
    // client-side step sound timing
    private static final Map<UUID, Long> lastStepSoundTime = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * True from the tick FAVORITE_KEY reports a click until the key is seen up, a screen is open
     * or the shifter gate refuses. This flag and the two below are single fields, not keyed by
     * player.
     */
    private static boolean favoritePressActive = false;
    /**
     * Counts the END ticks the favorite key has been seen down since the press. The press tick
     * already counts 1 if the key is still down on that tick.
     */
    private static int favoriteHoldTicks = 0;
    /**
     * Makes sure the radial menu opens once per hold, and lets the release that follows a hold
     * skip the favorite toggle.
     */
    private static boolean favoriteRadialOpened = false;
    /**
     * With a count that starts at 1 on the press tick, the radial opens on the 10th consecutive
     * tick the key is down. At the game's 20 ticks per second that is half a second; a shorter
     * press counts as a tap.
     */
    private static final int FAVORITE_RADIAL_HOLD_TICKS = 10;

    // Track last variant per type
    private static final Map<EntityType<?>, MorphVariant> lastVariantPerType = new java.util.concurrent.ConcurrentHashMap<>();

    // Edge-detect the use key (drop) and attack key per player while grabbing.
    private static final Map<UUID, Boolean> dragonDropWasHeld = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Stores the combined condition (grabber morph, empty main hand, no screen, attack key down),
     * not the raw key. A key already held when a screen closes therefore counts as a new rising
     * edge and sends one attack.
     */
    private static final Map<UUID, Boolean> carryAttackWasHeld = new java.util.concurrent.ConcurrentHashMap<>();
    // Edge-detect the use key for the sculptor, so start/stop packets are sent
    // to the server once per change.
    private static boolean sculptorUseHeld = false;
    // Edge-detect the arm swing per player for mutant throws
    private static final Map<UUID, Boolean> mutantSwingWasDown = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Every section below reads shared static state and the capability of the local player.
     * Sections that return inside the capability lambda end only that lambda, so the event
     * subscriber itself always returns normally.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases. Acting only on END makes every edge
        // check and countdown step exactly once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Poll the movement keys before the pause check.
        MorphInputState.jumpHeld = mc.f_91066_.f_92089_.m_90857_();
        // Set true when any one of the four polled movement mappings is down.
        MorphInputState.moveKeyHeld = mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
                || mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_();
        // Runs before the pause check, so ghost vision keeps ticking while the game is paused.
        GhostVisionClient.tick();
        // While paused, every countdown and edge-detection map below stays frozen. A key released
        // during the pause shows up as released on the first unpaused tick.
        if (mc.m_91104_()) {
            return;
        }
        // The transition watcher and all running transitions advance only when a local player
        // exists. They do not depend on the level being loaded.
        if (mc.f_91074_ != null) {
            MorphTransitionWatcher.tick();
            MorphTransition.tickAll();
        }
        Player player = mc.f_91074_;
        // All input handling needs both the player and the level; without either, only the polling
        // and ticking above take place.
        if (player != null && mc.f_91073_ != null) {
            // Release a use that has lost its item, unless the sculptor gauntlet
            // keeps the use state.
            if (player.m_6117_() && player.m_21211_().m_41619_()
                    && !SculptorGeomancy.keepsGauntletUseState(player)) {
                // Ends the use through MorphUseItemAccess first and then calls m_5810_() on the
                // player. The sculptor check leaves the gauntlet use in place on ticks where
                // m_21211_() is empty.
                MorphUseItemAccess.endUse(player);
                player.m_5810_();
            }
            // hint toggle key
            if (KeyBindings.HINTS_KEY.m_90859_()) {
                // Flips the stored setting and saves it at once, so the choice persists. The
                // message uses the new value: on shows "morph.hints.on".
                boolean now = !Config.SHOW_KEYBIND_HINTS.get();
                Config.SHOW_KEYBIND_HINTS.set(now);
                Config.save();
                player.m_5661_(
                        Component.m_237115_(now ? "morph.hints.on" : "morph.hints.off"), true);
            }
            // Recall stored souls; sneaking sets the "all" flag of the request.
            if (KeyBindings.RECALL_SOULS_KEY.m_90859_()) {
                // The flag is read at the moment of the press. The "recall requested" message
                // appears locally right after sending, without waiting for any reply from the
                // server.
                boolean all = player.m_6144_();
                NetworkHandler.CHANNEL.sendToServer(new RecallSoulsPacket(all));
                player.m_5661_(
                        Component.m_237115_("morph.souls.recall_requested"), true);
            }
            // If the capability is absent, nothing below runs. A return inside this lambda skips
            // only the remaining sections for this tick.
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Read once per tick. It gates the menu, favorite and next/previous keys, but not
                // the demorph, ability, mutant, carry or sculptor input.
                boolean shifterAllowed = ShifterGate.canMorph(player);
                // Main morph menu key
                if (KeyBindings.MORPH_KEY.m_90859_()) {
                    // The click is taken from the key even when a screen is open, so a press made
                    // over a screen is dropped. The checks run in a set order: shifter gate, soul
                    // belt, transform style choice, then the menu itself.
                    if (mc.f_91080_ == null) {
                        if (!shifterAllowed) {
                            ShifterGate.deny(player);
                        } else if (SoulBelt.blocks(player)) {
                            SoulBelt.warn(player, "morph.menu.belt_required");
                        } else if (player != null && !MorphTransformStyle.hasChosen(player.m_20148_())) {
                            // A player who has not chosen a transform style picks one first.
                            mc.m_91152_(new TransformStyleScreen(true));
                        } else {
                            // Reached only when the shifter gate allows, the belt does not block
                            // and the player has already chosen a transform style.
                            mc.m_91152_(new MorphMenuScreen());
                        }
                    }
                }
                // Demorph key
                if (KeyBindings.DEMORPH_KEY.m_90859_()) {
                    // With neither a mob morph nor a player morph active, the press is taken and
                    // nothing happens.
                    if (cap.getCurrentMorph() != null || cap.getCurrentPlayerMorph() != null) {
                        EntityType<?> currentMob = cap.getCurrentMorph();
                        if (currentMob != null) {
                            // The transition must start before clearMorph, because it is given the
                            // current morph and variant that clearMorph wipes.
                            MorphTransition.start(player.m_20148_(), currentMob, cap.getCurrentVariant());
                        } else if (cap.getCurrentPlayerMorph() != null) {
                            MorphTransition.start(player.m_20148_(), cap.getCurrentPlayerMorph());
                        }
                        // The local state clears before the server is told, so the client shows
                        // the change at once. The render cache reset makes the next frame rebuild
                        // from the cleared state.
                        cap.clearMorph();
                        RenderHandler.resetCache();
                        // Reset flight abilities unless the player may build instantly
                        // or is a spectator.
                        if (!player.m_150110_().f_35937_ && !player.m_5833_()) {
                            // Both flags are set false before m_6885_() is called, so that call
                            // sees the cleared values. A player whose f_35937_ flag is set, or for
                            // whom m_5833_() is true, keeps the flags.
                            player.m_150110_().f_35936_ = false;
                            player.m_150110_().f_35935_ = false;
                            player.m_6885_();
                        }
                        // The null is cast to EntityType so the compiler picks the EntityType
                        // constructor among the SyncMorphPacket overloads (variant, player morph,
                        // entity type).
                        NetworkHandler.CHANNEL.sendToServer(
                                new SyncMorphPacket(player.m_19879_(), player.m_20148_(), (EntityType<?>) null));
                        player.m_5661_(Component.m_237115_("morph.message.morph_cleared"), true);
                        player.m_5496_(SoundEvents.f_11852_, 1.0f, 1.0f);
                        LOGGER.info("Demorphed!");
                    }
                }
                // Favorite key: a tap toggles the current morph as favorite, a hold
                // opens the radial menu. Only allowed when no GUI is open.
                if (mc.f_91080_ == null && shifterAllowed) {
                    // A fresh click restarts the tracking and clears any leftover hold count or
                    // radial flag.
                    if (KeyBindings.FAVORITE_KEY.m_90859_()) {
                        favoritePressActive = true;
                        favoriteHoldTicks = 0;
                        favoriteRadialOpened = false;
                    }
                    if (favoritePressActive) {
                        // Counts held ticks and opens the radial menu once when the threshold is
                        // reached. For example, a key held for 12 ticks opens it on tick 10 and
                        // only keeps counting after that.
                        if (KeyBindings.FAVORITE_KEY.m_90857_()) {
                            favoriteHoldTicks++;
                            if (!favoriteRadialOpened && favoriteHoldTicks >= FAVORITE_RADIAL_HOLD_TICKS) {
                                favoriteRadialOpened = true;
                                mc.m_91152_(new FavoriteRadialMenu());
                            }
                        } else {
                            // On release, a hold that opened the radial only clears its flag. A
                            // short press toggles the favorite state of the current form instead.
                            favoritePressActive = false;
                            if (favoriteRadialOpened) {
                                favoriteRadialOpened = false;
                            } else {
                                // A mob morph takes priority over a player morph. The toggle
                                // packet carries the registry id for a mob and the player name for
                                // a player morph.
                                EntityType<?> currentMorph = cap.getCurrentMorph();
                                PlayerMorphData currentPlayer = cap
                                        .getCurrentPlayerMorph();
                                if (currentMorph != null) {
                                    ResourceLocation rl = EntityType.m_20613_(currentMorph);
                                    if (rl != null) {
                                        // The favorite state is read before the packet is sent, so
                                        // the message describes the change: a morph that was a
                                        // favorite shows "del_favorite".
                                        boolean wasFav = cap.isFavorite(currentMorph);
                                        NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(rl));
                                        player.m_5661_(Component.m_237115_(
                                                wasFav ? "morph.gui.del_favorite" : "morph.gui.add_favorite"), true);
                                    }
                                } else if (currentPlayer != null) {
                                    boolean wasFav = cap.isFavorite(currentPlayer);
                                    NetworkHandler.CHANNEL.sendToServer(
                                            new ToggleFavoritePacket(currentPlayer.getPlayerName()));
                                    player.m_5661_(Component.m_237115_(
                                            wasFav ? "morph.gui.del_favorite" : "morph.gui.add_favorite"), true);
                                }
                            }
                        }
                    }
                } else {
                    // Any tick with a screen open or the shifter gate refusing cancels a pending
                    // press and its count. This includes the tick after the radial screen has
                    // opened, so the later release never reaches the tap toggle.
                    favoritePressActive = false;
                    favoriteHoldTicks = 0;
                    favoriteRadialOpened = false;
                }
                // Captured once here and used by the mirror tick and the ambient sound section.
                // Later sections read the capability again, because variant cycling can change it.
                EntityType<?> currentMorph = cap.getCurrentMorph();
                // Tick the local Berk ability mirror with the current species.
                {
                    // The mirror gets only the path of the registry id, without its namespace, or
                    // null when no mob morph is active. It is ticked every tick, so it also sees
                    // demorphs.
                    String mirrorSpecies = null;
                    if (currentMorph != null) {
                        ResourceLocation mirrorKey = EntityType.m_20613_(currentMorph);
                        if (mirrorKey != null) {
                            mirrorSpecies = mirrorKey.m_135815_();
                        }
                    }
                    BerkAbilityState.mirrorTick(player.m_20148_(), mirrorSpecies, player.f_19797_);
                }
                if (currentMorph != null) {
                    UUID pid = player.m_20148_();
                    // Detect morph change and play instant sound
                    EntityType<?> lastType = lastMorphTypeForSound.get(pid);
                    // The morph counts as changed on its first tick or when the type differs from
                    // the one last recorded. A morph change plays a sound at once unless a
                    // transition is still running.
                    if (lastType == null || !lastType.equals(currentMorph)) {
                        // Suppress while a transition is active
                        if (!MorphTransition.isActive(pid)) {
                            playAmbientSound(player, currentMorph);
                        }
                        // The new type is recorded even when the sound is suppressed, so the sound
                        // is not retried on the next tick.
                        lastMorphTypeForSound.put(pid, currentMorph);
                        // Always reset timers on morph change to prevent immediate duplicate
                        lastAmbientSoundTime.put(pid, System.currentTimeMillis());
                        // The next ambient delay is 100 ticks plus a random offset from
                        // m_188503_(100), so loop sounds do not follow right after the instant
                        // one.
                        nextAmbientSoundDelayTicks.put(pid, 100 + player.m_217043_().m_188503_(100));
                        // Returns from the lambda, so the key presses, ability input, mutant,
                        // carry and sculptor sections are not evaluated on a tick where the morph
                        // changed.
                        return; // Skip the rest of this tick
                    }
                    // A missing entry reads as 0 and fires at once, though the change branch above
                    // always writes a delay first. Otherwise the countdown drops by one each tick.
                    int remaining = nextAmbientSoundDelayTicks.getOrDefault(pid, 0);
                    if (remaining <= 0) {
                        // On expiry, a sound plays only when the loop config is on and the random
                        // float is below 0.35f, so many expiries stay silent. The timer is rearmed
                        // either way.
                        if (ambientLoopEnabled() && player.m_217043_().m_188501_() < 0.35f) {
                            playAmbientSound(player, currentMorph);
                        }
                        int base = 100;
                        int ownInterval = MorphSoundHandler.getAmbientInterval(player);
                        if (ownInterval > 0)
                            base = Math.max(20, ownInterval);
                        // The base comes from the morph's own interval, floored at 20 ticks, or is
                        // 100 when that interval is not positive. For example, an interval of 10
                        // gives base 20, so the delay is 20 plus a random offset below 20; an
                        // interval of 0 keeps base 100.
                        nextAmbientSoundDelayTicks.put(pid, base + player.m_217043_().m_188503_(base));
                        lastAmbientSoundTime.put(pid, System.currentTimeMillis());
                    } else {
                        nextAmbientSoundDelayTicks.put(pid, remaining - 1);
                    }
                } else {
                    // No morph - clean up tracking for this player
                    UUID pid = player.m_20148_();
                    // Reached with a player morph or with no morph. Removing the entries makes the
                    // next mob morph count as a change and play its instant sound.
                    lastMorphTypeForSound.remove(pid);
                    nextAmbientSoundDelayTicks.remove(pid);
                    lastAmbientSoundTime.remove(pid);
                }
                // Both clicks are taken once per tick and shared by the variant, mob and player
                // morph sections below.
                boolean nextPressed = KeyBindings.NEXT_MORPH_KEY.m_90859_();
                boolean prevPressed = KeyBindings.PREV_MORPH_KEY.m_90859_();

                // Clearing both flags after a refusal stops every later section from acting on
                // this press.
                if ((nextPressed || prevPressed) && !shifterAllowed) {
                    ShifterGate.deny(player);
                    nextPressed = false;
                    prevPressed = false;
                }

                // Variant cycling with Ctrl + next/previous morph key
                if ((nextPressed || prevPressed) && Screen.m_96637_()
                        && !CobblemonSupport.isCobblemonType(cap.getCurrentMorph())) {
                    // Read before any change, so the transition and the index search both work
                    // from the form that was active at the press.
                    EntityType<?> variantBaseMorph = cap.getCurrentMorph();
                    MorphVariant currentVariant = cap.getCurrentVariant();

                    // If current morph is a nested variant, use its parent for cycling
                    EntityType<?> cycleType = MorphVariant.isNestedVariant(variantBaseMorph)
                            ? MorphVariant.nestedVariantParent(variantBaseMorph)
                            : variantBaseMorph;
                    // Null when no mob morph is active, and then the press falls through to the
                    // sections below.
                    if (cycleType != null) {
                        // The variant list comes from the menu screen's own helper, so cycling
                        // follows the order the menu shows.
                        List<MorphVariant> variantsOfType = MorphMenuScreen.variantEntriesFor(cap, cycleType);

                        if (!variantsOfType.isEmpty()) {
                            // The index is found by equals on the current variant. With no variant
                            // set, the base form counts as the first entry when that entry has the
                            // parent's type; otherwise the index is -1.
                            int currentVarIndex = -1;
                            if (currentVariant != null) {
                                for (int i = 0; i < variantsOfType.size(); i++) {
                                    if (variantsOfType.get(i).equals(currentVariant)) {
                                        currentVarIndex = i;
                                        break;
                                    }
                                }
                            } else {
                                if (!variantsOfType.isEmpty() && variantsOfType.get(0).getType() == cycleType) {
                                    currentVarIndex = 0;
                                } else {
                                    currentVarIndex = -1;
                                }
                            }

                            int nextVarIndex;
                            if (currentVarIndex == -1) {
                                // From index -1, next goes to the first variant and previous to
                                // the last. For example, with 3 variants, previous from index 0
                                // gives (0 - 1 + 3) % 3 = 2.
                                nextVarIndex = nextPressed ? 0 : variantsOfType.size() - 1;
                            } else {
                                if (nextPressed) {
                                    nextVarIndex = (currentVarIndex + 1) % variantsOfType.size();
                                } else {
                                    nextVarIndex = (currentVarIndex - 1 + variantsOfType.size()) % variantsOfType.size();
                                }
                            }

                            MorphVariant nextVariant = variantsOfType.get(nextVarIndex);
                            // If the variant belongs to a nested subtype, ensure capability reflects that type
                            EntityType<?> targetType = nextVariant.getType();
                            // A transition starts only when the type or the variant actually
                            // changes. Both branches start it from the old morph and variant,
                            // before the capability is updated.
                            boolean typeChanged = (targetType != null && !targetType.equals(cap.getCurrentMorph()));
                            if (typeChanged) {
                                MorphTransition.start(player.m_20148_(), cap.getCurrentMorph(), cap.getCurrentVariant());
                            } else if (targetType != null && !nextVariant.equals(cap.getCurrentVariant())) {
                                MorphTransition.start(player.m_20148_(), cap.getCurrentMorph(), cap.getCurrentVariant());
                            }
                            // A variant that belongs to a nested subtype sets that subtype as the
                            // morph; otherwise the parent type is kept.
                            cap.setCurrentMorph(targetType != null ? targetType : cycleType);
                            cap.setCurrentVariant(nextVariant);
                            // Stored under the parent type, which is the key selectBestVariant
                            // looks up when this type is picked again.
                            lastVariantPerType.put(cycleType, nextVariant);
                            RenderHandler.resetCache();
                            NetworkHandler.CHANNEL.sendToServer(
                                    new SyncMorphPacket(player.m_19879_(), player.m_20148_(), nextVariant));
                            player.m_5496_(SoundEvents.f_11871_, 0.5f, 1.5f);
                            player.m_5661_(
                                    Component.m_237110_("morph.message.variant_switched",
                                            nextVariant.getDisplayName()),
                                    true);
                            LOGGER.info("Switched to variant: {}", nextVariant.getDisplayName());
                            // Ends this tick's lambda, so the same press cannot also step to
                            // another morph, and the ability and input sections wait until the
                            // next tick.
                            return;
                        } else {
                            // Shown when the morph has variant support but no entries; the press
                            // then still falls through to the mob and player sections.
                            player.m_5661_(Component.m_237115_("morph.message.no_variants"), true);
                        }
                    }
                }

                // Next/previous morph switching
                Set<EntityType<?>> morphsSet = cap.getUnlockedMorphs();
                // The list order follows the set's iteration order, and that order decides what
                // next and previous mean.
                List<EntityType<?>> morphs = new ArrayList<>(morphsSet);
                // Skip unlocked morphs whose species is banned or depleted.
                morphs.removeIf(MorphEventHandler::requirementMissing);
                if (!morphs.isEmpty()) {
                    // Navigation steps from the current morph.
                    EntityType<?> navCurrentMorph = cap.getCurrentMorph();
                    // With no mob morph, or one filtered out, the index is -1. Next then gives (-1
                    // + 1) % size = 0.
                    int currentIndex = (navCurrentMorph != null) ? morphs.indexOf(navCurrentMorph) : -1;
                    // Runs only without m_6144_(), without Screen.m_96637_() and with no player
                    // morph active. The player morph section below takes the m_6144_() case.
                    if (nextPressed && !player.m_6144_() && !Screen.m_96637_()
                            && cap.getCurrentPlayerMorph() == null) {
                        int nextIndex = (currentIndex + 1) % morphs.size();
                        EntityType<?> nextMorph = morphs.get(nextIndex);
                        // Stepping onto the same type (a list of one) starts no transition. With
                        // no mob morph, the transition starts from the player morph or the
                        // player's own form.
                        if (navCurrentMorph != null && !navCurrentMorph.equals(nextMorph)) {
                            MorphTransition.start(player.m_20148_(), navCurrentMorph, cap.getCurrentVariant());
                        } else if (navCurrentMorph == null) {
                            startTransitionFromCurrent(player, cap, null);
                        }
                        cap.setCurrentMorph(nextMorph);
                        // Called after setCurrentMorph, while the capability still holds the old
                        // variant. When it returns null, setCurrentVariant is not called.
                        MorphVariant nextVariant = selectBestVariant(cap, nextMorph);
                        if (nextVariant != null) {
                            cap.setCurrentVariant(nextVariant);
                            lastVariantPerType.put(nextMorph, nextVariant);
                        }
                        RenderHandler.resetCache();
                // The variant overload is sent when a variant was picked; otherwise the bare
                // entity type is sent.
                if (nextVariant != null) {
                    NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(player.m_19879_(), player.m_20148_(), nextVariant));
                } else {
                    NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(player.m_19879_(), player.m_20148_(), nextMorph));
                }
                        // The message uses the variant's display name if there is one; otherwise
                        // it uses the Cobblemon name, which falls back to the type's own
                        // description.
                        player.m_5661_(
                                Component.m_237110_("morph.message.morphed_into",
                                        nextVariant != null
                                                ? nextVariant.getDisplayName()
                                                : CobblemonSupport
                                                        .nameOrFallback(nextMorph, nextMorph.m_20676_().getString())),
                                true);
                        LOGGER.info("Next morph: {}", nextMorph);
                    }
                    if (prevPressed && !player.m_6144_() && !Screen.m_96637_()
                            && cap.getCurrentPlayerMorph() == null) {
                        // For example, with 4 morphs and the current one at index 0, previous
                        // gives (0 - 1 + 4) % 4 = 3, the last entry.
                        int prevIndex = (currentIndex - 1 + morphs.size()) % morphs.size();
                        EntityType<?> prevMorph = morphs.get(prevIndex);
                        // Follows the same transition rule as the next branch: none for an
                        // unchanged type, and a fallback start when no mob morph is active.
                        if (navCurrentMorph != null && !navCurrentMorph.equals(prevMorph)) {
                            MorphTransition.start(player.m_20148_(), navCurrentMorph, cap.getCurrentVariant());
                        } else if (navCurrentMorph == null) {
                            startTransitionFromCurrent(player, cap, null);
                        }
                        cap.setCurrentMorph(prevMorph);
                        // Picks the variant in the same order as the next branch; the capability
                        // keeps its old variant when this returns null.
                        MorphVariant prevVariant = selectBestVariant(cap, prevMorph);
                        if (prevVariant != null) {
                            cap.setCurrentVariant(prevVariant);
                            lastVariantPerType.put(prevMorph, prevVariant);
                        }
                        RenderHandler.resetCache();
                if (prevVariant != null) {
                    NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(player.m_19879_(), player.m_20148_(), prevVariant));
                } else {
                    NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(player.m_19879_(), player.m_20148_(), prevMorph));
                }
                        player.m_5661_(
                                Component.m_237110_("morph.message.morphed_into",
                                        prevVariant != null
                                                ? prevVariant.getDisplayName()
                                                : CobblemonSupport
                                                        .nameOrFallback(prevMorph, prevMorph.m_20676_().getString())),
                                true);
                        LOGGER.info("Previous morph: {}", prevMorph);
                    }
                }
                // Handle next/previous player morph (separate section)
                Set<PlayerMorphData> playerMorphsSet = cap
                        .getUnlockedPlayerMorphs();
                // A copy of the unlocked set, so indices follow its iteration order for this tick
                // only.
                List<PlayerMorphData> playerMorphs = new ArrayList<>(
                        playerMorphsSet);
                if (!playerMorphs.isEmpty()) {
                    PlayerMorphData currentPlayerMorph = cap
                            .getCurrentPlayerMorph();
                    // Players are matched by UUID, not by equals. A current player morph missing
                    // from the list leaves the index at -1, so next lands on index 0.
                    int currentPlayerIndex = -1;
                    if (currentPlayerMorph != null) {
                        for (int i = 0; i < playerMorphs.size(); i++) {
                            if (playerMorphs.get(i).getPlayerUUID().equals(currentPlayerMorph.getPlayerUUID())) {
                                currentPlayerIndex = i;
                                break;
                            }
                        }
                    }
                    // The player section acts when m_6144_() is true or a player morph is already
                    // active, and never with Screen.m_96637_().
                    boolean playerActiveNow = cap.getCurrentPlayerMorph() != null;
                    boolean playerNext = nextPressed && !Screen.m_96637_() && (player.m_6144_() || playerActiveNow);
                    boolean playerPrev = prevPressed && !Screen.m_96637_() && (player.m_6144_() || playerActiveNow);

                    if (playerNext) {
                        int nextIndex = (currentPlayerIndex + 1) % playerMorphs.size();
                        PlayerMorphData nextPlayer = playerMorphs
                                .get(nextIndex);
                        if (currentPlayerMorph != null && !currentPlayerMorph.equals(nextPlayer)) {
                            MorphTransition.start(player.m_20148_(), currentPlayerMorph);
                        } else if (currentPlayerMorph == null) {
                            // When no player morph is active, the transition starts from the
                            // current mob morph, or from the player's own form when there is none.
                            startTransitionFromCurrent(player, cap, cap.getCurrentMorph());
                        }
                        // Sets the player morph locally, resets the render cache, and then sends
                        // the PlayerMorphData overload to the server.
                        cap.setCurrentPlayerMorph(nextPlayer);
                        RenderHandler.resetCache();
                        NetworkHandler.CHANNEL.sendToServer(
                                new SyncMorphPacket(player.m_19879_(), player.m_20148_(), nextPlayer));
                        player.m_5661_(Component.m_237110_("morph.message.morphed_into",
                                nextPlayer.getPlayerName()), true);
                        LOGGER.info("Next player morph: {}", nextPlayer.getPlayerName());
                    }
                    if (playerPrev) {
                        // For example, with 3 player morphs and the current one at index 1,
                        // previous gives (1 - 1 + 3) % 3 = 1 - 1 = 0.
                        int prevIndex = (currentPlayerIndex - 1 + playerMorphs.size()) % playerMorphs.size();
                        PlayerMorphData prevPlayer = playerMorphs
                                .get(prevIndex);
                        if (currentPlayerMorph != null && !currentPlayerMorph.equals(prevPlayer)) {
                            MorphTransition.start(player.m_20148_(), currentPlayerMorph);
                        } else if (currentPlayerMorph == null) {
                            startTransitionFromCurrent(player, cap, cap.getCurrentMorph());
                        }
                        cap.setCurrentPlayerMorph(prevPlayer);
                        RenderHandler.resetCache();
                        NetworkHandler.CHANNEL.sendToServer(
                                new SyncMorphPacket(player.m_19879_(), player.m_20148_(), prevPlayer));
                        player.m_5661_(Component.m_237110_("morph.message.morphed_into",
                                prevPlayer.getPlayerName()), true);
                        LOGGER.info("Previous player morph: {}", prevPlayer.getPlayerName());
                    }
                }
                // Ability key edge detection per client
                UUID uuid = player.m_20148_();
                // Read before the ghost block writes the map, so it holds the state from the end
                // of the previous tick.
                boolean wasDown = abilityKeyWasDownMap.getOrDefault(uuid, false);
                // Berk charge species of the current morph, if any
                String chargeSpecies = BerkChargeSpecies.of(cap.getCurrentMorph());
                boolean flightmareHold = false;
                if (cap.getCurrentMorph() != null) {
                    ResourceLocation fmKey = ForgeRegistries.ENTITY_TYPES.getKey(cap.getCurrentMorph());
                    // Matches the namespace and path strings of the registry id exactly; any other
                    // morph leaves the flightmare handling off.
                    flightmareHold = fmKey != null && "dragonsofberk".equals(fmKey.m_135827_()) && "flightmare".equals(fmKey.m_135815_());
                }

                // Ghost morphs toggle ghost mode with the ability key; during a ghost
                // dive the key goes on to the normal ability handling.
                boolean ghostMorph = cap.getCurrentMorph() != null && MorphCommonEventHandler.isGhostMorph(cap.getCurrentMorph());
                // A dive needs a ghost morph, m_6144_() and the exact type EntityType.f_20509_.
                // Only then does the key skip the toggle and go to the normal ability handling.
                boolean ghostDive = ghostMorph && player.m_6144_() && cap.getCurrentMorph() == EntityType.f_20509_;
                boolean ghostKeyDown = KeyBindings.ABILITY_KEY.m_90857_();
                boolean ghostWasDown = ghostKeyWasDownMap.getOrDefault(uuid, false);
                boolean skipAbilityThisTick = false;
                // Toggles on the rising edge only. The requested state is the inverse of the local
                // reading, and the message shows the state being switched to.
                if (ghostMorph && ghostKeyDown && !ghostWasDown && !ghostDive) {
                    boolean currentlyActive = GhostModeTogglePacket.isGhostModeActive(player);
                    NetworkHandler.CHANNEL.sendToServer(new GhostModeTogglePacket(!currentlyActive));
                    ghostKeyWasDownMap.put(uuid, true);
                    abilityKeyWasDownMap.put(uuid, true);
                    skipAbilityThisTick = true;
                    if (!currentlyActive) {
                        player.m_5661_(
                            Component.m_237115_("morph.ghost_mode.activated")
                                .m_130940_(ChatFormatting.AQUA), true);
                    } else {
                        player.m_5661_(
                            Component.m_237115_("morph.ghost_mode.deactivated")
                                .m_130940_(ChatFormatting.GRAY), true);
                    }
                } else if (!ghostKeyDown) {
                    ghostKeyWasDownMap.put(uuid, false);
                }
                // A charge species with m_6144_() false uses the hold-and-release charge. With
                // m_6144_() true, the press takes the instant path below.
                boolean berkCharge = (chargeSpecies != null && !player.m_6144_());
                if (!skipAbilityThisTick && (!ghostMorph || ghostDive) && KeyBindings.ABILITY_KEY.m_90857_()) {
                    // A charge press only records the start tick here; the packet is sent on
                    // release together with the held tick count.
                    if (!wasDown && berkCharge) {
                        BerkChargeState.beginHold(uuid, player.f_19797_);
                        abilityKeyWasDownMap.put(uuid, true);
                    }
                    // The instant path sends the press packet once, on the rising edge, and then
                    // runs the local animation mirrors.
                    if (!wasDown && !berkCharge) {
                        // Fire the ability on key-down: packet to server + local animation helpers.
                        NetworkHandler.CHANNEL.sendToServer(new AbilityKeyPressedPacket(true));
                        // With m_6144_() false, a flightmare press also sends a hold-start packet;
                        // the matching stop is sent from the release branch below.
                        if (flightmareHold && !player.m_6144_()) {
                            NetworkHandler.CHANNEL.sendToServer(new FlightmareHoldPacket(true));
                        }
                        if (flightmareHold && player.m_6144_()) {
                            // A sneaking press shows the flare locally.
                            FlightmareGlowState.mirrorFlare(
                                    uuid, player.f_19797_);
                        }
                        // A m_6144_() press on a Berk morph whose ability is sustained toggles the
                        // local mirror. An active mirror closes with its cooldown, an idle one
                        // starts unless it is cooling down, and a press during cooldown changes
                        // only the server side through the packet above.
                        if (player.m_6144_()) {
                            ResourceLocation berkKey =
                                    cap.getCurrentMorph() == null ? null
                                            : ForgeRegistries.ENTITY_TYPES
                                                    .getKey(cap.getCurrentMorph());
                            String berkPath = berkKey == null ? null : berkKey.m_135815_();
                            if (berkPath != null
                                    && "dragonsofberk".equals(berkKey.m_135827_())
                                    && DragonMorphPolicy.berkSustainsAbility(berkPath)) {
                                if (BerkAbilityState.mirrorActive(uuid, berkPath, player.f_19797_)) {
                                    BerkAbilityState.mirrorCloseWithCooldown(uuid, berkPath,
                                            DragonMorphPolicy.berkSustainedCooldownSeconds(berkPath),
                                            player.f_19797_);
                                } else if (!BerkAbilityState.mirrorOnCooldown(uuid, berkPath, player.f_19797_)) {
                                    BerkAbilityState.mirrorStart(uuid, berkPath,
                                            DragonMorphPolicy.berkSustainedTicks(berkPath),
                                            player.f_19797_);
                                }
                            }
                        }
                        // The animation bridge is marked on every instant press; the mutant bridge
                        // is marked only when that animation is allowed.
                        ModdedMorphAnimationBridge.markAbilityPressed(player.m_19879_(), player.m_6144_());
                        // Only animate mutant abilities the morph is allowed to play.
                        if (MutantMonsterBridge.animationAllowed(
                                player,
                                MutantMonsterBridge.morphPath(cap.getCurrentMorph()),
                                player.m_6144_() ? "secondary" : "ability")) {
                            MutantMonsterBridge
                                    .markAbilityPressed(player.m_19879_(), player.m_6144_());
                        }
                        // Stops the instant path from firing again while the key stays down.
                        abilityKeyWasDownMap.put(uuid, true);
                    }
                } else {
                    // This branch runs on every tick the ability branch is not taken, including
                    // ghost morph ticks with the key held. Each release action checks wasDown, so
                    // it fires once, on the falling edge.
                    if (wasDown && flightmareHold) {
                        NetworkHandler.CHANNEL.sendToServer(new FlightmareHoldPacket(false));
                    }
                    // The hydra's breath channel lasts until the server hears the release.
                    if (wasDown && HydraAbilityHelper.isHydraMorph(player)) {
                        // The release packet carries 0 held ticks and the release flag, which ends
                        // the breath channel on the server.
                        NetworkHandler.CHANNEL.sendToServer(new AbilityKeyPressedPacket(false, 0, true));
                    }
                    if (wasDown && berkCharge) {
                        // The held ticks are counted from the tick beginHold recorded, and the
                        // count goes to the server with the release.
                        int held = BerkChargeState.endHold(uuid, player.f_19797_);
                        NetworkHandler.CHANNEL.sendToServer(new AbilityKeyPressedPacket(false, held, true));
                        // On release, consume one mirrored shot if any are left.
                        if (BerkChargeState
                                .mirrorShotsLeft(uuid, chargeSpecies) > 0) {
                            BerkChargeState
                                    .mirrorConsumeShot(uuid, chargeSpecies);
                        }
                    }
                    // Written on every tick of this branch, so a key that is up, or skipped, reads
                    // as not held.
                    abilityKeyWasDownMap.put(uuid, false);
                }
                // Refill the mirrored charge shots when ready.
                if (chargeSpecies != null) {
                    // Runs every tick while a charge species is active, whether or not the key is
                    // held.
                    BerkChargeState
                            .mirrorRefillIfReady(uuid, chargeSpecies);
                }
                if (flightmareHold) {
                    // The glow mirror sees a hold only when the key is down, m_6144_() is false
                    // and no ghost toggle took place this tick.
                    boolean holdingNow = KeyBindings.ABILITY_KEY.m_90857_()
                            && !player.m_6144_()
                            && !skipAbilityThisTick;
                    FlightmareGlowState.mirrorTick(uuid, holdingNow, player.f_19797_);
                }
                // Expire the local Berk ability mirror.
                BerkAbilityState.mirrorExpire(
                        uuid, player.f_19797_);

                // Mutant monster input: the use key sends a mutant action, the
                // secondary one while sneaking.
                EntityType<?> mutantMorph = cap.getCurrentMorph();
                // For a non-mutant morph the path is the empty string, so the path comparisons
                // below are false.
                boolean mutantNow = mutantMorph != null
                        && MutantMonsterBridge.isMutantType(mutantMorph);
                String mutantPath = mutantNow
                        ? MutantMonsterBridge.morphPath(mutantMorph) : "";
                boolean useDown = Minecraft.m_91087_().f_91066_.f_92095_.m_90857_();
                boolean useWasDown = useKeyWasDownMap.getOrDefault(uuid, false);
                // Fires on the rising edge with a mutant morph and no screen open. The action byte
                // is 1 when m_6144_() is true and 0 otherwise.
                if (useDown && !useWasDown && mutantNow && mc.f_91080_ == null) {
                    boolean shiftUse = player.m_6144_();
                    NetworkHandler.CHANNEL.sendToServer(new MutantActionPacket(shiftUse
                            ? (byte) 1
                            : (byte) 0));
                    // The secondary animation is marked only when allowed; enderman-family morphs
                    // also mark a teleport on the m_6144_() use.
                    if (shiftUse && MutantMonsterBridge
                            .animationAllowed(player, mutantPath, "secondary")) {
                        MutantMonsterBridge
                                .markAbilityPressed(player.m_19879_(), true);
                    }
                    if (shiftUse && MutantMorphPolicy
                            .isEndermanFamily(mutantPath)) {
                        MutantMonsterBridge
                                .markTeleportPressed(player.m_19879_());
                    }
                }
                // Stores the raw key state every tick, even for non-mutant morphs. A key held when
                // a screen closes therefore does not fire until it is pressed again.
                useKeyWasDownMap.put(uuid, useDown);
                // A mutant enderman throws a held block on the rising edge of an arm swing.
                boolean swingingNow = player.f_20911_ && player.f_20913_ > 0;
                boolean swingingWas = mutantSwingWasDown.getOrDefault(uuid, false);
                if (swingingNow && !swingingWas && "mutant_enderman".equals(mutantPath)) {
                    // The slot is picked by the policy from the held slots and a random double.
                    // The same slot goes into the packet with action byte 3 and into the local
                    // throw mark, so the animation matches what the server is told.
                    int slot = MutantMorphPolicy.heldThrowSlot(
                            MutantMonsterBridge.heldSlots(player.m_20148_()),
                            player.m_217043_().m_188500_());
                    NetworkHandler.CHANNEL.sendToServer(new MutantActionPacket(
                            (byte) 3, slot));
                    MutantMonsterBridge.markThrowPressed(player.m_19879_(), slot);
                }
                // Written every tick, so the next rising edge is found even after the morph
                // changes.
                mutantSwingWasDown.put(uuid, swingingNow);

                // Carry drop: a grabber with an empty main hand and no screen open
                // sends a drop on the rising edge of the use key.
                EntityType<?> grabMorph = cap.getCurrentMorph();
                boolean grabberNow = grabMorph != null
                        && MorphCommonEventHandler.canClawGrab(grabMorph);
                // The combined condition is stored below, so holding use while a screen closes
                // counts as a new press once.
                boolean dropDown = grabberNow
                        && player.m_21205_().m_41619_()
                        && mc.f_91080_ == null
                        && mc.f_91066_.f_92095_.m_90857_();
                boolean dropWas = dragonDropWasHeld.getOrDefault(uuid, false);
                // Sends exactly one drop packet per rising edge of the combined condition.
                if (dropDown && !dropWas) {
                    NetworkHandler.CHANNEL.sendToServer(new DragonGrabDropPacket());
                }
                dragonDropWasHeld.put(uuid, dropDown);

                // Carry attack: the same grabber sends an attack on the rising edge of
                // the attack key when not aimed at an entity.
                boolean attackDown = grabberNow
                        && player.m_21205_().m_41619_()
                        && mc.f_91080_ == null
                        && mc.f_91066_.f_92096_.m_90857_();
                boolean attackWas = carryAttackWasHeld.getOrDefault(uuid, false);
                // The attack is not sent when mc.f_91077_ is an EntityHitResult, though the edge
                // state is still updated below.
                if (attackDown && !attackWas && !(mc.f_91077_ instanceof EntityHitResult)) {
                    NetworkHandler.CHANNEL.sendToServer(new CarryAttackPacket());
                }
                carryAttackWasHeld.put(uuid, attackDown);

                // Sculptor hold: stream the use key state to the server whenever it
                // changes, with an empty main hand and no screen open.
                boolean sculptorHeld = SculptorGeomancy.isSculptor(player)
                        && player.m_21205_().m_41619_()
                        && mc.f_91080_ == null
                        && mc.f_91066_.f_92095_.m_90857_();
                // The flag is a single field, so one packet is sent per change in the held state
                // rather than one per tick.
                if (sculptorHeld != sculptorUseHeld) {
                    sculptorUseHeld = sculptorHeld;
                    // Mirror the held state locally in the same tick.
                    SculptorGeomancy.CLIENT_USE_HELD = sculptorHeld;
                    // Sends the new held state to the server on the same tick it changes.
                    NetworkHandler.CHANNEL.sendToServer(new SculptorInputPacket(sculptorHeld));
                    // End the use client-side on release.
                    if (!sculptorHeld) {
                        // Ends the use locally on release; the per-tick refresh below no longer
                        // runs.
                        MorphUseItemAccess.endUse(player);
                    }
                }
                // On every held tick, the hold tick is recorded and the gauntlet use is refreshed,
                // which keeps the use alive alongside the check near the top of this method.
                if (sculptorHeld) {
                    // Mark the use as held this tick.
                    SculptorGeomancy.markClientUseHeld(player.f_19797_);
                    // Keep the gauntlet use active.
                    MorphUseItemAccess.refreshGauntletUse(player);
                }
            });
        }
    }

    /**
     * True if the morph's species is banned or depleted. A type without an id, or
     * any error while checking, reads as not locked.
     */
    private static boolean requirementMissing(EntityType<?> type) {
        // Used as the removeIf predicate for navigation, so false keeps the type in the list. A
        // null type, an empty id and any throwable all keep it.
        if (type == null) {
            return false;
        }
        // The throwable is caught so that a failing ledger or client lookup leaves the morph list
        // unfiltered instead of breaking the tick.
        try {
            String id = SoulLedger.idOf(type);
            if (id.isEmpty()) {
                return false;
            }
            return SoulClient.banned(id)
                    || SoulClient.depleted(id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isDragonMorphType(EntityType<?> type) {
        if (type == null)
            return false;
        String p = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
        return p.equals("fire_dragon") || p.equals("ice_dragon") || p.equals("lightning_dragon");
    }

    /**
     * Picks a variant in this order: the remembered one if it is still listed, then the current
     * variant if it has this type and is listed, then the first entry. For example, if the
     * remembered variant was removed from the list and the current one has another type, the first
     * entry is used. It returns null for types without variant support, for an empty list, or on
     * any throwable.
     */
    private static MorphVariant selectBestVariant(IMorphCapability cap, EntityType<?> type) {
        try {
            if (!MorphVariant.supportsVariants(type))
                return null;
            List<MorphVariant> variantsOfType = MorphMenuScreen.variantEntriesFor(cap, type);
            if (variantsOfType.isEmpty())
                return null;
            MorphVariant remembered = lastVariantPerType.get(type);
            if (remembered != null && variantsOfType.contains(remembered))
                return remembered;
            MorphVariant cv = cap.getCurrentVariant();
            if (cv != null && cv.getType() == type && variantsOfType.contains(cv))
                return cv;
            return variantsOfType.get(0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Chooses the form a transition starts from: the fallback mob, else the current mob morph with
     * its variant, else the current player morph, else a PlayerMorphData built from the player's
     * own UUID and name.
     */
    private static void startTransitionFromCurrent(Player player, IMorphCapability cap, EntityType<?> fallbackMob) {
        EntityType<?> mob = fallbackMob != null ? fallbackMob : cap.getCurrentMorph();
        if (mob != null) {
            MorphTransition.start(player.m_20148_(), mob, cap.getCurrentVariant());
        } else if (cap.getCurrentPlayerMorph() != null) {
            MorphTransition.start(player.m_20148_(), cap.getCurrentPlayerMorph());
        } else {
            MorphTransition.start(player.m_20148_(),
                    new PlayerMorphData(
                            player.m_20148_(),
                            player.m_36316_().getName()));
        }
    }

    /**
     * A failing config read counts as enabled, so ambient loop sounds keep playing.
     */
    private static boolean ambientLoopEnabled() {
        try {
            return Config.AMBIENT_SOUND_LOOP.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Volume and pitch come from the player's morph sound data, not from the type passed in.
     */
    private static void playAmbientSound(Player player, EntityType<?> morphType) {
        SoundEvent own = MorphSoundHandler.getAmbientSound(player);
        if (own == null) {
            // No ambient sound for this morph.
            return;
        }
        // The base volume is 0.6f and a custom volume scales it. For example, a custom volume of
        // 0.5 gives 0.3; a custom pitch replaces 1.0 outright.
        float vol = 0.6f;
        float pitch = 1.0f;
        Float customVol = MorphSoundHandler.getSoundVolume(player);
        Float customPitch = MorphSoundHandler.getSoundPitch(player);
        if (customVol != null)
            vol = customVol * 0.6f;
        if (customPitch != null)
            pitch = customPitch;
        player.m_5496_(own, vol, pitch);
    }

    /**
     * Forwards the entity id to MorphAnimationTickHandler, which owns the cached animation state.
     */
    public static void clearAnimationCache(int entityId) {
        // Clear any cached animation state for the entity
        MorphAnimationTickHandler.clearPlayer(entityId);
    }

    /**
     * Removing the sound entries makes the next morph count as a change, so it plays its instant
     * sound. The ability, drop and attack edge flags are set to false rather than removed.
     */
    public static void clearPlayer(java.util.UUID uuid) {
        lastAmbientSoundTime.remove(uuid);
        nextAmbientSoundDelayTicks.remove(uuid);
        lastMorphTypeForSound.remove(uuid);
        abilityKeyWasDownMap.put(uuid, false);
        lastStepSoundTime.remove(uuid);
        dragonDropWasHeld.put(uuid, false);
        carryAttackWasHeld.put(uuid, false);
    }

    /**
     * A right click into the air with an empty main hand reaches the server only as this packet;
     * the game sends no item use for an empty hand.
     */
    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        // Acts only for the main hand and only when the level's f_46443_ flag is set.
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getLevel().f_46443_) {
            NetworkHandler.CHANNEL.sendToServer(new EmptyHandUsePacket());
        }
    }

    /**
     * Clears the client morph rules on disconnect.
     */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops the client's morph rules on logout.
        MorphClientRules.clear();
    }

    /**
     * Looks up the current morph's abilities after the tripwire blocks stage.
     */
    @SubscribeEvent
    public static void onViewRender(RenderLevelStageEvent event) {
        // Acts only at the AFTER_TRIPWIRE_BLOCKS stage and returns at once for every other stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;
        // Returns from the lambda when no mob morph is active; otherwise the morph's abilities are
        // looked up for the player's level.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            if (morphType == null) return;
            Set<MorphAbility> abilities = MorphDataCache.abilitiesOf(morphType, player.m_9236_());
            if (abilities != null
                    && abilities.contains(MorphAbility.NIGHT_VISION)
                    && mc.f_91063_ != null) {
            }
        });
    }
}
