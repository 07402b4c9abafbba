package morph;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

public class MorphCommonEventHandler {
    /**
     * Only whether a player's UUID is present is checked here. The stored integer is never read in
     * this class.
     */
    private static final Map<UUID,Integer> sugarBoostCooldown = new ConcurrentHashMap<>();
    /**
     * A player with no entry counts as not in stone state, because the lookup defaults to false.
     */
    private static final Map<UUID,Boolean> TROLL_STONE_STATE = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof Player player) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> clearDropsForMorphed(event, cap));
        }
    }

    @SubscribeEvent
    public static void onLivingHurt_SugarBoost(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player) {
            // A hit of zero or less never triggers the sugar heal.
            if (event.getAmount() <= 0) return;
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> applySugarHeal(player, cap));
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath_Sound(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (player.m_9236_().f_46443_) return;
            // Skip if the death sound was already played elsewhere.
            if (MorphSoundHandler.consumeDeathSoundServed(player)) return;
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> playCustomDeathSound(player, cap));
        }
    }

    /**
     * Runs at HIGHEST priority so both helpers see the right click before normal-priority
     * listeners. Both are always called, Hydra first.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHydraRightClickItem(PlayerInteractEvent.RightClickItem event) {
        HydraAbilityHelper.onRightClickItem(event);
        TwilightForestAbilityHelper.onRightClickItem(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLichShieldHurt(LivingHurtEvent event) {
        // Any Throwable from the shield check is swallowed so it never propagates out of this
        // listener.
        try { LichMorphHandler.blockShieldedDamage(event); } catch (Throwable ignored) {}
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLichMeleeBan(LivingHurtEvent event) {
        try {
            if (LichMorphHandler.blocksMeleeDamage(event)) return;
        } catch (Throwable ignored) {}
    }

    private static void endermiteBlink(Player player) {
        if (player.m_9236_().f_46443_) return;
        endermanTeleportSafe(player);
        player.m_5496_(SoundEvents.f_11853_, 1.0f, 1.4f);
        player.m_5661_(Component.m_237115_("morph.ability.endermite.blink"), true);
    }

    private static void playCustomDeathSound(Player player, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
        if (morphType == null) return;
        // Nothing plays unless a morph is active and a death sound is found. Volume and pitch each
        // fall back to 1.0 on their own when no override exists.
        SoundEvent deathSound = MorphSoundHandler.getDeathSound(player);
        if (deathSound == null) return;
        float volume = 1.0f;
        float pitch = 1.0f;
        Float customVol = MorphSoundHandler.getSoundVolume(player);
        Float customPitch = MorphSoundHandler.getSoundPitch(player);
        if (customVol != null) volume = customVol;
        if (customPitch != null) pitch = customPitch;
        player.m_5496_(deathSound, volume, pitch);
    }

    // Players with an active sugar boost heal a little whenever they are hurt.
    private static void applySugarHeal(Player player, IMorphCapability cap) {
        if(sugarBoostCooldown.containsKey(player.m_20148_())) {
            player.m_5634_(4.0f);
            player.m_5661_(Component.m_237110_("morph.message.ability_sugar_effect", new Object[]{4, 2}),true);
        }
    }

    private static void clearDropsForMorphed(LivingDropsEvent event, IMorphCapability cap) {
        // Morphed players drop nothing on death. Unmorphed players keep their normal drops.
        if (cap.getCurrentMorph() != null) event.getDrops().clear();
    }

    /**
     * out is a one-slot out-parameter so the capability lambda can hand back a value. It is left
     * unchanged for non-dragon morphs or a render size of zero or less.
     */
    private static void applyDragonRenderSize(Player player, float[] out, IMorphCapability cap) {
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !MorphVariant.isIceAndFireDragon(m)) return;
        MorphVariant variant = cap.getCurrentVariant();
        MorphVariant.DragonData dd = MorphVariant.dragonDataAtAge(m,
                variant != null && variant.getType() == m ? variant.getNbtData() : null,
                player.m_9236_());
        if (dd != null && dd.renderSize > 0.0f) out[0] = dd.renderSize;
    }

    private static EntityType currentMorphOf(IMorphCapability cap) {
        return cap.getCurrentMorph();
    }

    private static void tryClawGrab(Player player, PlayerInteractEvent.EntityInteract event, IMorphCapability cap) {
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !canClawGrab(m)) return;
        if (!player.m_21205_().m_41619_()) return;
        Entity target = event.getTarget();
        if (McaSupport.isMcaVillager(target)) return;
        if (target instanceof MenuProvider) return;
        if (target instanceof OwnableEntity) return; // any tamed pet / summon
        if (isOwnedByPlayer(target, player)) return;
        if (!(target instanceof LivingEntity)) return;
        LivingEntity livingTarget = (LivingEntity) target;
        // The interaction is cancelled only after every exclusion has passed, so pets, menu
        // entities and owned targets keep their normal interaction.
        event.setCanceled(true);
        grabTarget(player, livingTarget);
    }

    private static void applyGrabCapacity(int[] capacity, IMorphCapability cap) {
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !canClawGrab(m)) return;
        if (!MorphVariant.isIceAndFireDragon(m)) return;
        // Ramp from BASE (age 0.35) to BASE+ADULT_BONUS (at CARRY_CAPACITY_ADULT_AGE).
        float age = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
        int base = Config.CARRY_CAPACITY_BASE.get();
        int bonus = Config.CARRY_CAPACITY_ADULT_BONUS.get();
        double adultAge = Config.CARRY_CAPACITY_ADULT_AGE.get();
        // t is clamped to 0..1. With base 2, bonus 4, adult age 1.0 and age 0.675, t = 0.325/0.65
        // = 0.5 and capacity = 2 + 2 = 4. Ages at or below 0.35 give base only.
        double t = Math.max(0.0, Math.min(1.0, (age - 0.35) / (adultAge - 0.35)));
        capacity[0] = base + (int) Math.round(bonus * t);
    }

    private static void readDragonMorphAndAge(EntityType[] morphOut, float[] age, IMorphCapability cap) {
        // These readers fill one-slot out-parameters and leave the slot as it was when there is no
        // variant or morph.
        morphOut[0] = cap.getCurrentMorph();
        if (cap.getCurrentVariant() != null) age[0] = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
    }

    private static void readDragonAgeFactor(float[] ageFactor, IMorphCapability cap) {
        if (cap.getCurrentVariant() != null) ageFactor[0] = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
    }

    private static void readCarryGrip(CarryCarriers.Grip[] grip, IMorphCapability cap) {
        EntityType<?> m = cap.getCurrentMorph();
        if (m != null) grip[0] = CarryCarriers.grip(m);
    }

    private static void readCarryStyle(CarryCarriers.Style[] style, IMorphCapability cap) {
        EntityType<?> m = cap.getCurrentMorph();
        if (m != null) style[0] = CarryCarriers.style(m);
    }

    private static void handleMorphDamageTaken(LivingHurtEvent event, Player player, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
        PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
        // Player-shaped morphs skip every protection below. After that, each cancel returns at
        // once, so later multipliers never apply to a cancelled hit.
        if (playerMorph != null) return;
        if (morphType == null) return;
        if (CobblemonSupport.isCobblemonType(morphType)) {
            MorphVariant cv = cap.getCurrentVariant();
            // An empty species string is passed when there is no variant.
            String species = cv != null ? CobblemonSupport.speciesIdFromEntityNbt(cv.getNbtData()) : "";
            String cobbleElement = CobblemonSupport.elementFromDamageSource(event.getSource());
            if (CobblemonSupport.absorbsDamage(species, event.getSource())) {
                // Absorbing typings swallow the hit and heal the player by the amount taken.
                event.setCanceled(true);
                // The heal equals the hit's amount before any typing multiplier is applied.
                player.m_5634_(event.getAmount());
                CobblemonSupport.showImmuneFx(player, cobbleElement);
                return;
            }
            if (CobblemonSupport.shouldSurviveLethal(player, species, event.getAmount())) {
                // Survive the killing blow at 1 HP.
                event.setCanceled(true);
                player.m_21153_(1.0f);
                player.m_5496_(SoundEvents.f_11668_, 0.7f, 1.4f);
                return;
            }
            float mult = CobblemonSupport.damageTakenMultiplier(player, species, event.getSource());
            // A multiplier of zero or below means full immunity rather than negative damage.
            if (mult <= 0f) {
                event.setCanceled(true);
                CobblemonSupport.showImmuneFx(player, cobbleElement);
                return;
            }
            if (mult != 1f) event.setAmount(event.getAmount() * mult);
        }
        // Fire-immune morphs ignore fire damage unless a belt restriction blocks it.
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)
                && !BeltRestrictions.blocksFire(player)
                && isFireImmune(morphType, cap.getCurrentVariant())) {
            event.setCanceled(true);
            MorphFireVisual.clear(player);
            return;
        }
        if (isGusterMorph(morphType)
                && event.getSource().m_7640_() != null
                && event.getSource().m_7640_().getClass().getName().contains("SandShot")) {
            event.setCanceled(true);
            return;
        }
        if (isBurrowerMorph(morphType) && event.getSource().m_276093_(DamageTypes.f_268612_)) {
            event.setCanceled(true);
            return;
        }
        if (isGhostMorph(morphType) && event.getSource().m_276093_(DamageTypes.f_268612_)) {
            event.setCanceled(true);
            return;
        }
        if (event.getSource().m_276093_(DamageTypes.f_268671_) && hasFallResistance(morphType)) {
            event.setCanceled(true);
            player.m_183634_();
            return;
        }
        // This projectile check runs before the halving below, so a deflected projectile never
        // reaches the rage roll.
        if (morphType == EntityType.f_217015_ && event.getSource().m_7640_() instanceof Projectile) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("morph.ability.warden.deflect"), true);
            Vec3 knock = player.m_20154_().m_82548_().m_82490_(0.5d);
            player.m_20334_(knock.f_82479_, 0.3d, knock.f_82481_);
            return;
        }
        if (morphType == EntityType.f_217015_) {
            event.setAmount(event.getAmount() * 0.5f);
            // This rolls about 30% of hits. Each living entity in range other than the player gets
            // a 60 tick effect, which is 3 seconds at 20 ticks per second.
            if (player.m_217043_().m_188501_() < 0.3f) {
                List<LivingEntity> nearby = player.m_9236_().m_6443_(
                        LivingEntity.class,
                        player.m_20191_().m_82400_(8.0d),
                        other -> other != player && other.m_6084_() && !other.m_5833_());
                for (LivingEntity e : nearby) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                }
                player.m_5661_(Component.m_237115_("morph.ability.warden.rage"), true);
            }
        }
        if (morphType == EntityType.f_20490_) {
            event.setAmount(event.getAmount() * 0.5f);
            player.m_5661_(Component.m_237115_("morph.ability.turtle.shell"), true);
        }

        if (morphType != null && isTrollMorph(morphType) && TROLL_STONE_STATE.getOrDefault(player.m_20148_(), false)) {
            // This multiplier stacks with earlier ones. For example, 10 damage in stone state
            // becomes 2.
            event.setAmount(event.getAmount() * 0.2f);
        }
        if (morphType == EntityType.f_20566_ && event.getSource().m_7640_() instanceof Projectile) {
            event.setCanceled(true);
            // Projectiles are always cancelled for this morph. The teleport happens only when
            // auto-teleport is enabled.
            if (endermanAutoTeleportEnabled(player)) endermanTeleportSafe(player);
            return;
        }
        if (morphType == EntityType.f_20566_ && shouldTripleEndermanDamage(player, event.getSource())) {
            // For example, 4 damage becomes 12.
            event.setAmount(event.getAmount() * 3f);
        }
        // Fire-immune and magma-walking morphs ignore this damage type unless the belt blocks fire.
        if (event.getSource().m_276093_(DamageTypes.f_268434_)
                && !BeltRestrictions.blocksFire(player)
                && (isFireImmune(morphType) || hasMagmaWalk(morphType))) {
            event.setCanceled(true);
            return;
        }

        // These protections may still cancel the hit or change its amount. The fall check after
        // them runs last.
        handleAlexsMobsProtections(player, morphType, event);

        if (morphType == EntityType.f_20521_ && event.getSource().m_276093_(DamageTypes.f_268671_)) {
            event.setCanceled(true);
            player.m_183634_();
        }
    }

    private static void handleMorphDamageDealt(LivingHurtEvent event, Player attacker, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
        if (morphType == EntityType.f_20458_ && event.getEntity() instanceof LivingEntity) {
            // Husk hits debuff the target.
            LivingEntity target = (LivingEntity) event.getEntity();
            // The first effect lasts 200 ticks at amplifier 1. The second lasts 100 ticks at
            // amplifier 0.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200, 1));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
            attacker.m_5661_(Component.m_237115_("morph.ability.husk.weakness"), true);
        }
        // Cobblemon species typing: elemental hit effects and attack multiplier.
        if (morphType != null && CobblemonSupport.isCobblemonType(morphType)) {
            MorphVariant variant = cap.getCurrentVariant();
            String species = variant != null ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData()) : "";
            CobblemonSupport.applyTypeHitEffects(event.getEntity(), species);
            float cobbleBoost = CobblemonSupport.attackPowerMultiplier(attacker, species);
            // The amount is left untouched when the multiplier is exactly 1.
            if (cobbleBoost != 1f) event.setAmount(event.getAmount() * cobbleBoost);
        }
    }

    // A lethal hit while morphed reverts the player instead of killing them and takes the morph away.
    private static void handleMorphLethalDamage(LivingHurtEvent event, Player player, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
        if (morphType == null) return;
        // Uses the amount as it stands when this runs. A hit equal to current health counts as
        // lethal.
        if (event.getAmount() >= player.m_21223_()) {
            event.setCanceled(true);
            MorphVariant oldVariant = cap.getCurrentVariant();
            cap.clearMorph();
            // Revert the ghost toggle along with the morph.
            GhostModeTogglePacket.deactivate(player);
            if (morphType != null) {
                cap.removeUnlocked(morphType);
                // Purge unlocked variants of the lost type as well.
                for (MorphVariant v : new ArrayList<>(cap.getUnlockedVariants())) {
                    if (v != null && v.getType() == morphType) cap.removeUnlockedVariant(v);
                }
                // The morph is toggled only if it is a favorite, so it always ends up unfavorited.
                if (cap.isFavorite(morphType)) cap.toggleFavorite(morphType);
                MorphMenuScreen.removeRecent(morphType);
            }
            MorphAttributeHandler.clearMorphCompletely(player);
            try { player.m_6210_(); } catch (Throwable ignored) {}
            // Send the cleared state to watchers and to the player explicitly.
            if (player instanceof ServerPlayer sp) {
                SyncMorphPacket watcher = SyncMorphPacket.watcherPacket(
                        sp.m_19879_(), sp.m_20148_(), null, null, null, morphType, oldVariant, null);
                // If no watcher packet is built, only the player receives the update.
                if (watcher != null)
                    NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> sp), watcher);
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), SyncMorphPacket.currentStatePacket(sp, cap));
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants()));
                // This is called after both packets are sent, so the recorded state matches what
                // the client holds.
                CapabilityEvents.markMorphStateSent(sp, cap);
                // Clear the SecurityCraft morph identity mapping.
                SecurityCraftIdentityStore.registerMorphIdentity(sp.m_20148_(), null);
            }
            // For example, health 5 becomes 3. Health 1.5 would go to -0.5 and is raised to 1
            // instead.
            float newHealth = player.m_21223_() - 2.0f;
            if (newHealth <= 0.0f) newHealth = 1.0f;
            player.m_21153_(newHealth);
            playMorphExitFx(player, morphType);
            // Posted only after the state is cleared and synced, so listeners see the player
            // unmorphed.
            MinecraftForge.EVENT_BUS.post(new MorphEvent.Demorph(player));
            // morphType was captured before clearMorph, so the lost morph's name is still
            // available here.
            player.m_5661_(Component.m_237110_("morph.death.reverted", new Object[]{morphType.m_20676_()}).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    private static void extinguishFireImmunity(Player firePlayer, LivingAttackEvent event, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
        // Fire-immune morphs ignore the attack unless a belt restriction blocks fire immunity.
        if (morphType != null
                && !BeltRestrictions.blocksFire(firePlayer)
                && isFireImmune(morphType, cap.getCurrentVariant())) {
            event.setCanceled(true);
            MorphFireVisual.clear(firePlayer);
        }
    }

}
