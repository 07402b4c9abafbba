/*
 * Turns a morph key into a vanilla-mob ability and, for most keys, records a cooldown through
 * MorphManager; execute returns false only for keys it does not know. Most abilities are one-shot
 * effects built from shared helpers: the nearest-target searches, the in-front damage sweep and
 * the projectile age table. Three features keep state across ticks in static concurrent maps
 * shared by every player. These are the Guardian laser (activeLasers, advanced by
 * tickGuardianLaser), the warden sonic boom (a locked target id plus a stored TickTask run by
 * tickWardenBoom), and the projectile spawn times pruned by tickShotCleanup. Outside code has to
 * call those three public tick methods for the timed effects to progress or end.
 */
package morph.handler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import morph.IMorphCapability;
import morph.MobSoundResolver;
import morph.MorphAbilityFxPacket;
import morph.MorphCapabilityProvider;
import morph.MorphCommonEventHandler;
import morph.MorphManager;
import morph.NetworkHandler;
import morph.WardenSniffPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Executes the active abilities for all vanilla mob morphs.
 *
 * Returning {@code true} signals that the ability was handled.
 */
public final class VanillaAbilityHandler {

    /**
     * Every member is static, so the private constructor keeps the class from being created.
     */
    private VanillaAbilityHandler() {}

    // ─── Main dispatch ─────────────────────────────────────────────────────

    /**
     * Try to execute a vanilla morph ability.
     *
     * @param player        the server player
     * @param currentMorphKey the morph key as stored in the capability (e.g. "skeleton")
     * @return true if this handler knew about the ability
     */
    public static boolean execute(Player player, String currentMorphKey) {
        // Each case runs its ability routine first and then sets the cooldown. The cooldown is set
        // even when the routine found no target and did nothing. There are exceptions: zombie,
        // husk, cat and ocelot only show a message and set no cooldown. Iron golem sets one only
        // when giveRose succeeds. Skeleton and stray return early without a cooldown when their
        // stack check fails.
        switch (currentMorphKey) {
            // ── Undead group ──────────────────────────────────────────────
            case "skeleton":
                // When the checked stack is not empty (m_41619_ false), the shot is refused with
                // the empty_hand message. Returning true still marks the key as handled, so the
                // caller does not fall through, but no cooldown is set and the player can retry at
                // once.
                if (!player.m_21205_().m_41619_()) {
                    player.m_5661_(Component.m_237115_("morph.ability.skeleton.empty_hand"), true);
                    return true;
                }
                shootArrowFromBow(player, false);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 1);
                break;

            case "stray":
                // Same refusal as the skeleton, reusing the skeleton's message key, so both morphs
                // show the same text.
                if (!player.m_21205_().m_41619_()) {
                    player.m_5661_(Component.m_237115_("morph.ability.skeleton.empty_hand"), true);
                    return true;
                }
                shootArrowFromBow(player, true); // slowness tipped arrow
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 1);
                break;

            case "wither_skeleton":
                witherMeleeAttack(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 1);
                break;

            // ── Raider group ──────────────────────────────────────────────
            case "pillager":
                pillagerShoot(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 2);
                break;

            case "vindicator":
                vindicatorMeleeBoost(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 2);
                break;

            // ── Llama group ───────────────────────────────────────────────
            case "llama", "trader_llama":
                llamaSpit(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 2);
                break;

            // ── Other mobs ────────────────────────────────────────────────
            case "shulker":
                shootShulkerBullet(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 3);
                break;

            case "evoker": {
                // The shape is re-rolled on every activation, so the player cannot pick ring or
                // row. The 5 cooldown is the same either way.
                boolean evokerSpam = player.m_217043_().m_188499_(); // random: ring around the target or a row ahead
                evokerSummonFangs(player, evokerSpam);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 5);
                break;
            }

            case "blaze":
                shootBlazeFireball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 2);
                break;

            case "ghast":
                shootGhastFireball(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 3);
                break;

            case "wither":
                // The wither runs two abilities on one activation, the three-skull volley and then
                // the self-buff, both covered by a single cooldown of 5.
                shootWitherSkull(player);
                witherShield(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 5);
                break;

            case "witch":
                witchThrowPotion(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 4);
                break;

            case "creeper": {
                // The explosion is delegated whole to MorphExplosionAbility. The cooldown of 6 is
                // set here whatever trigger does.
                MorphExplosionAbility.trigger(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 6);
                break;
            }

            case "enderman": {
                // Instant teleport to the spot the player is looking at.
                endermanDirectTeleport(player);
                // The cooldown is set even when endermanDirectTeleport found no standable spot and
                // skipped the teleport.
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 20);
                break;
            }

            case "cave_spider":
                poisonMeleeAttack(player); // bite: damage + poison around the player
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 1);
                break;

            case "chicken":
                chickenBoostFall(player); // upward boost
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 2);
                break;

            case "warden": {
                // Two-stage ability (charged sonic boom):
                //   1. Activation  -> locks the target, plays the sniff
                //      animation and starts the charge.
                //   2. After the charge -> fires the damaging beam at the
                //      locked target, or along the view when none is locked.
                wardenSonicBoomCharge(player);
                // The cooldown starts at activation, not when the boom lands WARDEN_CHARGE_TICKS
                // later. The charge can also end without a boom if the player dies, changes level
                // or leaves the warden morph.
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 12);
                break;
            }

            case "snow_golem":
                snowGolemThrowSnowball(player); // throw snowball
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 1);
                break;

            case "axolotl":
                axolotlHeal(player); // self-heal + nearby players regen
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 10);
                break;

            case "bee":
                beePoison(player); // barbed stinger: poison nearest target
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 2);
                break;

            case "frog":
                frogTongueAttack(player); // tongue attack on nearest target
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 2);
                break;

            case "goat":
                goatRam(player); // ram nearest target close
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 3);
                break;

            case "panda":
                pandaSneeze(player); // sneeze: slowness + small damage in area
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 5);
                break;

            case "allay":
                // Light runs before collect. Both are covered by one cooldown of 10.
                allayLight(player); // night vision + collect nearby items
                allayCollect(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 10);
                break;

            // ── Iron Golem ────────────────────────────────────────────────
            case "iron_golem":
                // The cooldown depends on giveRose returning true, so a failed attempt can be
                // retried immediately.
                if (IronGolemMorphHandler.giveRose(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 3);
                }
                break;

            // ── Zombie group ──────────────────────────────────────────────
            case "zombie":
                // No active ability.
                player.m_5661_(Component.m_237115_("morph.ability.no_active"), true);
                break;

            case "husk":
                player.m_5661_(Component.m_237115_("morph.ability.no_active_husk"), true);
                break;

            // ── Guardian group ────────────────────────────────────────────
            case "guardian":
                // startGuardianLaser only arms the lock. Damage, healing and the beam come from
                // tickGuardianLaser on later ticks. The cooldown of 15 is applied even when no
                // target was found and nothing was armed.
                startGuardianLaser(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 15);
                break;

            case "elder_guardian":
                // Shares the same per-player activeLasers entry and the same 100-tick timing as
                // the guardian, so the two morphs behave identically.
                startGuardianLaser(player); // same laser
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 15);
                break;

            // ── Tameable animals ──────────────────────────────────────────
            case "wolf":
                wolfHowl(player); // howl: slow + weaken nearby entities
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 10);
                break;

            case "cat", "ocelot":
                // Cat abilities are passive
                abilityMessage(player, "morph.ability.cat.passive");
                break;

            // ── Neutral animals ───────────────────────────────────────────
            case "polar_bear":
                polarClaw(player); // strong close attack
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 3);
                break;

            // ── Raiders (extra) ───────────────────────────────────────────
            case "ravager":
                ravagerRoar(player); // roar: slow, weaken and knock back nearby entities
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 12);
                break;

            case "illusioner":
                illusionerClone(player); // summon temporary vexes
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 15);
                break;

            // ── Slime family ──────────────────────────────────────────────
            case "slime", "magma_cube":
                // Both keys use the one-argument overload, which passes an empty id. So the
                // magma_cube morph also spawns plain vanilla slimes here.
                slimeSplit(player); // spawn split slimes
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 6);
                break;

            // ── Bosses ────────────────────────────────────────────────────
            case "ender_dragon":
                enderDragonFireball(player); // dragon fireball projectile
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 5);
                break;

            // ── Flying mobs ───────────────────────────────────────────────
            case "phantom":
                phantomDive(player); // fast dive attack
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 8);
                break;

            // ── Other ─────────────────────────────────────────────────────
            case "vex":
                vexCharge(player); // dash + hit in front
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 6);
                break;

            case "silverfish":
                silverfishHide(player); // briefly invisible + speed
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 20);
                break;

            case "sniffer":
                snifferDig(player); // dig up a seed from the soil below
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 30);
                break;

            case "camel":
                camelDash(player); // short dash/knockback
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 8);
                break;

            case "hoglin", "zoglin":
                hoglinCharge(player); // charge attack
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 6);
                break;

            case "squid", "glow_squid":
                squidInk(player); // ink cloud: blindness around
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 10);
                break;

            // ── Passive / utility morphs ──────────────────────────────────
            case "rabbit":
                rabbitHighJump(player); // high jump forward
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 5);
                break;

            case "fox":
                foxPounce(player); // pounce: leap forward + bite in front
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 5);
                break;

            case "parrot":
                parrotMimic(player); // mimic nearby mob sound
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 4);
                break;

            case "drowned":
                drownedThrowTrident(player); // throw trident at nearest target
                MorphManager.setAbilityCooldown(player.m_20148_(), currentMorphKey, 3);
                break;

            default:
                // Unknown keys set no cooldown and leave the player untouched.
                return false; // unknown morph — let the caller fall through
        }
        // Reached for every handled key, including those that only showed a message or did
        // nothing.
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  PROGRESSIVE GUARDIAN LASER BEAM
    // ═══════════════════════════════════════════════════════════════════════

    private static final Map<UUID, GuardianLaserData> activeLasers = new ConcurrentHashMap<>();

    /**
     * State of one armed laser, stored per player UUID in activeLasers. The target is fixed when
     * the laser is armed and never re-picked. ticksRemaining counts down once per
     * tickGuardianLaser call. totalDamage sums the damage dealt so far for the end-of-laser
     * message.
     */
    private static class GuardianLaserData {
        LivingEntity target;
        int ticksRemaining;
        float totalDamage;

        GuardianLaserData(LivingEntity target, int duration) {
            this.target = target;
            this.ticksRemaining = duration;
            this.totalDamage = 0;
        }
    }

    /** True while this player has an armed Guardian laser lock. */
    public static boolean hasActiveLaser(UUID playerUUID) {
        // True from startGuardianLaser until tickGuardianLaser ends the laser or
        // interruptGuardianLaser removes it. The map is shared, so this is safe to read from
        // another thread.
        return activeLasers.containsKey(playerUUID);
    }

    /**
     * Cancels the armed laser: clears the map entry, tells tracking clients
     * to stop the beam and shows an action-bar message.
     *
     * No-ops when the player has no active laser.
     */
    public static void interruptGuardianLaser(Player player) {
        // The removal doubles as the existence check. A null result means nothing was armed, so no
        // stop packet or message is sent.
        if (activeLasers.remove(player.m_20148_()) == null) return;
        // The stop packet goes out only when f_46443_ is false. The entry removal and the
        // action-bar message happen either way.
        if (!player.m_9236_().f_46443_) {
            sendGuardianLaserStop(player);
        }
        player.m_5661_(
                Component.m_237115_("morph.ability.guardian.interrupted"), true);
    }

    /**
     * Per-tick update for an armed Guardian laser. No-ops when the player
     * has no active lock. Ends the laser when the target dies, leaves the
     * 20 block range or the time runs out; otherwise turns the player to
     * face the target, deals damage every 10 ticks and draws the beam.
     */
    public static void tickGuardianLaser(Player player) {
        UUID uuid = player.m_20148_();
        GuardianLaserData data = activeLasers.get(uuid);
        // Most players have no entry, so this is the usual early exit on every tick.
        if (data == null) return;

        Level level = player.m_9236_();
        // Entries are only created when f_46443_ is false (startGuardianLaser returns early
        // otherwise), so calls with the flag set do nothing here.
        if (level.f_46443_) return;

        // Check if target is still valid
        if (data.target == null || !data.target.m_6084_() ||
            data.target.m_20280_(player) > 400) { // 20 block max range
            // Target lost - end laser
            activeLasers.remove(uuid);
            // The entry is removed before the stop packet goes out, so hasActiveLaser already
            // reads false by then. The message reports totalDamage to one decimal, e.g. "4.0"
            // after two hits.
            sendGuardianLaserStop(player);
            player.m_5661_(Component.m_237110_("morph.ability.guardian.lost",
                    String.format("%.1f", data.totalDamage)), true);
            return;
        }

        // Count down
        data.ticksRemaining--;

        // Check if completed
        if (data.ticksRemaining <= 0) {
            // The decrement comes before this check. A 100-tick laser therefore runs the facing
            // and damage steps for remaining counts 99 down to 1, and ends on the 100th call when
            // the count reaches 0.
            activeLasers.remove(uuid);
            sendGuardianLaserStop(player);
            player.m_5661_(Component.m_237110_("morph.ability.guardian.complete",
                    String.format("%.1f", data.totalDamage)), true);
            return;
        }

        // Turn the player to face the target.
        Vec3 targetUp = data.target.m_20182_().m_82520_(0, data.target.m_20206_() / 2.0f, 0);
        Vec3 playerUp = player.m_20182_().m_82520_(0, player.m_20192_(), 0);
        Vec3 dir = targetUp.m_82546_(playerUp).m_82541_();
        double horizontalDist = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // dir is a unit vector, so yaw is atan2(z, x) in degrees minus 90. In the game's yaw
        // convention, 0 faces +Z: a target straight along +Z gives atan2(1, 0) = 90°, so yaw = 0.
        // Pitch is the negated elevation angle, so a target above the eye gives a negative pitch.
        float targetYaw   = (float) (Math.atan2(dir.f_82481_, dir.f_82479_) * 180.0 / Math.PI) - 90.0f;
        float targetPitch = (float) -(Math.atan2(dir.f_82480_, horizontalDist) * 180.0 / Math.PI);
        // The yaw is written through two setters and into two fields, and the pitch through one
        // setter and one field. No stored copy keeps the previous angle for this tick.
        player.m_146922_(targetYaw);
        player.m_146926_(targetPitch);
        player.m_5616_(targetYaw);
        player.f_19859_ = targetYaw;
        player.f_19860_ = targetPitch;
        player.f_20886_ = targetYaw;

        // Deal damage every 10 ticks (0.5 seconds)
        if (data.ticksRemaining % 10 == 0) {
            // With the 100-tick start, the remaining counts that are multiples of 10 are 90, 80 …
            // 10. That makes nine hits of 2.0, or 18.0 in total. Each hit heals the player 1.0 and
            // refreshes a 40-tick, amplifier-2 effect on the target with hidden particles.
            float damage = 2.0f;
            data.target.m_6469_(player.m_269291_().m_269333_(player), damage);
            data.totalDamage += damage;

            // Heal player
            player.m_5634_(damage * 0.5f);

            // Mining fatigue on the target
            data.target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 40, 2, false, false));
        }

        // Beam particles from the player's eye to the target.
        Vec3 start = player.m_20182_().m_82520_(0, player.m_20192_(), 0);
        Vec3 end = targetUp;
        Vec3 beamDir = end.m_82546_(start);
        double distance = beamDir.m_82553_();
        // beamDir is normalised and then scaled back by distance, so each sample point is start
        // plus that fraction of the full eye-to-target vector.
        beamDir = beamDir.m_82541_();

        // Twenty samples sit at fractions 0, 0.05 … 0.95 of the distance, so the exact target
        // point is never drawn. Every third sample (i = 0, 3 … 18, seven in all) adds a second
        // particle type.
        for (int i = 0; i < 20; i++) {
            double offset = (double) i / 20.0;
            double x = start.f_82479_ + beamDir.f_82479_ * distance * offset;
            double y = start.f_82480_ + beamDir.f_82480_ * distance * offset;
            double z = start.f_82481_ + beamDir.f_82481_ * distance * offset;

            level.m_7106_(ParticleTypes.f_175830_, x, y, z, 0.0, 0.0, 0.0);

            if (i % 3 == 0) {
                level.m_7106_(ParticleTypes.f_123795_, x, y, z, 0.0, 0.0, 0.0);
            }
        }

        // Over a full run this sound plays at remaining counts 80, 60, 40 and 20. That is four
        // times, on top of the louder sound played when the laser is armed.
        if (data.ticksRemaining % 20 == 0) {
            player.m_5496_(SoundEvents.f_12001_, 0.5f, 1.2f);
        }
    }

    /**
     * Target for the Guardian laser: the closest living entity in range if
     * the player can see it, otherwise the closest one the player can see.
     * Returns null when no candidate is visible. Excludes the player itself,
     * spectators and allies.
     */
    @Nullable
    private static LivingEntity findLaserTarget(Player source, double maxDist) {
        Level level = source.m_9236_();
        // The box is inflated by maxDist on each side, so it reaches past the radius at its
        // corners. The squared-distance checks below trim it back to a sphere.
        List<LivingEntity> candidates = level.m_6443_(
                LivingEntity.class,
                source.m_20191_().m_82400_(maxDist),
                e -> e != source
                        && e.m_6084_()
                        && !e.m_5833_()
                        && !source.m_7307_(e));

        // First pass: the closest candidate, if visible.
        LivingEntity best = null;
        // Squared distances are used throughout. Starting best at maxDist² excludes the box
        // corners: with maxDist 15, anything 225 or more away in squared distance is never chosen.
        // Ties keep the first candidate in list order.
        double bestDistSq = maxDist * maxDist;
        for (LivingEntity c : candidates) {
            double d = c.m_20280_(source);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = c;
            }
        }
        // The first pass ignores visibility. If the nearest candidate is hidden, the second pass
        // ranks only candidates that pass m_142582_, so a farther visible one can still be chosen.
        if (best != null && source.m_142582_(best)) return best;

        // Second pass: the closest visible candidate.
        best = null;
        bestDistSq = maxDist * maxDist;
        for (LivingEntity c : candidates) {
            if (!source.m_142582_(c)) continue;
            double d = c.m_20280_(source);
            if (d < bestDistSq) { bestDistSq = d; best = c; }
        }
        return best;
    }

    /**
     * Arms the laser at a target within 15 blocks and stores a 100-tick entry keyed by player
     * UUID. An existing entry is replaced, so re-activating restarts the timer, may switch target
     * and resets totalDamage to 0. Nothing is damaged here. On the client side it returns before
     * any search.
     */
    private static void startGuardianLaser(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        LivingEntity target = findLaserTarget(player, 15);
        if (target == null) {
            player.m_5661_(Component.m_237115_("morph.ability.guardian.no_target_found"), true);
            return;
        }

        // 100 ticks = 5 seconds of beam time
        activeLasers.put(player.m_20148_(), new GuardianLaserData(target, 100));

        // FX code 1 with both entity ids starts the beam on tracking clients.
        // sendGuardianLaserStop uses code 2 with -1 as the target id.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), target.m_19879_(), 1));

        player.m_5496_(SoundEvents.f_12001_, 1.5f, 1.0f);
        // The lock-on message shows the target's m_7755_ name, where the shulker message uses
        // m_5446_.
        player.m_5661_(Component.m_237110_("morph.ability.guardian.lock_on",
                target.m_7755_().getString()), true);
    }

    /**
     * Sent to the same audience as the start packet: everyone tracking the player, plus the
     * player.
     */
    private static void sendGuardianLaserStop(Player player) {
        NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), -1, 2));
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  ABILITY IMPLEMENTATIONS
    // ═══════════════════════════════════════════════════════════════════════

    // ── Projectile abilities ──────────────────────────────────────────────
    /**
     * Spawn time of each morph projectile, keyed by entity UUID. Projectiles
     * still alive past {@link #MORPH_SHOT_MAX_AGE} ticks are discarded by
     * {@link #tickShotCleanup}.
     */
    private static final Map<UUID, Long> MORPH_SHOT_FIRED_AT = new ConcurrentHashMap<>();
    /**
     * Measured in level game-time ticks: 120 ticks, or six seconds at the normal 20 ticks per
     * second.
     */
    private static final long MORPH_SHOT_MAX_AGE = 120L;

    /**
     * Records the spawn game time under the entity's UUID, and a repeated UUID overwrites its
     * time. Each spawner calls this right after adding the projectile, so tickShotCleanup can find
     * it by UUID in any level.
     */
    private static void markMorphShot(Entity entity) {
        if (entity == null) return;
        MORPH_SHOT_FIRED_AT.put(entity.m_20148_(), entity.m_9236_().m_46467_());
    }

    /**
     * Discards every tracked projectile that has been alive longer than
     * {@link #MORPH_SHOT_MAX_AGE} ticks and drops its entry. Entries whose
     * entity is not found in any level are dropped.
     */
    public static void tickShotCleanup(ServerPlayer sp) {
        // Checked first so that players with nothing tracked pay no cost for the level scan.
        if (MORPH_SHOT_FIRED_AT.isEmpty()) return;
        MinecraftServer server = sp.m_20194_();
        if (server == null) return;
        // One shared map for all players: each call scans it against every loaded level. An entry
        // is judged by the game time of the level where its entity is found, and is removed once
        // the entity is gone from every level, or exists and is older than 120 ticks (age 121 or more).
        MORPH_SHOT_FIRED_AT.entrySet().removeIf(entry -> {
            UUID uuid = entry.getKey();
            long firedAt = entry.getValue();
            for (ServerLevel sl : server.m_129785_()) {
                Entity e = sl.m_8791_(uuid);
                if (e == null) continue;
                if (sl.m_46467_() - firedAt > MORPH_SHOT_MAX_AGE) {
                    // The projectile is removed from the world and its entry from the table in the
                    // same step. Younger projectiles keep their entry.
                    e.m_146870_();
                    return true;
                }
                return false;
            }
            return true;
        });
    }

    /**
     * Spawns an arrow 0.1 below eye height and launches it along the view at speed 2.6 with
     * inaccuracy 1.0. The arrow gets 2.5 through m_36781_ and the crit flag through m_36762_. The
     * stray variant adds a slowness effect of 600 ticks at amplifier 1 to the arrow.
     */
    private static void shootArrowFromBow(Player player, boolean isStray) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 viewVec = player.m_20252_(1.0f);
        Arrow arrow = EntityType.f_20548_.m_20615_(level);
        // m_20615_ may return null. In that case nothing is spawned or marked, but execute still
        // sets the cooldown.
        if (arrow == null) return;
        arrow.m_5602_(player);
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        arrow.m_6686_(viewVec.f_82479_, viewVec.f_82480_, viewVec.f_82481_, 2.6f, 1.0f);
        arrow.m_36781_(2.5);
        arrow.m_36762_(true);
        if (isStray) {
            arrow.m_36870_(new MobEffectInstance(MobEffects.f_19597_, 600, 1));
        }
        level.m_7967_(arrow);
        markMorphShot(arrow);
    }

    /**
     * Same launch path as the skeleton shot but faster (2.8), with a tighter spread (0.6) and 3.0
     * passed to the same m_36781_ setter.
     */
    private static void pillagerShoot(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 viewVec = player.m_20252_(1.0f);
        Arrow arrow = EntityType.f_20548_.m_20615_(level);
        if (arrow == null) return;
        arrow.m_5602_(player);
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        // Fast shot with slight inaccuracy.
        arrow.m_6686_(viewVec.f_82479_, viewVec.f_82480_, viewVec.f_82481_, 2.8f, 0.6f);
        arrow.m_36781_(3.0);
        arrow.m_36762_(false);  // no auto-crit — this is "normal" damage
        level.m_7967_(arrow);
        markMorphShot(arrow);
    }

    private static void llamaSpit(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 viewVec = player.m_20252_(1.0f);
        LlamaSpit spit = EntityType.f_20467_.m_20615_(level);
        if (spit == null) return;
        spit.m_5602_(player);
        spit.m_6034_(player.m_20185_(), player.m_20188_() - 0.2, player.m_20189_());
        // The motion is set straight to 1.5 times the view vector instead of going through the
        // m_6686_ launch call, so no inaccuracy argument is involved. Spawn height is 0.2 below
        // the eye.
        spit.m_20256_(viewVec.m_82490_(1.5));
        level.m_7967_(spit);
        markMorphShot(spit);
    }

    private static void shootShulkerBullet(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Nearest target within 24 blocks.
        LivingEntity target = findNearestTarget(player, 24.0);

        // With a target, the bullet comes from the constructor that takes the shooter, the target
        // and the Y axis. Without one, it is created from the entity type and never gets a target.
        ShulkerBullet bullet = target != null
                ? new ShulkerBullet(level, player, target, Direction.Axis.Y)
                : EntityType.f_20522_.m_20615_(level);
        if (bullet == null) return;

        bullet.m_5602_(player);
        bullet.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());

        if (target != null) {
            // The bullet is built with the target, so it homes. The reflection attempts below may
            // fail; any failure is swallowed, and the bullet is still launched with a 0.3-speed push toward
            // the target's mid-height.
            try {
                // Try different method names for setting target
                Method setTargetMethod = ShulkerBullet.class.getDeclaredMethod("setTarget", LivingEntity.class);
                setTargetMethod.setAccessible(true);
                setTargetMethod.invoke(bullet, target);
            } catch (Exception e1) {
                try {
                    // Try alternative method name
                    Method setTargetMethod = ShulkerBullet.class.getDeclaredMethod("m_29918_", LivingEntity.class);
                    setTargetMethod.setAccessible(true);
                    setTargetMethod.invoke(bullet, target);
                } catch (Exception e2) {
                    // If both fail, just manually set motion
                }
            }
            // Also set initial velocity toward target
            Vec3 direction = target.m_20182_().m_82520_(0, target.m_20206_() / 2.0f, 0)
                    .m_82546_(bullet.m_20182_()).m_82541_();
            // The push is a unit vector from the bullet's spawn point to the target's mid-height,
            // scaled to 0.3. The untargeted shot below uses 0.5 times the view instead.
            bullet.m_20256_(direction.m_82490_(0.3));
            // The player is only told of a lock when a target was found. An untargeted shot is
            // silent apart from the sound.
            player.m_5661_(Component.m_237110_("morph.ability.shulker.lock_on", target.m_5446_().getString()), true);
        } else {
            // No target - just fire straight
            Vec3 viewVec = player.m_20252_(1.0f);
            bullet.m_20256_(viewVec.m_82490_(0.5));
        }

        level.m_7967_(bullet);
        markMorphShot(bullet);
        player.m_5496_(SoundEvents.f_12417_, 1.0f, 1.0f);
    }

    private static void evokerSummonFangs(Player player, boolean spam) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Nearest target within 12 blocks.
        LivingEntity target = findNearestTarget(player, 12.0);

        if (spam) {
            // Spam fangs in a radius around target or player
            Vec3 center = target != null ? target.m_20182_() : player.m_20182_();
            // Ring mode places 15 fangs. Each gets a random angle and a radius uniform between 0.8
            // and 2.8 blocks. The centre is the target found within 12 blocks, or the player when
            // there is none. Every fang sits at the centre's height plus 0.1, whatever the
            // terrain.
            for (int i = 0; i < 15; i++) {
                double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
                double radius = 0.8 + player.m_217043_().m_188500_() * 2.0;
                double fx = center.f_82479_ + Math.cos(angle) * radius;
                double fz = center.f_82481_ + Math.sin(angle) * radius;
                EvokerFangs fangs = EntityType.f_20569_.m_20615_(level);
                if (fangs != null) {
                    fangs.m_6034_(fx, center.f_82480_ + 0.1, fz);
                    fangs.m_36938_(player);
                    level.m_7967_(fangs);
                }
            }
        } else {
            // Summon a row of fangs in the player's facing direction
            Vec3 look = player.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
            // Looking straight up or down leaves almost no horizontal component (length² below
            // 1e-6). The row then falls back to a direction built from yaw, with Mth.f_14074_ =
            // π/180 turning degrees into radians.
            if (flat.m_82556_() < 1.0E-6) {
                float yawRad = player.m_146908_() * Mth.f_14074_;
                flat = new Vec3(-Mth.m_14031_(yawRad), 0.0, Mth.m_14089_(yawRad));
            } else {
                flat = flat.m_82541_();
            }

            // Summon 3 fangs in a row ahead
            for (int i = 1; i <= 3; i++) {
                Vec3 p = player.m_20182_().m_82549_(flat.m_82490_(i * 1.2));
                EvokerFangs fangs = EntityType.f_20569_.m_20615_(level);
                if (fangs != null) {
                    fangs.m_6034_(p.f_82479_, player.m_20186_() + 0.1, p.f_82481_);
                    fangs.m_36938_(player);
                    level.m_7967_(fangs);
                }
            }
        }

        // Sound
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11865_, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    private static void shootBlazeFireball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 viewVec = player.m_20252_(1.0f);
        SmallFireball fireball = EntityType.f_20527_.m_20615_(level);
        if (fireball == null) return;
        fireball.m_5602_(player);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        // The motion is set directly to 1.2 times the view vector, with no spread, starting just
        // below eye height.
        fireball.m_20256_(viewVec.m_82490_(1.2));
        level.m_7967_(fireball);
        markMorphShot(fireball);
    }

    private static void shootGhastFireball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 viewVec = player.m_20252_(1.0f);
        LargeFireball fireball = EntityType.f_20463_.m_20615_(level);
        if (fireball == null) return;
        fireball.m_5602_(player);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        // Slower than the blaze shot, at 0.8 times the view vector.
        fireball.m_20256_(viewVec.m_82490_(0.8));
        level.m_7967_(fireball);
        markMorphShot(fireball);
    }

    private static void shootWitherSkull(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 view = player.m_20252_(1.0f);
        Vec3 eye = new Vec3(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        double horizontal = Math.sqrt(view.f_82479_ * view.f_82479_ + view.f_82481_ * view.f_82481_);
        // right is the horizontal perpendicular (-vz, 0, vx) divided by the horizontal length; a
        // view along +Z gives (-1, 0, 0). When the view is nearly vertical (horizontal length
        // below 0.05), dividing by that length would blow up, so right is rebuilt from yaw
        // instead. Yaw 0 also gives (-1, 0, 0).
        Vec3 right = horizontal < 0.05
                ? new Vec3(-Mth.m_14089_(player.m_146908_() * Mth.f_14074_), 0.0,
                        Mth.m_14031_(player.m_146908_() * Mth.f_14074_))
                : new Vec3(-view.f_82481_ / horizontal, 0.0, view.f_82479_ / horizontal);
        Vec3 aim = eye.m_82549_(view.m_82490_(40.0));
        // Three skulls for head = -1, 0 and 1. The side skulls start 1.25 blocks to each side and
        // 0.35 lower, and all three start 0.75 ahead of the eye. Each aims at the same point 40
        // blocks down the view, so the side skulls converge on it at speed 1.2.
        for (int head = -1; head <= 1; head++) {
            WitherSkull skull = EntityType.f_20498_.m_20615_(level);
            if (skull == null) continue;
            Vec3 spawn = eye.m_82549_(right.m_82490_(1.25 * head))
                    .m_82520_(0, head == 0 ? 0.0 : -0.35, 0)
                    .m_82549_(view.m_82490_(0.75));
            skull.m_5602_(player);
            skull.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            Vec3 dir = aim.m_82546_(spawn);
            // The fallback only applies when a spawn point lies within 0.01 of the aim point,
            // where normalising would have no usable direction.
            if (dir.m_82556_() < 1.0E-4) dir = view;
            skull.m_20256_(dir.m_82541_().m_82490_(1.2));
            level.m_7967_(skull);
            markMorphShot(skull);
        }
    }

    private static void witchThrowPotion(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        LivingEntity target = findNearestTarget(player, 16.0);

        // The potion is thrown even when no target is within 16 blocks; the target only chooses
        // the effects.
        ThrownPotion potion = new ThrownPotion(level, player);
        potion.m_6034_(player.m_20185_(), player.m_20188_() - 0.2, player.m_20189_());
        // The throw uses the player's m_146909_ and yaw (m_146908_) with a -20 offset, speed 0.6
        // and inaccuracy 1.0, so the potion leaves on an arc above the view line.
        potion.m_37251_(player, player.m_146909_(), player.m_146908_(), -20.0f, 0.6f, 1.0f);

        ItemStack potionStack = new ItemStack(Items.f_42736_);
        CompoundTag tag = potionStack.m_41784_();
        ListTag list = new ListTag();

        // If the target's m_21223_ is above half its m_21233_, it gets the poison effect for 160
        // ticks at amplifier 0 plus slowness for 200 ticks at amplifier 1. Otherwise, or when
        // there is no target, it gets poison alone for 200 ticks at amplifier 1. For example, with
        // m_21233_ 20, a value of 12 takes the first branch and 10 takes the second.
        if (target != null && target.m_21223_() > target.m_21233_() * 0.5f) {
            list.add(new MobEffectInstance(MobEffects.f_19614_, 160, 0).m_19555_(new CompoundTag()));
            list.add(new MobEffectInstance(MobEffects.f_19597_, 200, 1).m_19555_(new CompoundTag()));
        } else {
            list.add(new MobEffectInstance(MobEffects.f_19614_, 200, 1).m_19555_(new CompoundTag()));
        }

        // The effects are stored as a CustomPotionEffects list in the stack's tag, and the stack
        // is handed to the thrown potion after the tag is written.
        tag.m_128365_("CustomPotionEffects", list);
        potion.m_37446_(potionStack);
        level.m_7967_(potion);
        markMorphShot(potion);
    }

    private static void witherMeleeAttack(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        // The box is the player's own box widened by 1.2 horizontally and 0.5 vertically. The only
        // filters are the player and liveness, so allies and tamed animals in reach are hit too.
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(1.2, 0.5, 1.2),
                e -> e != player && e.m_6084_());

        for (LivingEntity e : hit) {
            // Every entity in reach takes 3.0 damage and a 200-tick effect at amplifier 1.
            e.m_6469_(player.m_269291_().m_269333_(player), 3.0f);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200, 1));
        }
    }

    private static void poisonMeleeAttack(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        // A slightly smaller reach (1.0 horizontally) than the wither skeleton. Each entity in it
        // takes 2.0 damage and poison for 140 ticks.
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(1.0, 0.5, 1.0),
                e -> e != player && e.m_6084_());

        for (LivingEntity e : hit) {
            e.m_6469_(player.m_269291_().m_269333_(player), 2.0f);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 140, 0));
        }
    }

    private static void vindicatorMeleeBoost(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82377_(1.4, 0.5, 1.4),
                e -> e != player && e.m_6084_());

        for (LivingEntity e : hit) {
            // 4.5 damage to every living entity in the 1.4-widened box, with no ally filter.
            e.m_6469_(player.m_269291_().m_269333_(player), 4.5f);
            // Knock away from the player and slightly up
            Vec3 knock = e.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.4).m_82520_(0, 0.2, 0);
            // The knockback replaces the victim's motion rather than adding to it. It is 0.4 away
            // from the player horizontally and diagonally, plus 0.2 upward.
            e.m_20256_(knock);
        }
    }

    private static void chickenBoostFall(Player player) {
        Vec3 mot = player.m_20184_();
        // Horizontal motion is kept. Vertical motion is raised to at least 0.6, so a faster upward
        // motion already in progress is left alone. This routine has no f_46443_ guard and runs
        // wherever execute is called.
        player.m_20334_(mot.f_82479_, Math.max(mot.f_82480_, 0.6), mot.f_82481_);
        // f_19864_ is raised here as in every routine in this class that sets the player's motion.
        player.f_19864_ = true;
        player.m_5496_(SoundEvents.f_11754_, 1.0f, 1.2f);
    }

    // ── Enderman teleport ─────────────────────────────────────────────────

    /** Cast a 64-block hitscan and teleport the morphed enderman to the
     *  nearest standable spot at the colliding point. Falls back to the
     *  end of the ray when nothing solid is hit. */
    private static void endermanDirectTeleport(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        Vec3 eye      = player.m_20299_(1.0f);
        Vec3 dir      = player.m_20252_(1.0f).m_82541_();
        // The ray runs from the eye to 64 blocks along the unit view vector, clipping against
        // block collision shapes and ignoring fluids.
        Vec3 reach    = eye.m_82549_(dir.m_82490_(64.0));
        BlockHitResult hit = level.m_45547_(
                new ClipContext(
                        eye, reach,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player));

        Vec3 dest;
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            // A block hit looks for a standable cell near the hit face. A miss teleports to the
            // ray end, which can be in mid-air.
            dest = endermanStandableSpot(level, hit);
        } else {
            dest = reach;
        }
        // Null only comes from endermanStandableSpot when none of its ten cells qualified. The
        // teleport is then skipped without a message, but the cooldown of 20 still applies.
        if (dest == null) return;

        // Keep the destination inside the build height and the world border.
        double minY = level.m_141937_() + 1.0;
        double maxY = level.m_151558_() - 2.0;
        WorldBorder wb = level.m_6857_();
        // x and z are clamped half a block inside the world border. y is clamped between one above
        // m_141937_ and two below m_151558_; with m_141937_ at -64, the lowest destination y is
        // -63.
        dest = new Vec3(
                Mth.m_14008_(dest.f_82479_, wb.m_61955_() + 0.5, wb.m_61957_() - 0.5),
                Mth.m_14008_(dest.f_82480_, minY, maxY),
                Mth.m_14008_(dest.f_82481_, wb.m_61956_() + 0.5, wb.m_61958_() - 0.5));

        // The actual move is done by MorphCommonEventHandler, which receives the clamped point.
        MorphCommonEventHandler.morphEndermanTeleportTo(player, dest);
    }

    /** First standable spot at or just below the hit point. Steps down up to
     *  10 blocks so the player picks the surface of whatever they aimed
     *  at. Returns null if no spot was found within reach. */
    private static Vec3 endermanStandableSpot(Level level, BlockHitResult hit) {
        // A mutable copy of the hit block position, moved in place by the steps below.
        BlockPos.MutableBlockPos pos =
                hit.m_82425_().m_122032_();
        // Start in the air beside the face that was hit, above it for a top face.
        pos.m_122173_(hit.m_82434_());
        int minY = level.m_141937_();
        // At most ten cells are checked: the one beside the hit face, then each one below it.
        // Hitting a side face at y = 70 tests y = 70 down to 61, and stops early at the world's
        // bottom.
        for (int i = 0; i < 10; i++) {
            // Stop at the bottom of the world.
            if (pos.m_123342_() <= minY) break;
            if (isEndermanStandable(level, pos)) {
                return Vec3.m_82539_(pos);
            }
            pos.m_122173_(Direction.DOWN);
        }
        return null;
    }

    /**
     * A cell qualifies when the cell below has a non-empty collision shape and both this cell and
     * the one above have empty ones. That means two clear cells over one that is not.
     */
    private static boolean isEndermanStandable(Level level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        BlockPos above = pos.m_7494_();
        return !level.m_8055_(below).m_60812_(level, below).m_83281_()
            && level.m_8055_(pos).m_60812_(level, pos).m_83281_()
            && level.m_8055_(above).m_60812_(level, above).m_83281_();
    }

    // ── Warden Sonic Boom: charged sonic blast ───────────────────────────
    // Two-stage flow:
    //   activate -> wardenSonicBoomCharge: locks a target (if any), sends
    //     the sniff and boom FX packets, plays the warden sounds and
    //     schedules the hit.
    //   WARDEN_CHARGE_TICKS later -> wardenSonicBoom: if the player is
    //     still alive, in the same level and morphed into a warden, damages
    //     every living entity along the beam.
    private static final int WARDEN_CHARGE_TICKS = 38; // ~1.9 s
    /**
     * Used for the lock search, for the no-target beam length and for the squared range check in
     * resolveWardenTarget (30² = 900).
     */
    private static final double WARDEN_LOCK_RANGE = 30.0;

    /** Entity id locked by each player's charge, consumed when the boom fires. */
    private static final Map<UUID, Integer> WARDEN_LOCKED_TARGET = new ConcurrentHashMap<>();
    // Charged booms, each run by tickWardenBoom once the server reaches its tick.
    private static final Map<UUID, TickTask> WARDEN_BOOMS = new ConcurrentHashMap<>();

    /**
     * Starts the sonic boom: locks the entity the player aims at, sniffs,
     * sends the boom FX and sound, and schedules {@link #wardenSonicBoom}
     * after {@link #WARDEN_CHARGE_TICKS} ticks.
     */
    private static void wardenSonicBoomCharge(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Each activation replaces any earlier lock. A miss clears the stale id, so a later boom
        // cannot fall back to a target from a previous charge.
        LivingEntity aim = getTargetEntity(player, WARDEN_LOCK_RANGE);
        if (aim != null) {
            WARDEN_LOCKED_TARGET.put(player.m_20148_(), aim.m_19879_());
        } else {
            WARDEN_LOCKED_TARGET.remove(player.m_20148_());
        }

        // Sniff animation FX + Speed II for the player.
        wardenSniff(player, aim);

        // Boom FX and sound. Packet routes with -1 when no target.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(),
                        aim != null ? aim.m_19879_() : -1, 3));
        // The boom sound plays at activation, about WARDEN_CHARGE_TICKS before any damage.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215772_, SoundSource.PLAYERS, 1.4f, 0.9f);

        // Deal the boom after the charge, unless the player died, changed
        // level or left the warden morph in the meantime.
        if (level instanceof ServerLevel server) {
            MinecraftServer mcServer = server.m_7654_();
            if (mcServer == null) return;
            // Keyed by player UUID. A second activation before the first boom fires replaces the
            // stored task, so only the latest boom runs, though both sniffs and FX packets were
            // already sent. The task is only stored here and runs when tickWardenBoom sees its
            // tick.
            WARDEN_BOOMS.put(player.m_20148_(), new TickTask(
                mcServer.m_129921_() + WARDEN_CHARGE_TICKS, () -> {
                    // The lambda holds the player object and the level captured at activation.
                    // Death or a level change drops the lock and skips the boom.
                    if (!player.m_6084_() || player.m_9236_() != server) {
                        WARDEN_LOCKED_TARGET.remove(player.m_20148_());
                        return;
                    }
                    IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
                    // The morph check happens when the task runs, not when it was scheduled, so
                    // leaving the warden morph during the charge cancels the damage.
                    if (cap == null || cap.getCurrentMorph() != EntityType.f_217015_) {
                        WARDEN_LOCKED_TARGET.remove(player.m_20148_());
                        return;
                    }
                    wardenSonicBoom(player);
                }));
        }
    }

    /**
     * Sniff lead-in: sniff FX packet and sound, Speed II for 8 seconds, and
     * for a locked target a detection packet to the player plus a message.
     */
    private static void wardenSniff(Player player, @Nullable LivingEntity target) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Always animate the sniff. The target id (or -1) tells the client
        // which entity, if any, is locked.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), target != null ? target.m_19879_() : -1, 5));
        // The sniff sound is played whether or not a target was found.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215770_, SoundSource.PLAYERS, 1.5f, 1.0f);

        // Speed II for 8 s.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 160, 1, false, true, true));

        if (target == null) {
            player.m_5661_(
                    Component.m_237115_("morph.ability.warden.sniff_none"), true);
            return;
        }
        // Tell the player's client which entity was detected.
        if (player instanceof ServerPlayer sp) {
            // The detection packet goes only to the activating player, carrying a one-element id
            // array. The message then reports a count of 1.
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new WardenSniffPacket(new int[]{target.m_19879_()}));
        }
        player.m_5661_(
                Component.m_237110_("morph.ability.warden.detected_one", 1), true);
    }

    /** Removes the warden's locked target id and returns the entity if it
     *  is still alive, not a spectator and within {@link #WARDEN_LOCK_RANGE}. */
    @Nullable
    private static LivingEntity resolveWardenTarget(Player player) {
        // The id is removed before it is checked, so it is used at most once even if the entity is
        // gone or out of range.
        Integer id = WARDEN_LOCKED_TARGET.remove(player.m_20148_());
        if (id == null) return null;
        // The id is resolved in the player's current level at boom time. The boom task already
        // requires that to be the level the charge started in.
        Entity e = player.m_9236_().m_6815_(id);
        if (e instanceof LivingEntity le && le.m_6084_() && !le.m_5833_()
                && le.m_20280_(player) <= WARDEN_LOCK_RANGE * WARDEN_LOCK_RANGE) {
            return le;
        }
        return null;
    }

    /** Runs the player's charged sonic boom once the server has reached its tick. */
    public static void tickWardenBoom(ServerPlayer player) {
        TickTask boom = WARDEN_BOOMS.get(player.m_20148_());
        // Runs only once the server tick count reaches the task's m_136254_ tick. The entry is
        // removed before run, so a task cannot run twice.
        if (boom != null && player.f_8924_.m_129921_() >= boom.m_136254_()) {
            WARDEN_BOOMS.remove(player.m_20148_());
            boom.run();
        }
    }

    /**
     * The boom itself. Aims at the locked target, or along the view up to
     * {@link #WARDEN_LOCK_RANGE} when nothing is locked, then damages,
     * blinds and darkens every living entity inside the beam box.
     */
    private static void wardenSonicBoom(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        Vec3 start = player.m_146892_();
        LivingEntity locked = resolveWardenTarget(player);
        Vec3 end;
        if (locked != null) {
            // Aim at the locked target's body centre directly.
            end = locked.m_20191_().m_82399_();
        } else {
            // No target -> fire along the view until the first block.
            Vec3 direction = player.m_20252_(1.0f).m_82541_();
            Vec3 far = start.m_82549_(direction.m_82490_(WARDEN_LOCK_RANGE));
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    start, far,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            // Without a lock, the beam stops at the first collision block, or runs the full 30
            // blocks on a miss.
            end = hit.m_6662_() == HitResult.Type.MISS ? far : hit.m_82450_();
        }

        // The beam is the axis-aligned box spanning start and end, grown by 1 on every side. A
        // diagonal shot therefore covers a wide region: a 30-block shot at 45° horizontally spans
        // about 23 by 23 blocks across.
        AABB beam =
            new AABB(start, end).m_82400_(1.0);
        float damage  = 10.0f;
        LivingEntity nearest = null;
        int hits = 0;
        net.minecraft.world.damagesource.DamageSource src =
                player.m_269291_().m_269285_(player);
        // Every living non-spectator in the box is hit, with no ally filter. A locked target is
        // not treated specially; it is hit only if it lies in the box.
        for (LivingEntity victim : level.m_6443_(
                LivingEntity.class, beam,
                e -> e != player && e.m_6084_() && !e.m_5833_())) {
            victim.m_6469_(src, damage);
            // Blind and darken the victim.
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 160, 0));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 200, 0));
            // The nearest victim by squared distance, used for the FX target when nothing was
            // locked and for the hit message.
            if (nearest == null || victim.m_20280_(player) < nearest.m_20280_(player)) {
                nearest = victim;
            }
            hits++;
        }
        // FX target: the locked entity, else the nearest victim, else -1.
        int fxTarget = locked != null ? locked.m_19879_()
                         : (nearest != null ? nearest.m_19879_() : -1);
        NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new MorphAbilityFxPacket(player.m_19879_(), fxTarget, 0));

        // The hit message names the nearest victim even when the locked target was a different
        // entity. The damage is shown as the integer 10.
        if (hits > 0) {
            player.m_5661_(
                    Component.m_237110_("morph.ability.warden.sonic_hit",
                            nearest != null ? nearest.m_5446_().getString() : "?",
                            (int) damage), true);
        } else {
            player.m_5661_(
                    Component.m_237115_("morph.ability.warden.sonic_miss"), true);
        }
    }

    /** Entity closest to the player's line of sight: first among those the
     *  view ray passes through (within 0.15 rad), then any entity within
     *  0.2 rad of the view direction. */
    @Nullable
    private static LivingEntity getTargetEntity(Player player, double maxDist) {
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(maxDist));

        // Candidates come from a box inflated by maxDist, so this search has no exact distance
        // limit. Only the angle tests decide.
        List<LivingEntity> candidates = player.m_9236_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(maxDist),
                e -> e != player && e.m_6084_() && !e.m_5833_());

        LivingEntity best = null;
        double bestAngle = Double.MAX_VALUE;

        for (LivingEntity e : candidates) {
            // Each candidate's box is grown by 0.3 and clipped against the eye-to-end segment.
            // Only entities the view line actually passes through enter the first pass.
            AABB box = e.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = box.m_82371_(eyePos, endPos);
            if (hit.isPresent()) {
                Vec3 toEntity = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eyePos);
                // acos of the dot product of two unit vectors is the angle between them in
                // radians. 0.15 rad is about 8.6° and 0.2 rad about 11.5°. The angle is measured
                // to the entity's mid-height, not to the clip point.
                double angle = Math.acos(lookVec.m_82526_(toEntity.m_82541_()));
                if (angle < 0.15 && angle < bestAngle) {
                    bestAngle = angle;
                    best = e;
                }
            }
        }

        // Only reached when the first pass found nothing, so bestAngle is still at its maximum.
        // The dot product is clamped to 1 so rounding cannot push acos out of its domain.
        if (best == null) {
            for (LivingEntity e : candidates) {
                Vec3 toEntity = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(eyePos);
                double angle = Math.acos(Math.min(1.0, lookVec.m_82526_(toEntity.m_82541_())));
                if (angle < 0.2 && angle < bestAngle) {
                    bestAngle = angle;
                    best = e;
                }
            }
        }

        return best;
    }

    private static void snowGolemThrowSnowball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        Vec3 lookVec = player.m_20154_();
        Snowball snowball = new Snowball(level, player);
        snowball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        // Launched along the look vector at speed 1.5 with inaccuracy 1.0, from just below eye
        // height.
        snowball.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.5f, 1.0f);

        snowball.m_5602_(player);
        level.m_7967_(snowball);
        markMorphShot(snowball);

        player.m_5496_(SoundEvents.f_12473_, 1.0f, 1.0f);
        player.m_5661_(Component.m_237115_("morph.ability.snow_golem.throw"), true);
    }

    /**
     * The self-heal (4.0 plus regeneration for 100 ticks at amplifier 1) runs without an f_46443_
     * guard. The nearby healing and particles only run when the flag is false.
     */
    private static void axolotlHeal(Player player) {
        Level level = player.m_9236_();
        // Heal self
        player.m_5634_(4.0f); // 2 hearts
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1)); // 5 seconds regen

        player.m_5661_(Component.m_237115_("morph.ability.axolotl.heal_self"), true);
        player.m_5496_(SoundEvents.f_144064_, 1.0f, 1.0f);

        if (!level.f_46443_) {
            // Find nearby players and heal them
            List<Player> nearbyPlayers = level.m_6443_(Player.class,
                    player.m_20191_().m_82400_(5.0),
                    p -> p != player && p.m_6084_() && p.m_20270_(player) <= 5.0);

            for (Player p : nearbyPlayers) {
                p.m_5634_(4.0f); // 2 hearts
                p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1)); // 5 seconds regen
                p.m_5661_(Component.m_237115_("morph.ability.axolotl.heal"), true);
            }

            // Visual effect - particles
            for (int i = 0; i < 20; i++) {
                // Twenty particles scattered in a 6-by-6 square centred on the player, 0 to 4
                // blocks up.
                double x = player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 6.0;
                double y = player.m_20186_() + player.m_217043_().m_188500_() * 4.0;
                double z = player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 6.0;
                level.m_7106_(ParticleTypes.f_123750_, x, y, z, 0.0, 0.1, 0.0);
            }
        }
    }

    // ── Mob abilities ──────────────────────────────────────────────────────

    private static void beePoison(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        // Nothing at all happens without a living, non-allied target within 10 blocks, not even a
        // sound, though execute still sets the cooldown.
        LivingEntity target = findNearestTarget(player, 10.0);
        if (target != null) {
            // The effect is applied before the damage, so a hit that kills the target still
            // receives the 100-tick poison at amplifier 1.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
            target.m_6469_(player.m_269291_().m_269333_(player), 2.0f);
            player.m_5496_(SoundEvents.f_11692_, 1.0f, 1.0f);
            player.m_5661_(Component.m_237115_("morph.ability.bee.poison"), true);
        }
    }

    private static void frogTongueAttack(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        LivingEntity target = findNearestTarget(player, 8.0);
        if (target != null) {
            target.m_6469_(player.m_269291_().m_269333_(player), 3.0f);
            // Knock the target away from the player
            Vec3 knock = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.5);
            // The vertical motion is set to a flat 0.3. Only the horizontal part of the 0.5
            // away-vector is used, and the victim's old motion is replaced.
            target.m_20334_(knock.f_82479_, 0.3, knock.f_82481_);
            player.m_5496_(SoundEvents.f_215697_, 1.0f, 1.0f);
            player.m_5661_(Component.m_237115_("morph.ability.frog.tongue"), true);
        }
    }

    private static void goatRam(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        // Shortest reach of the targeted attacks here, 5 blocks, with 4.0 damage and a 1.5
        // horizontal / 0.5 vertical knockback.
        LivingEntity target = findNearestTarget(player, 5.0);
        if (target != null) {
            target.m_6469_(player.m_269291_().m_269333_(player), 4.0f);
            Vec3 knock = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.5);
            target.m_20334_(knock.f_82479_, 0.5, knock.f_82481_);
            // The ram sound comes from a list. The first entry's m_203334_ is played, and the
            // sound is skipped when the list is empty.
            if (!SoundEvents.f_215702_.isEmpty()) {
                player.m_5496_(SoundEvents.f_215702_.get(0).m_203334_(), 1.0f, 1.0f);
            }
            player.m_5661_(Component.m_237115_("morph.ability.goat.ram"), true);
        }
    }

    private static void pandaSneeze(Player player) {
        Level level = player.m_9236_();
        // There is no f_46443_ guard: the search and effects run wherever execute is called. Every
        // living entity in the 5-block box, allies included, gets slowness for 60 ticks at
        // amplifier 1 and 1.0 damage.
        player.m_5496_(SoundEvents.f_12178_, 1.0f, 1.0f);
        // Nearby entities get slowed and take a little damage
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(5.0), e -> e != player && e.m_6084_());
        for (LivingEntity e : nearby) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
            e.m_6469_(player.m_269291_().m_269333_(player), 1.0f);
        }
        player.m_5661_(Component.m_237115_("morph.ability.panda.sneeze"), true);
    }

    private static void allayLight(Player player) {
        Level level = player.m_9236_();
        // Runs without an f_46443_ guard. The effect lasts 600 ticks, and the 50 particles are
        // spread over a 10-by-10 square, 0 to 5 blocks up.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 600, 0));
        // Visual effect
        for (int i = 0; i < 50; i++) {
            double x = player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 10.0;
            double y = player.m_20186_() + player.m_217043_().m_188500_() * 5.0;
            double z = player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 10.0;
            level.m_7106_(ParticleTypes.f_175827_, x, y, z, 0.0, 0.1, 0.0);
        }
        player.m_5661_(Component.m_237115_("morph.ability.allay.light"), true);
    }

    private static void allayCollect(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        // Only non-empty item stacks within 8 blocks are considered.
        List<ItemEntity> items = level.m_6443_(
                ItemEntity.class,
                player.m_20191_().m_82400_(8.0),
                e -> !e.m_32055_().m_41619_());
        int count = 0;
        for (ItemEntity item : items) {
            // The item entity is removed only when m_36054_ returns true. The count in the message
            // is the number of entities removed, not the number of items.
            if (player.m_150109_().m_36054_(item.m_32055_())) {
                item.m_146870_();
                count++;
            }
        }
        player.m_5496_(SoundEvents.f_215677_, 1.0f, 1.0f);
        player.m_5661_(Component.m_237110_("morph.ability.allay.collect", count), true);
    }

    private static void drownedThrowTrident(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Throw a trident at the nearest target
        LivingEntity target = findNearestTarget(player, 20.0);
        // Without a target within 20 blocks nothing is thrown, and execute still sets the cooldown
        // of 3.
        if (target != null) {
            ThrownTrident trident =
                    new ThrownTrident(level, player,
                            new ItemStack(Items.f_42713_));
            trident.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
            double dx = target.m_20185_() - trident.m_20185_();
            // Aims from just below the eye at the target's m_20227_(1/3). The lift of 0.2 per
            // block of horizontal distance arcs the throw: a target 10 blocks away adds 2 to dy.
            double dy = target.m_20227_(1.0 / 3.0) - trident.m_20186_();
            double dz = target.m_20189_() - trident.m_20189_();
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);
            trident.m_6686_(dx, dy + horizontalDist * 0.2, dz, 1.6f, 1.0f);
            trident.m_5602_(player);
            // DISALLOWED keeps players from picking the thrown trident up.
            trident.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            level.m_7967_(trident);
            markMorphShot(trident);
            player.m_5496_(SoundEvents.f_12520_, 1.0f, 1.0f);
            player.m_5661_(Component.m_237115_("morph.ability.drowned.trident"), true);
        }
    }

    private static void wolfHowl(Player player) {
        Level level = player.m_9236_();
        // Runs without an f_46443_ guard. Every living non-spectator within the 10-block box,
        // allies included, gets slowness for 60 ticks at amplifier 2 and weakness for 60 ticks at
        // amplifier 1.
        player.m_5496_(SoundEvents.f_12620_, 1.0f, 1.0f);
        // Nearby entities get slowed and weakened
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(10.0),
                e -> e != player && e.m_6084_() && !e.m_5833_());
        for (LivingEntity e : nearby) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1));
        }
        player.m_5661_(Component.m_237115_("morph.ability.wolf.howl"), true);
    }

    private static void polarClaw(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        LivingEntity target = findNearestTarget(player, 4.0);
        if (target != null) {
            target.m_6469_(player.m_269291_().m_269333_(player), 6.0f);
            Vec3 knock = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.0);
            target.m_20334_(knock.f_82479_, 0.5, knock.f_82481_);
            player.m_5496_(SoundEvents.f_12285_, 1.0f, 1.0f);
            player.m_5661_(Component.m_237115_("morph.ability.polar.claw"), true);
        }
    }

    public static void phantomDive(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        Vec3 look = player.m_20154_();
        // Dive forward and down.
        player.m_20334_(look.f_82479_ * 1.4, -1.1, look.f_82481_ * 1.4);
        player.f_19864_ = true;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 0, false, false));
        player.m_5496_(SoundEvents.f_12232_, 1.2f, 1.0f);

        LivingEntity target = findNearestTarget(player, 12.0);
        // The motion was just set to -1.1, so the downward check passes at once. Whenever a target
        // exists within 12 blocks, it takes 8.0 damage at activation, not on contact.
        if (target != null && player.m_20184_().f_82480_ < -0.5) {
            target.m_6469_(player.m_269291_().m_269333_(player), 8.0f);
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0));
            player.m_5496_(SoundEvents.f_12228_, 1.0f, 1.0f);
            player.m_5661_(Component.m_237115_("morph.ability.phantom.dive_hit"), true);
        } else {
            player.m_5661_(Component.m_237115_("morph.ability.phantom.dive"), true);
        }
    }

    private static void ravagerRoar(Player player) {
        Level level = player.m_9236_();
        // Runs without an f_46443_ guard, over a 12-block box, allies included. Effects last 100
        // ticks, and the knockback replaces motion with 0.5 horizontal and 0.3 upward.
        player.m_5496_(SoundEvents.f_12363_, 1.0f, 1.0f);
        // Slow and weaken nearby entities
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(12.0),
                e -> e != player && e.m_6084_() && !e.m_5833_());
        for (LivingEntity e : nearby) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
            // Knock back
            Vec3 knock = e.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.5);
            e.m_20334_(knock.f_82479_, 0.3, knock.f_82481_);
        }
        player.m_5661_(Component.m_237115_("morph.ability.ravager.roar"), true);
    }

    private static void illusionerClone(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Summon three short-lived vexes
        for (int i = 0; i < 3; i++) {
            Vex vex = EntityType.f_20491_.m_20615_(level);
            if (vex != null) {
                // Three vexes spread over a 4-by-4 square, two blocks above the player. They get
                // true through m_21561_ and 200 through m_33987_.
                vex.m_6034_(player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 4.0,
                        player.m_20186_() + 2.0,
                        player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 4.0);
                vex.m_21561_(true);
                vex.m_33987_(200);
                // The nearest-target search runs once per vex. With no change between spawns, all
                // three get the same target within 16 blocks.
                LivingEntity target = findNearestTarget(player, 16.0);
                if (target != null) {
                    vex.m_6710_(target);
                }
                level.m_7967_(vex);
            }
        }
        player.m_5496_(SoundEvents.f_12052_, 1.0f, 1.0f);
        player.m_5661_(Component.m_237115_("morph.ability.illusioner.clone"), true);
    }

    private static void enderDragonFireball(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Aim at the nearest target, otherwise along the look direction
        LivingEntity target = findNearestTarget(player, 30.0);
        Vec3 lookVec = player.m_20154_();
        // Spawned just below eye height with motion 1.5. With a target, the direction runs from
        // the player's position to the target's, not from eye to body.
        DragonFireball fireball = new DragonFireball(EntityType.f_20561_, level);
        fireball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        if (target != null) {
            Vec3 toTarget = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.5);
            fireball.m_20256_(toTarget);
        } else {
            fireball.m_20256_(lookVec.m_82490_(1.5));
        }
        fireball.m_5602_(player);
        level.m_7967_(fireball);
        markMorphShot(fireball);
        player.m_5496_(SoundEvents.f_11892_, 1.0f, 1.0f);
        player.m_5661_(Component.m_237115_("morph.ability.dragon.fireball"), true);
    }

    private static void witherShield(Player player) {
        // Two 100-tick effects with particles hidden by the false, false flags, amplifiers 0 and
        // 1. There is no f_46443_ guard.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1, false, false));
        player.m_5496_(SoundEvents.f_12554_, 1.0f, 0.8f);
        player.m_5661_(Component.m_237115_("morph.ability.wither.shield"), true);
    }

    public static void slimeSplit(Player player) {
        // An empty id makes resolveSplitType return null, so this overload always spawns vanilla
        // slimes and shows the split message.
        slimeSplit(player, "");
    }

    /**
     * Spawn four small slimes around the player that target the nearest
     * enemy. A non-empty spawnEntityId overrides the spawned type when it
     * names a Slime subtype; empty / invalid key = vanilla slime.
     */
    public static void slimeSplit(Player player, @Nullable String spawnEntityId) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // A null type means vanilla slimes. Only a resolved non-slime type counts as custom, which
        // suppresses the message below.
        EntityType<?> splitType = resolveSplitType(spawnEntityId);
        boolean custom = splitType != null;

        // Up to four spawns. A null from newSplitMob skips that one without retrying, so fewer
        // than four may appear.
        for (int i = 0; i < 4; i++) {
            Slime slime = newSplitMob(level, splitType);
            if (slime == null) continue;
            // Each slime lands in a 3-by-3 square around the player at the player's height, at
            // size 1.
            slime.m_6034_(
                    player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 3.0,
                    player.m_20186_(),
                    player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 3.0);
            slime.m_7839_(1, true);
            // The owner UUID and a despawn time 200 game ticks ahead are stored in persistent data
            // for other code to read.
            slime.getPersistentData().m_128362_("morph_owner", player.m_20148_());
            slime.getPersistentData().m_128356_("morph_despawn_time", level.m_46467_() + 200);
            // Each slime targets the nearest enemy within 8 blocks, skipping tamed animals and
            // allies. With no enemy, it spawns with no target.
            LivingEntity target = findNearestEnemyTarget(player, 8.0);
            if (target != null) {
                slime.m_6710_(target);
            }
            level.m_7967_(slime);
        }
        player.m_5496_(SoundEvents.f_12387_, 1.0f, 1.0f);
        if (!custom) {
            player.m_5661_(Component.m_237115_("morph.ability.slime.split"), true);
        }
    }

    @Nullable
    private static EntityType<?> resolveSplitType(@Nullable String spawnEntityId) {
        // null and "" both fall back to vanilla.
        if (spawnEntityId == null || spawnEntityId.isEmpty()) return null;
        try {
            // An id that cannot be parsed throws, and the catch turns that into null. The
            // registry's vanilla slime type is also mapped to null, so naming it is treated as not
            // custom.
            ResourceLocation rl = new ResourceLocation(spawnEntityId);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (type == null || type == EntityType.f_20526_) return null;
            return type;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Create one split mob of the resolved type. Falls back to a vanilla
     * slime when no type is set, creation fails, or the created entity is
     * not a Slime (that entity is discarded).
     */
    @Nullable
    private static Slime newSplitMob(Level level, @Nullable EntityType<?> splitType) {
        // A custom type is created and kept only if it is a Slime. Any other entity is discarded
        // before the fallback, and exceptions from creation also fall through.
        if (splitType != null) {
            try {
                Entity created = splitType.m_20615_(level);
                if (created instanceof Slime slime) return slime;
                if (created != null) created.m_146870_();
            } catch (Throwable ignored) { /* fall through to vanilla */ }
        }
        // The vanilla fallback can still return null, which slimeSplit skips.
        return EntityType.f_20526_.m_20615_(level);
    }

    /** Closest living entity within maxDist that is neither a tamed animal
     *  nor an ally of the player. */
    @Nullable
    private static LivingEntity findNearestEnemyTarget(Player source, double maxDist) {
        Level level = source.m_9236_();
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                source.m_20191_().m_82400_(maxDist),
                e -> e != source && e.m_6084_() && !e.m_5833_() && !source.m_7307_(e));
        LivingEntity best = null;
        double bestDistSq = maxDist * maxDist;
        for (LivingEntity c : candidates) {
            // The tamed check is the only step beyond findNearestTarget: tamed animals are never
            // picked. The ally test repeats the one in the query filter.
            if (c instanceof TamableAnimal a && a.m_21824_()) continue;
            if (source.m_7307_(c)) continue;
            double d = c.m_20280_(source);
            if (d < bestDistSq) { bestDistSq = d; best = c; }
        }
        return best;
    }

    private static void vexCharge(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        Vec3 look = player.m_20154_();
        // Motion becomes 1.8 times the look vector's horizontal part, with vertical motion raised
        // to at least 0.15.
        player.m_20334_(look.f_82479_ * 1.8, Math.max(player.m_20184_().f_82480_, 0.15), look.f_82481_ * 1.8);
        player.f_19864_ = true;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, false, false));
        player.m_5496_(SoundEvents.f_12500_, 1.0f, 1.0f);
        // The sweep uses radius 1.8, damage 6.0 and push 0.5. The hit count picks the message.
        int hits = damageInFront(player, 1.8, 6.0f, 0.5);
        abilityMessage(player, hits > 0 ? "morph.ability.vex.charge_hit" : "morph.ability.vex.charge");
    }
    private static void silverfishHide(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Briefly invisible and fast
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 120, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 0, false, false));
        player.m_5496_(SoundEvents.f_12419_, 1.0f, 1.2f);
        player.m_5661_(Component.m_237115_("morph.ability.silverfish.hide"), true);
    }
    private static void snifferDig(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Reads the block under the player's block position, so standing on a slab or a block edge
        // may read a different block than expected.
        BlockPos below = player.m_20183_().m_7495_();
        BlockState state = level.m_8055_(below);

        // Six soil blocks are accepted. Anything else plays the failure sound and message and
        // returns, but execute still applies the cooldown of 30.
        boolean soil = state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_50546_)
                || state.m_60713_(Blocks.f_152549_)
                || state.m_60713_(Blocks.f_220864_);
        if (!soil) {
            player.m_5496_(SoundEvents.f_271283_, 1.0f, 1.0f);
            abilityMessage(player, "morph.ability.sniffer.no_soil");
            return;
        }

        // Dig up one of two random seeds; drop it if the inventory is full.
        player.m_5496_(SoundEvents.f_271438_, 1.0f, 1.0f);
        // A coin flip picks one of the two seed items. If m_36054_ cannot take the stack, it is
        // dropped in the world through m_36176_.
        ItemStack drop = player.m_217043_().m_188499_()
                ? new ItemStack(Items.f_271133_)
                : new ItemStack(Items.f_276594_);
        if (!player.m_150109_().m_36054_(drop)) {
            player.m_36176_(drop, false);
        }
        if (level instanceof ServerLevel sl) {
            // Twelve particles just above the soil block centre, with small horizontal spread.
            sl.m_8767_(ParticleTypes.f_123748_,
                    below.m_123341_() + 0.5, below.m_123342_() + 1.1, below.m_123343_() + 0.5,
                    12, 0.3, 0.2, 0.3, 0.0);
        }
        abilityMessage(player, "morph.ability.sniffer.dig");
    }
    private static void camelDash(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        Vec3 look = player.m_20154_();
        // The strongest of the dashes here: 2.0 times the horizontal look, vertical motion at
        // least 0.2. The sweep uses radius 2.0, damage 4.0 and push 0.9.
        player.m_20334_(look.f_82479_ * 2.0, Math.max(player.m_20184_().f_82480_, 0.2), look.f_82481_ * 2.0);
        player.f_19864_ = true;
        player.m_5496_(SoundEvents.f_244538_, 1.0f, 1.0f);
        int hits = damageInFront(player, 2.0, 4.0f, 0.9);
        abilityMessage(player, hits > 0 ? "morph.ability.camel.dash_hit" : "morph.ability.camel.dash");
    }
    private static void hoglinCharge(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        Vec3 look = player.m_20154_();
        // Motion 1.9 times the horizontal look with vertical motion at least 0.15. The sweep uses
        // radius 2.2, damage 5.0 and the largest push here, 1.1.
        player.m_20334_(look.f_82479_ * 1.9, Math.max(player.m_20184_().f_82480_, 0.15), look.f_82481_ * 1.9);
        player.f_19864_ = true;
        player.m_5496_(SoundEvents.f_11957_, 1.0f, 1.0f);
        int hits = damageInFront(player, 2.2, 5.0f, 1.1);
        abilityMessage(player, hits > 0 ? "morph.ability.hoglin.charge_hit" : "morph.ability.hoglin.charge");
    }
    private static void squidInk(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Ink cloud: blindness in radius
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(5.0),
                e -> e != player && e.m_6084_() && !e.m_5833_());

        for (LivingEntity e : targets) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0, false, true));
        }

        if (level instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123765_,
                    player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(),
                    40, 1.2, 0.6, 1.2, 0.02);
        }
        // Squid squirt with a random pitch.
        player.m_5496_(SoundEvents.f_12441_, 1.0f,
                player.m_217043_().m_188499_() ? 1.0f : 1.2f);
        // The message only tells whether anyone was in range, not how many.
        abilityMessage(player, targets.isEmpty() ? "morph.ability.squid.ink" : "morph.ability.squid.ink_blind");
    }
    private static void rabbitHighJump(Player player) {
        if (player.m_9236_().f_46443_) return;
        Vec3 look = player.m_20154_();
        // Vertical motion is set to a flat 0.85 regardless of current motion. Horizontal motion is
        // 0.7 times the look. The effect lasts 160 ticks at amplifier 1 with particles hidden.
        player.m_20334_(look.f_82479_ * 0.7, 0.85, look.f_82481_ * 0.7);
        player.f_19864_ = true;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 160, 1, false, false));
        player.m_5496_(SoundEvents.f_12354_, 1.0f, 1.0f);
        abilityMessage(player, "morph.ability.rabbit.jump");
    }
    private static void foxPounce(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        Vec3 look = player.m_20154_();
        // The leap sets vertical motion to 0.45 and horizontal to 1.4 times the look. The sweep
        // uses radius 2.0, damage 3.0 and push 0.4, and a hit plays a second sound.
        player.m_20334_(look.f_82479_ * 1.4, 0.45, look.f_82481_ * 1.4);
        player.f_19864_ = true;
        player.m_5496_(SoundEvents.f_11943_, 1.0f, 1.0f);
        int hits = damageInFront(player, 2.0, 3.0f, 0.4);
        if (hits > 0) player.m_5496_(SoundEvents.f_11945_, 1.0f, 1.0f);
        abilityMessage(player, hits > 0 ? "morph.ability.fox.pounce_hit" : "morph.ability.fox.pounce");
    }
    private static void parrotMimic(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;

        // Players are excluded, so only mobs within 16 blocks can be mimicked.
        List<LivingEntity> near = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(16.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));

        SoundEvent toPlay = null;
        if (!near.isEmpty()) {
            // Pick a random nearby mob and play its ambient sound
            // (routed through the shared resolver so any mob key works).
            LivingEntity pick = near.get(player.m_217043_().m_188503_(near.size()));
            toPlay = MobSoundResolver.ambient(pick.m_6095_(), level);
        }
        // The resolver may return null for a mob without a sound. The fixed fallback sound then
        // plays, as it does when no mob is near.
        if (toPlay == null) {
            toPlay = SoundEvents.f_12188_;
        }
        player.m_5496_(toPlay, 1.0f, 1.0f);
        abilityMessage(player, "morph.ability.parrot.mimic");
    }

    // ── Utility ────────────────────────────────────────────────────────────

    @Nullable
    private static LivingEntity findNearestTarget(Player source, double maxDist) {
        Level level = source.m_9236_();
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                source.m_20191_().m_82400_(maxDist),
                e -> e != source && e.m_6084_() && !e.m_5833_() && !source.m_7307_(e));
        // Returns the closest living, non-spectator, non-allied entity strictly within maxDist by
        // squared distance. On ties the earlier list entry wins, and the result is null when none
        // qualifies.
        LivingEntity best = null;
        double bestDistSq = maxDist * maxDist;
        for (LivingEntity c : candidates) {
            double d = c.m_20280_(source);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = c;
            }
        }
        return best;
    }

    private static int damageInFront(Player player, double radius, float damage, double knockback) {
        Level level = player.m_9236_();
        if (level.f_46443_) return 0;
        Vec3 look = player.m_20154_();
        // The search box is the player's box inflated by radius and then extended by radius along
        // the look vector, reaching ahead of the player.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius).m_82369_(look.m_82490_(radius)),
                e -> e != player && e.m_6084_() && !e.m_5833_());
        int hits = 0;
        for (LivingEntity e : targets) {
            Vec3 to = e.m_20182_().m_82546_(player.m_20182_());
            // Entities within 0.1 block of the player's position (squared length below 0.01) are
            // skipped, since no direction can be taken from them.
            if (to.m_82556_() < 1.0e-2) continue;
            to = to.m_82541_();
            // Only entities roughly in front of the player
            if (to.m_82526_(look) < 0.35) continue;
            e.m_6469_(player.m_269291_().m_269333_(player), damage);
            // Unlike the other knockbacks here, this adds to the victim's existing motion: the
            // push toward the victim plus 0.15 upward. f_19864_ is raised on the victim as well.
            e.m_20256_(e.m_20184_().m_82549_(to.m_82490_(knockback)).m_82520_(0, 0.15, 0));
            e.f_19864_ = true;
            hits++;
        }
        return hits;
    }

    private static void abilityMessage(Player player, String key) {
        // The true flag sends the message to the action bar, the same way every direct m_5661_
        // call in this class does.
        player.m_5661_(Component.m_237115_(key), true);
    }
}
