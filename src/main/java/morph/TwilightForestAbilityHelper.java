/*
 * Runs the active and passive abilities of players morphed into Twilight Forest mobs. dispatch
 * first gives hydra, and the lich, snow queen and alpha yeti when m_6144_ holds, their own
 * handling and cooldown keys. Every other path goes through apply, which maps the path's policy
 * signature to one effect method and returns a message key; dispatch shows that key and sets the
 * cooldown under the caller's key. passiveTick drives the naga each tick using two per-player
 * maps, and onRightClickItem handles the alpha yeti's empty-hand throw. All effects share around,
 * inCone and lookTarget for targeting and playModSound for sound.
 */
package morph;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import morph.handler.VanillaAbilityHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only static members: the naga maps below are static, so their entries are keyed by player UUID
 * across every level rather than held per instance.
 */
public final class TwilightForestAbilityHelper {

    /**
     * Cooldown keys stored through MorphManager per player UUID; they differ from the cdKey passed
     * to dispatch, so these special abilities never share a cooldown with the generic signature
     * ability of the same mob.
     */
    private static final String LICH_CLONES_KEY = "lich:clones";
    private static final String SNOW_QUEEN_MINIONS_KEY = "snow_queen:minions";
    /**
     * The alpha yeti has two keys so the volley and the right-click throw cool down independently
     * of each other.
     */
    private static final String ALPHA_YETI_SNOW_KEY = "alpha_yeti:snow";
    private static final String ALPHA_YETI_THROW_KEY = "alpha_yeti:throw";

    private TwilightForestAbilityHelper() {
    }

    // Active ability for a Twilight Forest morph.
    public static boolean dispatch(Player player, ResourceLocation typeKey, String path, String cdKey) {
        // A null player or type, or a namespace TwilightForestPolicy rejects, returns false so the
        // caller can try other handlers; true means the path was claimed, even when nothing fired
        // because a cooldown was still running.
        if (player == null || typeKey == null) return false;
        if (!TwilightForestPolicy.isTwilightForest(typeKey.m_135827_())) return false;

        // Hydra is claimed whether or not the breath succeeds, does not depend on m_6144_, and
        // sets no cooldown here; only the message depends on HydraAbilityHelper.breath returning
        // true.
        if ("hydra".equals(path)) {
            if (HydraAbilityHelper.breath(player)) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("morph.ability.hydra.breath"), true);
            }
            return true;
        }
        // Without m_6144_ the lich skips this branch and falls through to its signature ability
        // further down.
        if ("lich".equals(path) && player.m_6144_()) {
            if (MorphManager.isAbilityOnCooldown(player.m_20148_(), LICH_CLONES_KEY)) return true;
            // Both calls always run, since spawned is computed even when the teleport fails; the
            // 30-second cooldown is set only if at least one of them did something, so a fully
            // failed attempt can be retried at once.
            boolean teleported = LichMorphHandler.teleportRandom(player);
            int spawned = LichMorphHandler.summonClones(player);
            if (teleported || spawned > 0) {
                MorphManager.setAbilityCooldown(player.m_20148_(), LICH_CLONES_KEY, 30);
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                        TwilightForestPolicy.messageKey(TwilightForestPolicy.Signature.HAUNT)), true);
            }
            return true;
        }
        if ("snow_queen".equals(path) && player.m_6144_()) {
            if (MorphManager.isAbilityOnCooldown(player.m_20148_(), SNOW_QUEEN_MINIONS_KEY)) return true;
            // The cooldown starts only when at least one minion was summoned, and no message is
            // shown for this ability.
            if (TwilightForestSummonHandler.summonSnowQueenMinions(player) > 0) {
                MorphManager.setAbilityCooldown(player.m_20148_(), SNOW_QUEEN_MINIONS_KEY, TwilightForestPolicy.SNOW_QUEEN_SUMMON_COOLDOWN_SECONDS);
            }
            return true;
        }
        if ("alpha_yeti".equals(path) && player.m_6144_()) {
            // Shift = snowball volley. The plain right-click throw is handled in onRightClickItem.
            if (MorphManager.isAbilityOnCooldown(player.m_20148_(), ALPHA_YETI_SNOW_KEY)) return true;
            // The cooldown below is set unconditionally, even though snowballVolley returns early
            // when the level is not a ServerLevel.
            snowballVolley(player);
            MorphManager.setAbilityCooldown(player.m_20148_(), ALPHA_YETI_SNOW_KEY, TwilightForestPolicy.ALPHA_YETI_SNOW_COOLDOWN_SECONDS);
            return true;
        }

        // A path without a signature returns false and sets no cooldown; the signature is kept
        // here because it also picks the cooldown length.
        TwilightForestPolicy.Signature sig = TwilightForestPolicy.signature(path);
        if (sig == TwilightForestPolicy.Signature.NONE) {
            return false;
        }

        // apply has three outcomes: null leaves the path unclaimed with no cooldown, an empty
        // string claims it silently, and any other string is a translation key shown to the
        // player.
        String reason = apply(player, path);
        if (reason == null) {
            return false;
        }
        if (!reason.isEmpty()) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(reason), true);
        }
        // The cooldown also applies when the reason is a miss key from grab or drain, so a missed
        // attempt still costs the full cooldown.
        MorphManager.setAbilityCooldown(player.m_20148_(), cdKey, TwilightForestPolicy.cooldownSeconds(sig, path));
        return true;
    }

    // Returns the activation message, null when unhandled, or empty when silent.
    public static String apply(Player player, String path) {
        // apply is public and re-derives the signature itself, so it gives the same result whether
        // or not dispatch called it.
        TwilightForestPolicy.Signature sig = TwilightForestPolicy.signature(path);
        if (sig == TwilightForestPolicy.Signature.NONE) {
            return null;
        }
        // SPLIT is tested before the general side check; both of its branches return the same key,
        // but slimeSplit runs only when m_5776_ is false, with an entity id built from the
        // twilightforest namespace and the path.
        if (sig == TwilightForestPolicy.Signature.SPLIT) {
            if (player.m_9236_().m_5776_()) {
                return TwilightForestPolicy.messageKey(sig);
            }
            VanillaAbilityHandler.slimeSplit(player, TwilightForestPolicy.splitEntityId("twilightforest", path));
            return TwilightForestPolicy.messageKey(sig);
        }
        // For every other signature, the side where m_5776_ holds only gets the message key back,
        // so effects run on the other side alone.
        if (player.m_9236_().m_5776_()) {
            return TwilightForestPolicy.messageKey(sig);
        }
        // Each case runs its effect and returns the signature's key, except GRAB and DRAIN, which
        // return their own result so a miss yields the miss key. Any signature without a case
        // reaches default and returns null, which dispatch treats as unhandled.
        switch (sig) {
            case CHARGE:
                charge(player, path);
                return TwilightForestPolicy.messageKey(sig);
            case SLAM:
                slam(player);
                return TwilightForestPolicy.messageKey(sig);
            case FIRE_BREATH:
                fireBreath(player);
                return TwilightForestPolicy.messageKey(sig);
            case BOLT_BARRAGE:
                barrage(player, path);
                // The lich barrage shows no message.
                return "lich".equals(path) ? "" : TwilightForestPolicy.messageKey(sig);
            case ICE_BEAM:
                iceBeam(player);
                return TwilightForestPolicy.messageKey(sig);
            case GRAB:
                return grab(player);
            case HAUNT:
                haunt(player);
                return TwilightForestPolicy.messageKey(sig);
            case BOMB:
                bomb(player);
                return TwilightForestPolicy.messageKey(sig);
            case GHOST_FIRE:
                ghostFire(player);
                return TwilightForestPolicy.messageKey(sig);
            case DRAIN:
                return drain(player);
            case SHELL:
                shell(player);
                return TwilightForestPolicy.messageKey(sig);
            default:
                return null;
        }
    }

    /**
     * Hits each entity from around within CHARGE_RADIUS whose centre lies in a cone of cosine
     * 0.35, about 69.5 degrees either side of the look, then pushes the player forward.
     */
    private static void charge(Player player, String path) {
        Vec3 look = player.m_20154_();
        // Some charges break blocks ahead.
        if (TwilightForestPolicy.nagaBreaksBlocks(path)) {
            // The block sweep runs before targets are gathered, so blocks in the way are already
            // broken when the knockback is applied.
            breakBlocksAhead(player, look, TwilightForestPolicy.NAGA_BREAK_RANGE);
        }
        for (LivingEntity target : around(player, TwilightForestPolicy.CHARGE_RADIUS)) {
            if (!inCone(player, target, look, 0.35)) continue;
            target.m_6469_(player.m_269291_().m_269333_(player), TwilightForestPolicy.CHARGE_DAMAGE);
            // Knockback uses only the horizontal look components times 0.6 plus a fixed 0.3 lift,
            // so a charge made while looking nearly straight down pushes targets up and barely
            // forward.
            target.m_5997_(look.f_82479_ * 0.6, 0.3, look.f_82481_ * 0.6);
            target.f_19864_ = true;
        }
        // The player's push also uses only the horizontal look components, scaled by CHARGE_PUSH,
        // with a fixed 0.25 vertical part.
        player.m_5997_(look.f_82479_ * TwilightForestPolicy.CHARGE_PUSH, 0.25, look.f_82481_ * TwilightForestPolicy.CHARGE_PUSH);
        player.f_19864_ = true;
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 0.4,
                    player.m_20189_(), 16, 0.4, 0.3, 0.4, 0.05);
        }
        playModSound(player, TwilightForestPolicy.Signature.CHARGE, SoundEvents.f_12363_, 1.0F, 1.2F);
    }

    /**
     * Sweeps a band of columns forward from the eye along the horizontal look, from step 0 to
     * range inclusive and up to five columns wide, breaking breakable blocks from foot level up to
     * upShallow above it until the budget runs out. Any exception ends the sweep quietly and
     * leaves already broken blocks broken.
     */
    private static void breakBlocksAhead(Player player, Vec3 look, int range) {
        try {
            if (!(player.m_9236_() instanceof ServerLevel level)) {
                return;
            }
            Vec3 eye = player.m_20299_(1.0F);
            double footY = player.m_20186_();
            double hx = look.f_82479_;
            double hz = look.f_82481_;
            double len = Math.sqrt(hx * hx + hz * hz);
            // Normalising the horizontal look makes each step i move one block forward whatever
            // the pitch; when looking straight up or down the length stays under 0.0001, hx and hz
            // remain tiny, and every step lands on nearly the same columns.
            if (len > 0.0001) {
                hx /= len;
                hz /= len;
            }
            // (sx, sz) is the horizontal look turned 90 degrees, used to offset the side columns
            // left and right of the centre line.
            double sx = -hz;
            double sz = hx;
            // The height used is the largest of m_20206_, m_20192_ and 1, so a small morph still
            // scans at least a player-sized band.
            double height = Math.max(player.m_20206_(), Math.max(player.m_20192_(), 1.0F));
            // Top row above the foot: ceil(height + 1) clamped to 2..8; e.g. height 1.8 gives
            // ceil(2.8) = 3, so dy runs 0..3, four blocks per column.
            int upShallow = Math.max(2, Math.min(8, (int) Math.ceil(height + 1.0F)));
            int downShallow = 0;
            // Side columns each way: ceil((w - 1) / 2) clamped to 0..2, with w from m_20205_; e.g.
            // w 0.6 gives ceil(-0.2) = 0, a single column, while w 3.0 gives 1, three columns.
            int side = Math.min(2, Math.max(0, (int) Math.ceil((player.m_20205_() - 1.0) / 2.0)));
            int budget = TwilightForestPolicy.NAGA_SWEEP_BREAK_BUDGET;
            for (int i = 0; i <= Math.max(0, range); i++) {
                int dyMin = i == 0 ? 0 : downShallow;
                for (int s = -side; s <= side; s++) {
                    // Columns take their horizontal position from the eye but their height from
                    // the feet, so the scan starts at foot level whatever the eye height.
                    BlockPos column = BlockPos.m_274561_(eye.f_82479_ + hx * i + sx * s, footY, eye.f_82481_ + hz * i + sz * s);
                    for (int dy = dyMin; dy <= upShallow; dy++) {
                        BlockPos pos = column.m_6630_(dy);
                        BlockState state = level.m_8055_(pos);
                        // This three-part state filter followed by the breakable check on m_60800_
                        // is the same in blockAhead and breakGroundBlocks, so a block that counts
                        // as blocking the naga is one these sweeps may break.
                        if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_()) continue;
                        if (!TwilightForestPolicy.breakable(state.m_60800_(level, pos))) continue;
                        // The budget is tested with a post-decrement before each break, so a
                        // budget of N allows exactly N breaks and the next breakable block ends
                        // the whole sweep.
                        if (budget-- <= 0) return;
                        level.m_46961_(pos, false);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Last position seen per player UUID, used by passiveTick to measure horizontal movement
     * between calls; entries are removed as soon as the player's morph is not a naga.
     */
    private static final Map<UUID, Vec3> NAGA_LAST_POS = new ConcurrentHashMap<>();
    /**
     * Tick counter value of each player's last naga head hit, used to space hits by
     * NAGA_CONTACT_COOLDOWN_TICKS.
     */
    private static final Map<UUID, Integer> NAGA_LAST_HIT = new ConcurrentHashMap<>();

    // Naga passive: head attack plus block smashing while moving or blocked.
    public static void passiveTick(Player player, EntityType<?> morphType) {
        if (player == null) return;
        UUID uuid = player.m_20148_();
        // The side where m_5776_ holds returns before the maps are touched, so they are filled
        // only on the other side.
        if (player.m_9236_().m_5776_()) return;
        // A non-naga morph drops both entries, so switching back to the naga later starts with no
        // movement history and no hit cooldown.
        if (!isNaga(morphType)) {
            NAGA_LAST_POS.remove(uuid);
            NAGA_LAST_HIT.remove(uuid);
            return;
        }
        try {
            Vec3 pos = player.m_20182_();
            // put returns the previous position, so the first call after a reset has nothing to
            // compare with and counts as no movement.
            Vec3 last = NAGA_LAST_POS.put(uuid, pos);
            // Horizontal distance since the previous call; e.g. from (0, 64, 0) to (0.3, 64, 0.4)
            // gives sqrt(0.09 + 0.16) = 0.5.
            double moved = last == null ? 0.0 : Math.sqrt(sq(pos.f_82479_ - last.f_82479_) + sq(pos.f_82481_ - last.f_82481_));
            boolean walking = moved >= TwilightForestPolicy.NAGA_MOVE_EPSILON;
            Vec3 look = player.m_20154_();
            boolean blockAhead = blockAhead(player);
            if (walking || blockAhead) {
                // Smashing runs only on ticks where the player's counter is a multiple of
                // NAGA_SWEEP_PERIOD_TICKS and only while moving or facing a blocking block; with
                // m_6144_ it clears the ring around the feet instead of the band ahead.
                if (player.f_19797_ % TwilightForestPolicy.NAGA_SWEEP_PERIOD_TICKS == 0) {
                    if (player.m_6144_()) {
                        breakGroundBlocks(player);
                    } else {
                        breakBlocksAhead(player, look, TwilightForestPolicy.NAGA_SWEEP_RANGE);
                    }
                }
            }
            // Head attack at most once every 20 ticks.
            int lastHit = NAGA_LAST_HIT.getOrDefault(uuid, -TwilightForestPolicy.NAGA_CONTACT_COOLDOWN_TICKS);
            // A stored tick above the current counter is treated as no previous hit, so a counter
            // that starts lower again cannot block head hits for a long time.
            if (lastHit > player.f_19797_) lastHit = -TwilightForestPolicy.NAGA_CONTACT_COOLDOWN_TICKS;
            // With cooldown C, a hit at tick 100 blocks the next one until tick 100 + C; the
            // default of -C makes t + C at least C, so the first hit is never blocked.
            if (player.f_19797_ - lastHit < TwilightForestPolicy.NAGA_CONTACT_COOLDOWN_TICKS) return;
            LivingEntity target = headTarget(player, look);
            if (target == null) return;
            target.m_6469_(player.m_269291_().m_269333_(player), TwilightForestPolicy.NAGA_CONTACT_DAMAGE);
            target.m_5997_(look.f_82479_ * TwilightForestPolicy.NAGA_CONTACT_PUSH, 0.25, look.f_82481_ * TwilightForestPolicy.NAGA_CONTACT_PUSH);
            target.f_19864_ = true;
            // The hit tick is stored only when a target was actually found and struck, so ticks
            // without a target do not restart the cooldown.
            NAGA_LAST_HIT.put(uuid, player.f_19797_);
            playModSound(player, TwilightForestPolicy.Signature.CHARGE, SoundEvents.f_12357_, 0.8F, 1.4F);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports whether a breakable block sits just ahead, used to keep the naga smashing while
     * standing still against a wall.
     */
    private static boolean blockAhead(Player player) {
        try {
            if (!(player.m_9236_() instanceof ServerLevel level)) return false;
            Vec3 look = player.m_20154_();
            double hx = look.f_82479_;
            double hz = look.f_82481_;
            double len = Math.sqrt(hx * hx + hz * hz);
            // A near-vertical look has no horizontal direction to sample along, so it reports no
            // block ahead.
            if (len < 0.0001) return false;
            hx /= len;
            hz /= len;
            // Sample a few points ahead, slightly above the feet.
            for (double d = 0.8; d <= 2.0; d += 0.6) {
                BlockPos pos = BlockPos.m_274561_(player.m_20185_() + hx * d,
                        player.m_20186_() + 0.6,
                        player.m_20189_() + hz * d);
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_()) {
                    continue;
                }
                if (TwilightForestPolicy.breakable(state.m_60800_(level, pos))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Breaks breakable blocks in the eight columns around the player's block, at foot level and
     * one above, skipping the centre column under the player. Unlike breakBlocksAhead, the budget
     * is checked before reading a block and lowered only after a break, which also allows exactly
     * NAGA_GROUND_BREAK_BUDGET breaks.
     */
    private static void breakGroundBlocks(Player player) {
        try {
            if (!(player.m_9236_() instanceof ServerLevel level)) return;
            BlockPos center = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            int budget = TwilightForestPolicy.NAGA_GROUND_BREAK_BUDGET;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    for (int dy = 0; dy <= 1; dy++) {
                        if (budget <= 0) return;
                        BlockPos pos = center.m_7918_(dx, dy, dz);
                        BlockState state = level.m_8055_(pos);
                        if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_()) continue;
                        if (TwilightForestPolicy.breakable(state.m_60800_(level, pos))) {
                            level.m_46961_(pos, false);
                            budget--;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the current morph's path, or an empty string when there is no capability, no morph,
     * no key, a namespace the policy rejects, or any exception, so callers can compare with equals
     * without null checks.
     */
    private static String morphPath(Player player) {
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            EntityType<?> type = cap != null ? cap.getCurrentMorph() : null;
            ResourceLocation key = type != null ? EntityType.m_20613_(type) : null;
            if (key == null || !TwilightForestPolicy.isTwilightForest(key.m_135827_())) return "";
            return key.m_135815_();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Decides whether the naga passive applies, by asking the policy about the morph's namespace
     * and path; a null type, missing key or exception means no.
     */
    private static boolean isNaga(@Nullable EntityType<?> morphType) {
        if (morphType == null) return false;
        try {
            ResourceLocation key = EntityType.m_20613_(morphType);
            return key != null && TwilightForestPolicy.nagaPassive(key.m_135827_(), key.m_135815_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Closest living target in front of the head, within a wide cone.
    @Nullable
    private static LivingEntity headTarget(Player player, Vec3 look) {
        // Distances are measured from a point one block ahead of the eye along the look. Entities
        // come from within 3.6 of the player's box, but only those whose centre is within
        // NAGA_CONTACT_RANGE of that point count.
        Vec3 head = player.m_20299_(1.0F).m_82549_(look.m_82490_(1.0));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : around(player, 3.6)) {
            Vec3 ep = e.m_20191_().m_82399_();
            Vec3 to = ep.m_82546_(head);
            double dist = to.m_82553_();
            if (dist > TwilightForestPolicy.NAGA_CONTACT_RANGE) continue;
            // The cone uses cosine 0.25, about 75.5 degrees off the look; targets closer than 0.2
            // skip the angle test and count from any direction, unlike inCone, which rejects them.
            if (dist > 0.2 && to.m_82490_(1.0 / dist).m_82526_(look) < 0.25) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        return best;
    }

    private static double sq(double v) {
        return v * v;
    }

    // Right click with an empty main hand as an alpha yeti grabs and throws the looked-at entity.
    public static void onRightClickItem(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        try {
            // Every early return leaves the event untouched, so normal item use goes on; the event
            // is cancelled only after a throw has happened.
            if (event == null || event.isCanceled()) {
                return;
            }
            Player player = event.getEntity();
            if (player == null) {
                return;
            }
            // Server only.
            if (player.m_9236_().f_46443_ || player.m_5833_()) {
                return;
            }
            // Only the main-hand event counts, so a click that fires this event once per hand acts
            // at most once.
            if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) {
                return;
            }
            if (!player.m_21205_().m_41619_()) {
                return; // Only catch with an empty hand so items still work normally.
            }
            if (!"alpha_yeti".equals(morphPath(player))) {
                return;
            }
            if (MorphManager.isAbilityOnCooldown(player.m_20148_(), ALPHA_YETI_THROW_KEY)) {
                return;
            }
            // The cooldown starts only after a successful throw, so clicking with no target in
            // view costs nothing.
            if (grabAndThrow(player)) {
                event.setCanceled(true);
                event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
                MorphManager.setAbilityCooldown(player.m_20148_(), ALPHA_YETI_THROW_KEY, TwilightForestPolicy.ALPHA_YETI_THROW_COOLDOWN_SECONDS);
            }
        } catch (Throwable ignored) {
        }
    }

    // Single target throw: heavy damage and a launch along the look direction.
    private static boolean grabAndThrow(Player player) {
        // Uses lookTarget with ALPHA_YETI_THROW_RANGE and returns false with no side effects when
        // nothing lies in its 0.85 cone.
        LivingEntity target = lookTarget(player, TwilightForestPolicy.ALPHA_YETI_THROW_RANGE);
        if (target == null) {
            return false;
        }
        Vec3 look = player.m_20154_();
        target.m_6469_(player.m_269291_().m_269333_(player), TwilightForestPolicy.ALPHA_YETI_THROW_DAMAGE);
        // The launch is 1.5 times the horizontal look components with a fixed 0.55 upward part,
        // regardless of the target's size.
        target.m_20334_(look.f_82479_ * 1.5, 0.55, look.f_82481_ * 1.5);
        target.f_19864_ = true;
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 14, 0.3, 0.3, 0.3, 0.05);
        }
        playModSound(player, TwilightForestPolicy.Signature.BOMB, SoundEvents.f_12314_, 1.2F, 0.7F);
        player.m_21011_(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        return true;
    }

    // Alpha yeti ability. Ring of snowballs and a freezing burst around the player.
    public static void snowballVolley(Player player) {
        // On a level that is not a ServerLevel nothing happens, though dispatch still starts the
        // volley cooldown.
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        int count = TwilightForestPolicy.ALPHA_YETI_SNOWBALLS;
        for (int i = 0; i < count; i++) {
            // Snowballs are spread evenly around a full circle; e.g. with a count of 8 the angle
            // steps by 45 degrees, so i = 2 gives a = PI/2, dx = 0 and dz = 1.
            double a = 2.0 * Math.PI * i / count;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            Snowball snowball = new Snowball(level, player);
            // Each snowball starts 0.2 below m_20188_ at the player's position and gets a fixed
            // 0.35 upward component.
            snowball.m_6034_(player.m_20185_(), player.m_20188_() - 0.2, player.m_20189_());
            snowball.m_20334_(dx * TwilightForestPolicy.ALPHA_YETI_SNOWBALL_SPEED, 0.35, dz * TwilightForestPolicy.ALPHA_YETI_SNOWBALL_SPEED);
            level.m_7967_(snowball);
        }
        // Freezing burst around player.
        for (LivingEntity e : around(player, 6.0)) {
            e.m_6469_(player.m_269291_().m_269333_(player), 4.8F);
            e.m_146917_(e.m_146888_() + 100);   // adds 100 frozen ticks
        }
        level.m_8767_(ParticleTypes.f_175821_, player.m_20185_(), player.m_20186_() + 0.8,
                player.m_20189_(), 40, 2.0, 0.8, 2.0, 0.05);
        playModSound(player, TwilightForestPolicy.Signature.BOMB, SoundEvents.f_12317_, 1.0F, 0.8F);
        player.m_21011_(net.minecraft.world.InteractionHand.MAIN_HAND, true);
    }

    private static void slam(Player player) {
        // Every entity from around within SLAM_RADIUS is hit; there is no cone, so targets behind
        // the player are hit too.
        for (LivingEntity target : around(player, TwilightForestPolicy.SLAM_RADIUS)) {
            target.m_6469_(player.m_269291_().m_269333_(player), TwilightForestPolicy.SLAM_DAMAGE);
            Vec3 kb = target.m_20182_().m_82546_(player.m_20182_());
            Vec3 h = new Vec3(kb.f_82479_, 0.0, kb.f_82481_);
            // Knockback points horizontally from the player to the target; e.g. a target 3 east
            // and 4 north gets the unit direction (0.6, 0.8), while one at the same horizontal
            // spot is damaged but not pushed.
            if (h.m_82556_() > 0.0001) {
                h = h.m_82541_();
                target.m_5997_(h.f_82479_ * TwilightForestPolicy.SLAM_KNOCKBACK, 0.45, h.f_82481_ * TwilightForestPolicy.SLAM_KNOCKBACK);
                target.f_19864_ = true;
            }
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123813_, player.m_20185_(), player.m_20186_() + 0.3,
                    player.m_20189_(), 6, 0.4, 0.1, 0.4, 0.0);
            // The spread of the second particle burst scales with the radius at 0.35, so the dust
            // roughly matches the area hit.
            level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 0.5,
                    player.m_20189_(), 24, TwilightForestPolicy.SLAM_RADIUS * 0.35, 0.3, TwilightForestPolicy.SLAM_RADIUS * 0.35, 0.06);
        }
        playModSound(player, TwilightForestPolicy.Signature.SLAM, SoundEvents.f_11913_, 1.0F, 0.8F);
    }

    private static void fireBreath(Player player) {
        Vec3 look = player.m_20154_();
        // A narrow forward cone is set ablaze.
        for (LivingEntity target : around(player, TwilightForestPolicy.BREATH_RANGE)) {
            // The cone cosine 0.72 is about 44 degrees off the look, narrower than the charge
            // cone.
            if (!inCone(player, target, look, 0.72)) continue;
            target.m_6469_(player.m_269291_().m_269333_(player), TwilightForestPolicy.BREATH_DAMAGE);
            target.m_20254_(TwilightForestPolicy.BREATH_FIRE_SECONDS);
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            Vec3 eye = player.m_20299_(1.0F);
            // Particles go at ten evenly spaced points along the full look, from one tenth of
            // BREATH_RANGE to the whole range; e.g. a range of 8 gives points 0.8, 1.6 and so on
            // up to 8 blocks out, drawn even when nothing was hit.
            for (int i = 1; i <= 10; i++) {
                double t = i / 10.0;
                double x = eye.f_82479_ + look.f_82479_ * TwilightForestPolicy.BREATH_RANGE * t;
                double y = eye.f_82480_ + look.f_82480_ * TwilightForestPolicy.BREATH_RANGE * t;
                double z = eye.f_82481_ + look.f_82481_ * TwilightForestPolicy.BREATH_RANGE * t;
                level.m_8767_(ParticleTypes.f_123744_, x, y, z, 6, 0.25, 0.25, 0.25, 0.02);
                level.m_8767_(ParticleTypes.f_123756_, x, y, z, 1, 0.2, 0.2, 0.2, 0.0);
            }
        }
        playModSound(player, TwilightForestPolicy.Signature.FIRE_BREATH, SoundEvents.f_11705_, 1.2F, 0.8F);
    }

    // Lich bolts for the lich, spectral arrows otherwise or as fallback.
    private static void barrage(Player player, String path) {
        Level level = player.m_9236_();
        if (!(level instanceof ServerLevel server)) return;
        Vec3 look = player.m_20154_();
        // The pearl is thrown on every lich barrage before the bolts are tried; when no bolt
        // spawns, control falls through to the spectral arrows, so the lich then gets both the
        // pearl and arrows.
        if ("lich".equals(path)) {
            // Lich throws an ender pearl, then fires lich bolts.
            throwEnderPearl(player);
            if (spawnLichBolts(player, server, look)) {
                playModSound(player, TwilightForestPolicy.Signature.BOLT_BARRAGE, SoundEvents.f_12382_, 1.2F, 0.8F);
                return;
            }
        }
        // Every arrow starts 0.1 below m_20188_, and m_6686_ applies BARRAGE_SPREAD to each one,
        // so the arrows share a start point but differ in direction.
        for (int i = 0; i < TwilightForestPolicy.BARRAGE_COUNT; i++) {
            SpectralArrow arrow = new SpectralArrow(server, player);
            arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
            arrow.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, (float) TwilightForestPolicy.BARRAGE_SPEED, TwilightForestPolicy.BARRAGE_SPREAD);
            arrow.m_36781_(TwilightForestPolicy.BARRAGE_DAMAGE);
            server.m_7967_(arrow);
        }
        playModSound(player, TwilightForestPolicy.Signature.BOLT_BARRAGE, SoundEvents.f_12382_, 1.2F, 0.8F);
    }

    // Spawns Twilight Forest lich bolts from the entity registry; false when none could be spawned.
    private static boolean spawnLichBolts(Player player, ServerLevel server, Vec3 look) {
        try {
            java.util.Optional<EntityType<?>> type =
                    EntityType.m_20632_(TwilightForestPolicy.LICH_BOLT_ENTITY);
            if (type == null || !type.isPresent()) return false;
            RandomSource rng = server.m_213780_();
            int fired = 0;
            for (int i = 0; i < TwilightForestPolicy.BARRAGE_COUNT; i++) {
                Entity bolt = type.get().m_20615_(server);
                // A null instance stops the loop but keeps the bolts already added, and the result
                // is still true if any were fired.
                if (bolt == null) break;
                double dx = look.f_82479_;
                double dy = look.f_82480_;
                double dz = look.f_82481_;
                // The first bolt flies exactly along the look; later ones get horizontal jitter
                // from the difference of two random draws times BARRAGE_SPREAD, the same scheme
                // the fallback fireballs use.
                if (i > 0) {
                    dx += (rng.m_188501_() - rng.m_188501_()) * TwilightForestPolicy.BARRAGE_SPREAD;
                    dz += (rng.m_188501_() - rng.m_188501_()) * TwilightForestPolicy.BARRAGE_SPREAD;
                }
                bolt.m_6034_(player.m_20185_(), player.m_20188_() - 0.15, player.m_20189_());
                bolt.m_20334_(dx * TwilightForestPolicy.BARRAGE_SPEED, dy * TwilightForestPolicy.BARRAGE_SPEED, dz * TwilightForestPolicy.BARRAGE_SPEED);
                // Velocity is set directly first; projectile bolts then also get owner and
                // direction through m_6686_ with zero spread, while only arrow types get their
                // damage set.
                if (bolt instanceof net.minecraft.world.entity.projectile.Projectile proj) {
                    proj.m_5602_(player);
                    proj.m_6686_(dx, dy, dz, (float) TwilightForestPolicy.BARRAGE_SPEED, 0.0F);
                }
                if (bolt instanceof AbstractArrow arrow) {
                    arrow.m_5602_(player);
                    arrow.m_36781_(TwilightForestPolicy.BARRAGE_DAMAGE);
                }
                server.m_7967_(bolt);
                fired++;
            }
            // An exception also gives false, but bolts already added to the level stay.
            return fired > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Launches the pearl from 0.1 below m_20188_ at speed 1.5 with 0.5 spread and swings the main
     * hand; any exception is swallowed so the bolts still get their turn.
     */
    private static void throwEnderPearl(Player player) {
        try {
            if (!(player.m_9236_() instanceof ServerLevel server)) return;
            net.minecraft.world.entity.projectile.ThrownEnderpearl pearl =
                    new net.minecraft.world.entity.projectile.ThrownEnderpearl(server, player);
            pearl.m_37446_(new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.f_42584_));
            Vec3 look = player.m_20154_();
            pearl.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
            pearl.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.5F, 0.5F);
            server.m_7967_(pearl);
            player.m_21011_(net.minecraft.world.InteractionHand.MAIN_HAND, true);
        } catch (Throwable ignored) {
        }
    }

    // Snow Queen ice beam.
    private static void iceBeam(Player player) {
        Vec3 look = player.m_20154_();
        for (LivingEntity target : around(player, TwilightForestPolicy.ICE_RANGE)) {
            // The cone cosine 0.60 is about 53 degrees off the look, between the breath and charge
            // cones.
            if (!inCone(player, target, look, 0.60)) continue;
            target.m_6469_(player.m_269291_().m_269333_(player), TwilightForestPolicy.ICE_DAMAGE);
            target.m_146917_(target.m_146888_() + TwilightForestPolicy.ICE_FREEZE_TICKS);       // adds 200 frozen ticks
            // The effect uses amplifier 2, level three, for ICE_SLOW_TICKS on each target in the
            // cone.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, TwilightForestPolicy.ICE_SLOW_TICKS, 2, false, true));
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            // Show the beam reach even if no target is in the cone.
            Vec3 eye = player.m_20299_(1.0F);
            for (int i = 1; i <= 10; i++) {
                double t = i / 10.0;
                double x = eye.f_82479_ + look.f_82479_ * TwilightForestPolicy.ICE_RANGE * t;
                double y = eye.f_82480_ + look.f_82480_ * TwilightForestPolicy.ICE_RANGE * t;
                double z = eye.f_82481_ + look.f_82481_ * TwilightForestPolicy.ICE_RANGE * t;
                level.m_8767_(ParticleTypes.f_175821_, x, y, z, 6, 0.25, 0.25, 0.25, 0.01);
            }
        }
        playModSound(player, TwilightForestPolicy.Signature.ICE_BEAM, SoundEvents.f_11983_, 1.1F, 1.4F);
    }

    // Grab: damages the looked-at target and pulls it toward the player.
    private static String grab(Player player) {
        TwilightForestPolicy.Signature sig = TwilightForestPolicy.Signature.GRAB;
        LivingEntity target = lookTarget(player, TwilightForestPolicy.GRAB_RANGE);
        // A miss returns the miss key; dispatch still shows it and starts the cooldown.
        if (target == null) {
            return TwilightForestPolicy.missKey(sig);
        }
        target.m_6469_(player.m_269291_().m_269333_(player), TwilightForestPolicy.GRAB_DAMAGE);
        // The pull points horizontally from the target toward the player; a target at the player's
        // exact horizontal spot is damaged but not moved.
        Vec3 kb = player.m_20182_().m_82546_(target.m_20182_());
        Vec3 h = new Vec3(kb.f_82479_, 0.0, kb.f_82481_);
        if (h.m_82556_() > 0.0001) {
            h = h.m_82541_();
            target.m_5997_(h.f_82479_ * TwilightForestPolicy.GRAB_PULL, 0.2, h.f_82481_ * TwilightForestPolicy.GRAB_PULL);
            target.f_19864_ = true;
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 10, 0.2, 0.2, 0.2, 0.0);
        }
        playModSound(player, sig, SoundEvents.f_12432_, 1.1F, 0.9F);
        return TwilightForestPolicy.messageKey(sig);
    }

    // Damages and debuffs every living entity nearby.
    private static void haunt(Player player) {
        // There is no cone: every entity from around within HAUNT_RADIUS gets the damage and both
        // effects at amplifier 0, level one.
        for (LivingEntity target : around(player, TwilightForestPolicy.HAUNT_RADIUS)) {
            target.m_6469_(player.m_269291_().m_269333_(player), TwilightForestPolicy.HAUNT_DAMAGE);
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, TwilightForestPolicy.HAUNT_DARKNESS_TICKS, 0, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, TwilightForestPolicy.HAUNT_WEAKNESS_TICKS, 0, false, true));
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 0.8,
                    player.m_20189_(), 28, TwilightForestPolicy.HAUNT_RADIUS * 0.4, 0.6, TwilightForestPolicy.HAUNT_RADIUS * 0.4, 0.02);
        }
        playModSound(player, TwilightForestPolicy.Signature.HAUNT, SoundEvents.f_12499_, 1.0F, 0.7F);
    }

    private static void bomb(Player player) {
        Level level = player.m_9236_();
        if (!(level instanceof ServerLevel server)) return;
        Vec3 look = player.m_20154_();
        // The TNT starts 1.2 times the horizontal look ahead and 0.5 above the feet, with the
        // player given as its owner, and its fuse set to BOMB_FUSE.
        PrimedTnt tnt = new PrimedTnt(server, player.m_20185_() + look.f_82479_ * 1.2,
                player.m_20186_() + 0.5, player.m_20189_() + look.f_82481_ * 1.2, player);
        tnt.m_32085_(TwilightForestPolicy.BOMB_FUSE);
        server.m_7967_(tnt);
        playModSound(player, TwilightForestPolicy.Signature.BOMB, SoundEvents.f_12512_, 1.0F, 1.0F);
    }

    // Uses Twilight Forest ur ghast fireballs when available.
    // Vanilla fireballs are the fallback.
    private static void ghostFire(Player player) {
        Level level = player.m_9236_();
        if (!(level instanceof ServerLevel server)) return;
        Vec3 look = player.m_20154_();
        int fired = spawnUrGhastFireballs(player, server, look);
        // The fallback runs only when no reflective fireball spawned at all; a partial success
        // such as 1 of 3 is not topped up.
        if (fired == 0) {
            spawnFallbackFireballs(player, server, look);
        }
        playModSound(player, TwilightForestPolicy.Signature.GHOST_FIRE, SoundEvents.f_11923_, 1.1F, 0.9F);
    }

    // Ur ghast fireball spawn through reflection, with a temporary ur ghast as the shooter.
    // Uses the 6 argument fireball constructor.
    private static int spawnUrGhastFireballs(Player player, ServerLevel server, Vec3 look) {
        try {
            EntityType<?> ghastType =
                    EntityType.m_20632_("twilightforest:ur_ghast").orElse(null);
            // Without a registered ur ghast type the method returns 0, which sends ghostFire to
            // the vanilla fallback.
            if (ghastType == null) {
                return 0;
            }
            // Shooter class from the entity type, else from the fireball constructor parameters.
            Class<?> projCls = Class.forName("twilightforest.entity.projectile.UrGhastFireball");
            Class<?> shooterCls = EntityClassResolver.classOf(ghastType, server);
            if (shooterCls == null) {
                shooterCls = projParamsShooter(projCls);
            }
            if (shooterCls == null) {
                return 0;
            }

            // The ur ghast is built by newEntity and only placed at the player's feet; it is never
            // added to the level and serves just as the constructor's shooter argument.
            Object ghast = newEntity(shooterCls, ghastType, server);
            if (!(ghast instanceof LivingEntity shooterLiving)) {
                return 0;
            }
            shooterLiving.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());

            Constructor<?> ctor6 = fireballCtor(projCls, shooterCls);
            if (ctor6 == null) {
                return 0;
            }
            // Aims at the vertical middle of the nearest looked-at entity within 30 blocks, or
            // else at a point 16 blocks ahead of the eye.
            LivingEntity target = lookTarget(player, 30.0);
            double tx, ty, tz;
            if (target != null) {
                tx = target.m_20185_();
                ty = target.m_20191_().f_82289_ + target.m_20206_() / 2.0;
                tz = target.m_20189_();
            } else {
                Vec3 aim = player.m_20299_(1.0F).m_82549_(look.m_82490_(16.0));
                tx = aim.f_82479_;
                ty = aim.f_82480_;
                tz = aim.f_82481_;
            }
            // The direction runs from the player's body centre to the aim point, while the spawn
            // point below lies along the full 3D look, so the shots start ahead of the player and
            // head for the aim point.
            double dx = tx - player.m_20185_();
            double dy = ty - (player.m_20186_() + player.m_20206_() / 2.0);
            double dz = tz - player.m_20189_();
            // Spawn point 8.5 blocks ahead of the player's body center.
            double spawnY = player.m_20186_() + player.m_20206_() / 2.0 + look.f_82480_ * TwilightForestPolicy.GHOST_FIRE_DISTANCE;
            double spawnX = player.m_20185_() + look.f_82479_ * TwilightForestPolicy.GHOST_FIRE_DISTANCE;
            double spawnZ = player.m_20189_() + look.f_82481_ * TwilightForestPolicy.GHOST_FIRE_DISTANCE;

            // Two extra shots with random horizontal spread.
            RandomSource rng = server.m_213780_();
            // The spread is added to the raw dx and dz, not to a unit vector, so its angle shrinks
            // with the aim distance; aiming 16 blocks straight ahead, a sideways offset of 8 is
            // about 26.6 degrees off line.
            float spread = 8.0F;
            int count = spawnFireball(ctor6, server, shooterLiving, spawnX, spawnY, spawnZ, dx, dy, dz);
            for (int i = 0; i < 2; i++) {
                double ox = dx + (rng.m_188501_() - rng.m_188501_()) * spread;
                double oz = dz + (rng.m_188501_() - rng.m_188501_()) * spread;
                count += spawnFireball(ctor6, server, shooterLiving, spawnX, spawnY, spawnZ, ox, dy, oz);
            }
            // The result counts the fireballs that spawned, from 0 to 3.
            return count;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // Spawn constructor, set position, and add to level.
    private static int spawnFireball(Constructor<?> ctor6, ServerLevel server, Object shooter,
                                     double sx, double sy, double sz, double dx, double dy, double dz) {
        try {
            // GHOST_FIRE_EXPLOSION fills the int parameter; a result that is not an Entity, or an
            // exception, counts as 0, so one failed shot does not stop the other shots.
            Object projObj = ctor6.newInstance(server, shooter, dx, dy, dz, TwilightForestPolicy.GHOST_FIRE_EXPLOSION);
            if (!(projObj instanceof Entity proj)) {
                return 0;
            }
            proj.m_6034_(sx, sy, sz);
            server.m_7967_(proj);
            return 1;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // Find the shooter parameter type in the 6 arg fireball constructor.
    @Nullable
    private static Class<?> projParamsShooter(Class<?> projCls) {
        // Returns the second parameter type of the first public six-argument constructor whose
        // second parameter is a LivingEntity subtype; getConstructors returns constructors in no
        // particular order, so with several matches any of them may win.
        for (Constructor<?> ctor : projCls.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == 6 && LivingEntity.class.isAssignableFrom(params[1])) {
                return params[1];
            }
        }
        return null;
    }

    // Projectile 6-arg shape: (level, shooter, double, double, double, int).
    @Nullable
    private static Constructor<?> fireballCtor(Class<?> projCls, Class<?> shooterCls) {
        for (Constructor<?> ctor : projCls.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length != 6) continue;
            // Matching is by assignability, so a first parameter typed as a supertype of
            // ServerLevel and a second parameter that is a supertype of the shooter class both
            // match; null means no constructor fits.
            if (!params[0].isAssignableFrom(ServerLevel.class)) continue;
            if (!params[1].isAssignableFrom(shooterCls)) continue;
            if (params[2] != double.class || params[3] != double.class
                    || params[4] != double.class || params[5] != int.class) continue;
            return ctor;
        }
        return null;
    }

    /**
     * Tries each public two-argument constructor whose first parameter accepts the type's runtime
     * class or is exactly EntityType, and whose second accepts the level's class. It returns the
     * first that builds without throwing; a throwing constructor is skipped for the next, and null
     * means none worked.
     */
    @Nullable
    private static Object newEntity(Class<?> cls, EntityType<?> type, Level level) {
        for (Constructor<?> ctor : cls.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length != 2) continue;
            if (!(params[0].isAssignableFrom(type.getClass()) || params[0] == EntityType.class)) continue;
            if (!params[1].isAssignableFrom(level.getClass())) continue;
            try {
                return ctor.newInstance(type, level);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    // Three vanilla small fireballs with slight random spread.
    private static int spawnFallbackFireballs(Player player, ServerLevel server, Vec3 look) {
        RandomSource rng = server.m_213780_();
        int count = 0;
        // The count always equals GHOST_FIRE_COUNT, because no step in the loop skips a shot; an
        // exception here is not caught.
        for (int i = 0; i < TwilightForestPolicy.GHOST_FIRE_COUNT; i++) {
            double dx = look.f_82479_;
            double dy = look.f_82480_;
            double dz = look.f_82481_;
            // The first fireball goes straight and the other two get up to ±0.18 horizontal
            // spread. All three start at 1.2 times that speed, since the constructor keeps only the
            // direction, and spawn one block ahead.
            if (i > 0) {
                dx += (rng.m_188501_() - rng.m_188501_()) * 0.18F;
                dz += (rng.m_188501_() - rng.m_188501_()) * 0.18F;
            }
            SmallFireball fb = new SmallFireball(server, player, dx * TwilightForestPolicy.GHOST_FIRE_SPEED, dy * TwilightForestPolicy.GHOST_FIRE_SPEED, dz * TwilightForestPolicy.GHOST_FIRE_SPEED);
            fb.m_20256_(new Vec3(dx, dy, dz).m_82490_(TwilightForestPolicy.GHOST_FIRE_SPEED));
            // The offset uses the horizontal look components without normalising, so the start is
            // one block ahead only when looking level; at 60 degrees of pitch it is half a block.
            fb.m_6034_(player.m_20185_() + look.f_82479_, player.m_20188_() - 0.2,
                    player.m_20189_() + look.f_82481_);
            server.m_7967_(fb);
            count++;
        }
        return count;
    }

    private static String drain(Player player) {
        TwilightForestPolicy.Signature sig = TwilightForestPolicy.Signature.DRAIN;
        // The nearest looked-at entity within DRAIN_RANGE is damaged, and DRAIN_HEAL goes to the
        // player whatever damage was actually dealt; a miss returns the miss key with no heal.
        LivingEntity target = lookTarget(player, TwilightForestPolicy.DRAIN_RANGE);
        if (target == null) {
            return TwilightForestPolicy.missKey(sig);
        }
        target.m_6469_(player.m_269291_().m_269333_(player), TwilightForestPolicy.DRAIN_DAMAGE);
        player.m_5634_(TwilightForestPolicy.DRAIN_HEAL);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123798_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 8, 0.2, 0.2, 0.2, 0.0);
        }
        playModSound(player, sig, SoundEvents.f_11912_, 1.0F, 1.3F);
        return TwilightForestPolicy.messageKey(sig);
    }

    private static void shell(Player player) {
        // Both effects go to the player alone, at amplifiers 1 and 2 (levels two and three), so
        // this ability never misses.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, TwilightForestPolicy.SHELL_RESISTANCE_TICKS, 1, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, TwilightForestPolicy.SHELL_ABSORPTION_TICKS, 2, false, true));
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123775_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 20, 0.5, 0.5, 0.5, 0.02);
        }
        playModSound(player, TwilightForestPolicy.Signature.SHELL, SoundEvents.f_12346_, 1.0F, 1.1F);
    }

    /**
     * Living entities whose boxes meet the player's box grown by radius on every side, excluding
     * the player, every other player, those failing m_6084_ and those for which m_5833_ holds. The
     * box is a cube, so its corners reach past radius; headTarget and lookTarget check the
     * distance again, while charge, slam and haunt do not.
     */
    private static List<LivingEntity> around(Player player, double radius) {
        return player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius),
                e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
    }

    /**
     * A cosine test of the unit vector from the eye to the target's box centre against look; e.g.
     * cosMin 0.5 accepts targets up to 60 degrees off the look. Targets within 0.2 of the eye are
     * rejected outright.
     */
    private static boolean inCone(Player player, LivingEntity target, Vec3 look, double cosMin) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 to = center.m_82546_(eye);
        double dist = to.m_82553_();
        if (dist < 0.2) return false;
        Vec3 dirTo = to.m_82490_(1.0 / dist);
        return dirTo.m_82526_(look) >= cosMin;
    }

    /**
     * Nearest entity within range, measured from the eye to its box centre, inside a cone of
     * cosine 0.85, about 31.8 degrees; returns null when none qualifies, which grab, drain and the
     * throws treat as a miss.
     */
    private static LivingEntity lookTarget(Player player, double range) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : around(player, range)) {
            Vec3 center = e.m_20191_().m_82399_();
            Vec3 to = center.m_82546_(eye);
            double dist = to.m_82553_();
            if (dist < 0.2 || dist > range) continue;
            double dot = to.m_82490_(1.0 / dist).m_82526_(look);
            if (dot < 0.85) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        return best;
    }

    /**
     * Plays the Twilight Forest sound mapped to the signature when it is registered, else the
     * given vanilla sound, with the same volume and pitch. Signatures are shared: the naga head
     * hit uses CHARGE's sound, and the yeti throw and volley use BOMB's.
     */
    private static void playModSound(Player player, TwilightForestPolicy.Signature sig,
                                     SoundEvent fallback, float volume, float pitch) {
        SoundEvent snd = modSound(TwilightForestPolicy.soundPath(sig));
        player.m_5496_(snd != null ? snd : fallback, volume, pitch);
    }

    // Registered sound under the Twilight Forest namespace, or null when not registered.
    @Nullable
    private static SoundEvent modSound(String path) {
        // A null or empty path from the policy means the signature has no mod sound, so the
        // fallback plays.
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("twilightforest", path);
            // An unregistered id, or any exception from the registry, gives null so the caller's
            // vanilla sound plays instead.
            if (!net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS.containsKey(rl)) {
                return null;
            }
            return net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS.getValue(rl);
        } catch (Throwable ignored) {
            return null;
        }
    }

}
