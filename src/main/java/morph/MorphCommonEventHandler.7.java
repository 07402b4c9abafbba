package morph;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.handler.IronGolemMorphHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static handlers for morph-specific behaviour. Per-player state sits in static maps keyed by
 * player UUID, so an entry outlives the player object and is removed only by the paths in this
 * class.
 */
public class MorphCommonEventHandler {

    /**
     * Player UUID to the value of that player's own f_19797_ counter at which the attack window
     * closes. An entry at or below the current count is expired.
     */
    private static final Map<UUID, Integer> FERROUS_ATTACK_UNTIL = new ConcurrentHashMap<>();

    /**
     * Per-tick upkeep, server side only. State is dropped when the morph is not ferrous, the
     * feature is off or the window is not positive, so no stale window carries over. Any exception
     * leaves the map unchanged.
     */
    private static void tickFerrousAttackWindow(Player player, EntityType<?> morphType) {
        if (player == null || player.m_9236_().f_46443_) return;
        UUID id = player.m_20148_();

        if (!isFerrousMorph(morphType)) {
            FERROUS_ATTACK_UNTIL.remove(id);
            return;
        }

        try {
            int now = player.f_19797_;
            int window = Config.FERROUS_REAR_ARMOR_WINDOW_TICKS.get();
            if (!Config.FERROUS_REAR_ARMOR.get() || window <= 0) {
                FERROUS_ATTACK_UNTIL.remove(id);
                return;
            }

            // Each swinging tick restarts the window. For example, a swing at count 100 with
            // window 10 stores 110, and the window stays open through 109.
            if (ferrousSwung(player)) {
                FERROUS_ATTACK_UNTIL.put(id, now + window);
                return;
            }

            // Expired entries are pruned here as well as on read in ferrousInAttackWindow.
            Integer until = FERROUS_ATTACK_UNTIL.get(id);
            if (until == null || until <= now) {
                FERROUS_ATTACK_UNTIL.remove(id);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A swing counts from the f_20911_ flag or from an active ability whose class name contains
     * "Wrought". Any failure in the bridge counts as no swing.
     */
    private static boolean ferrousSwung(Player player) {
        if (player.f_20911_) return true;
        try {
            String active = MowzieAbilityBridge.activeAbilityClassName(player);
            return active != null && active.contains("Wrought");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The window is open only while the stored value is strictly above the current count. An
     * expired entry is removed on read.
     */
    private static boolean ferrousInAttackWindow(Player player) {
        Integer until = FERROUS_ATTACK_UNTIL.get(player.m_20148_());
        if (until == null) return false;
        if (until <= player.f_19797_) {
            FERROUS_ATTACK_UNTIL.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Returns true only when FerrousGuardPolicy.blocksDamage says so. Null inputs, m_5833_, the
     * feature being off, sources in the DamageTypeTags.f_268738_ tag, a non-ferrous morph and any
     * exception all return false, so the damage goes through.
     */
    private static boolean ferrousRearArmorBlocks(Player player, DamageSource source) {
        try {
            if (player == null || source == null) return false;
            if (player.m_5833_()) return false;
            if (!Config.FERROUS_REAR_ARMOR.get()) return false;
            if (source.m_269533_(DamageTypeTags.f_268738_)) return false;

            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null || !isFerrousMorph(cap.getCurrentMorph())) return false;

            boolean attacking = ferrousInAttackWindow(player);
            Entity attacker = source.m_7639_();
            // Only a living attacker other than the player counts. Self-inflicted or attacker-less
            // damage reaches the policy with hasAttacker false.
            boolean hasAttacker = attacker instanceof LivingEntity && attacker != player;
            // The offset is attacker minus player on two axes, plus the player's m_146908_ value.
            // Because of the short-circuit, isRearHit is never called without an attacker.
            boolean rear = hasAttacker
                    && FerrousGuardPolicy.isRearHit(attacker.m_20185_() - player.m_20185_(),
                    attacker.m_20189_() - player.m_20189_(),
                    player.m_146908_());
            return FerrousGuardPolicy.blocksDamage(attacking, hasAttacker, rear);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isGusterMorph(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type)
                .toString().equals("alexsmobs:guster");
    }

    /**
     * Consumes at most one pending release per tick. A non-Berk morph discards any pending
     * release, so it cannot fire after a morph switch. The release is taken before canFire is
     * checked, so a release blocked by the wait is lost, not retried.
     */
    private static void tickBerkChargeShot(Player player, EntityType<?> morphType) {
        try {
            UUID uuid = player.m_20148_();
            String species = BerkChargeSpecies.of(morphType);
            if (species == null) {
                BerkChargeState.discardRelease(uuid);
                return;
            }
            BerkChargeState.refillIfReady(uuid, species);
            int held = BerkChargeState.takeRelease(uuid);
            if (held < 0) return;
            boolean secondary = false;

            if (!BerkChargeState.canFire(uuid, species)) {
                // The remaining value is divided by 1000 and rounded up, so 1200 shows 2 and 1000
                // shows 1.
                player.m_5661_(Component.m_237110_("morph.ability.dragon.series_wait",
                        new Object[]{(int) Math.ceil(BerkChargeState.regenRemaining(uuid) / 1000.0)}), true);
                return;
            }

            float ratio = BerkChargeState.chargeRatio(held);
            if (!ModdedMobAbilityHelper.berkDragonBreath(player, species, secondary, ratio)) {
                player.m_5661_(Component.m_237115_("morph.ability.dragon.none"), true);
                return;
            }
            int left = BerkChargeState.consumeShot(uuid, species);
            // The charge shows as a whole percent: ratio 0.456 gives 46. When no shots are left,
            // the empty-series message shows the fixed value 15.
            player.m_5661_(left > 0
                    ? Component.m_237110_("morph.ability.dragon.chargeshot",
                    new Object[]{Math.round(ratio * 100.0F), left})
                    : Component.m_237110_("morph.ability.dragon.series_empty", new Object[]{15}), true);
            // The cooldown is set only after a shot actually fired.
            MorphManager.setAbilityCooldown(uuid,
                    DragonMorphPolicy.abilityCooldownKey(species, secondary),
                    DragonMorphPolicy.breathCooldownSeconds(DragonMorphPolicy.Kind.BERK, species));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns false only when the species does not belong to the kind, leaving the key to other
     * handlers. A failed breath still returns true, with a message and no cooldown. The m_6144_
     * state selects the secondary ability.
     */
    private static boolean executeDragonAbility(Player player, String species, DragonMorphPolicy.Kind kind) {
        boolean secondary = DragonMorphPolicy.isSecondaryKey(player.m_6144_());
        boolean ok;
        if (kind == DragonMorphPolicy.Kind.BOOK) {
            if (!DragonMorphPolicy.isBookDragon(species)) return false;
            ok = secondary
                    ? ModdedMobAbilityHelper.bookDragonSecondary(player, species)
                    : ModdedMobAbilityHelper.bookDragonBreath(player, species);
        } else {
            if (!DragonMorphPolicy.isBerkDragon(species)) return false;
            ok = ModdedMobAbilityHelper.berkDragonBreath(player, species, secondary);
        }
        if (!ok) {
            player.m_5661_(Component.m_237115_("morph.ability.dragon.none"), true);
            return true;
        }
        player.m_5661_(Component.m_237115_(secondary
                ? "morph.ability.dragon.second" : "morph.ability.dragon.breath"), true);
        MorphManager.setAbilityCooldown(player.m_20148_(),
                DragonMorphPolicy.abilityCooldownKey(species, secondary),
                secondary
                        ? DragonMorphPolicy.secondaryCooldownSeconds(kind, species)
                        : DragonMorphPolicy.breathCooldownSeconds(kind, species));
        return true;
    }

    /**
     * Applied to every living entity on each of its ticks.
     */
    @SubscribeEvent
    public static void onParalyzedLivingTick(LivingEvent.LivingTickEvent event) {
        try {
            BerkMorphState.freezeIfParalyzed(event.getEntity());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancelling keeps a paralyzed entity from being moved by hits.
     */
    @SubscribeEvent
    public static void onParalyzedKnockback(LivingKnockBackEvent event) {
        try {
            if (BerkMorphState.isParalyzed(event.getEntity())) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs once per level per tick, in the END phase and only on the server side.
     */
    @SubscribeEvent
    public static void onParalyzedLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level == null || event.level.f_46443_) return;
        try {
            BerkMorphState.freezeParalyzedIn(event.level);
        } catch (Throwable ignored) {
        }
    }

    // Remaining digest ticks per player before a gronckle morph spits iron.
    private static final Map<UUID, Integer> GRONCKLE_DIGEST = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onGronckleEatWithItem(PlayerInteractEvent.RightClickItem event) {
        gronckleEat(event);
    }

    @SubscribeEvent
    public static void onGronckleEatOnBlock(PlayerInteractEvent.RightClickBlock event) {
        gronckleEat(event);
    }

    /**
     * Shared by the item and block right-click events. Only the main hand, server side, and a
     * dragonsofberk morph that isGronckle accepts take part. The event is cancelled with SUCCESS,
     * so the normal interaction does not run.
     */
    private static void gronckleEat(PlayerInteractEvent event) {
        try {
            Player player = event.getEntity();
            if (player == null || player.m_9236_().f_46443_) return;
            if (event.getHand() != InteractionHand.MAIN_HAND) return;

            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            EntityType<?> type = cap != null ? cap.getCurrentMorph() : null;
            if (type == null) return;
            ResourceLocation morphId =
                    ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (morphId == null || !"dragonsofberk".equals(morphId.m_135827_())) return;
            if (!DragonMorphPolicy.isGronckle(morphId.m_135815_())) return;

            // Checked before the item, so no andesite is used up while one is still digesting.
            if (GRONCKLE_DIGEST.containsKey(player.m_20148_())) return;

            ItemStack stack =
                    player.m_21120_(event.getHand());
            if (stack.m_41619_()) return;
            ResourceLocation itemId =
                    ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (itemId == null || !"minecraft:andesite".equals(itemId.toString())) return;

            stack.m_41774_(1);
            player.m_5496_(SoundEvents.f_11912_, 1.0F, 0.9F);
            player.m_21011_(event.getHand(), true);

            // onGronckleDigest counts this down once per server tick, so the iron comes on the
            // 60th END tick.
            GRONCKLE_DIGEST.put(player.m_20148_(), 60);
            player.m_5661_(Component.m_237115_("morph.gronckle.eat"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onGronckleDigest(TickEvent.ServerTickEvent event) {
        // setValue and remove on this ConcurrentHashMap iterator write through to the map. An
        // entry is removed before the player lookup, so a player who is offline when it expires
        // gets nothing. A failed spit shows no message.
        if (event.phase != TickEvent.Phase.END || GRONCKLE_DIGEST.isEmpty()) return;
        try {
            Iterator<Map.Entry<UUID, Integer>> it =
                    GRONCKLE_DIGEST.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                int left = e.getValue() - 1;
                if (left > 0) {
                    e.setValue(left);
                    continue;
                }
                it.remove();
                ServerPlayer sp =
                        event.getServer() == null ? null
                                : event.getServer().m_6846_().m_11259_(e.getKey());
                if (sp == null) continue;
                if (ModdedMobAbilityHelper.gronckleSpitIron(sp)) {
                    sp.m_5661_(Component.m_237115_("morph.gronckle.iron"), true);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * HIGH priority runs this before normal-priority listeners. An event already cancelled earlier
     * is still respected.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onNadderEatChicken(PlayerInteractEvent.EntityInteract event) {
        nadderEatChicken(event);
    }

    private static void nadderEatChicken(PlayerInteractEvent.EntityInteract event) {
        try {
            if (event.isCanceled()) return;

            Player player = event.getEntity();
            if (player == null || player.m_9236_().f_46443_) return;
            if (event.getHand() != InteractionHand.MAIN_HAND) return;

            Entity target = event.getTarget();
            // Any namespace matches, as long as the id path is exactly "chicken".
            if (!(target instanceof LivingEntity prey)
                    || !prey.m_6084_() || prey.m_213877_()) return;
            ResourceLocation preyId =
                    ForgeRegistries.ENTITY_TYPES.getKey(prey.m_6095_());
            if (preyId == null || !"chicken".equals(preyId.m_135815_())) return;

            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            EntityType<?> type = cap != null ? cap.getCurrentMorph() : null;
            if (type == null) return;
            ResourceLocation morphId =
                    ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (morphId == null || !DragonMorphPolicy.isDeadlyNadder(morphId.m_135815_())) return;

            // The prey is removed outright and leaves no drops from this code. The player then
            // gets f_19596_ for 600 ticks at amplifier 1.
            prey.m_146870_();
            player.m_5496_(SoundEvents.f_11912_, 1.0F, 1.0F);
            player.m_5496_(SoundEvents.f_11753_, 0.7F, 1.15F);
            player.m_21011_(event.getHand(), true);
            // Particles are sent only when the level is a ServerLevel.
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123759_,
                        prey.m_20185_(), prey.m_20186_() + prey.m_20206_() * 0.5, prey.m_20189_(),
                        8, 0.2, 0.2, 0.2, 0.02);
            }
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, 600, 1, false, true, true));

            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onIronGolemLaunchTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        try {
            IronGolemMorphHandler.tickLaunches(event.getServer());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onOwnGasEffect(MobEffectEvent.Applicable event) {
        try {
            if (!(event.getEntity() instanceof Player player)) return;
            if (DragonSelfBreathGuard.blocksOwnGasEffect(player, event.getEffectInstance())) {
                // DENY keeps the effect from being applied at all.
                event.setResult(Event.Result.DENY);
            }
        } catch (Throwable ignored) {
        }
    }

    // Entity id path fragments that mark a mob as a ghost when it is not listed explicitly.
    private static final String[] GHOST_ID_KEYWORDS = {
            "ghost", "spectre", "specter", "wraith", "phantom", "spirit",
            "soul", "banshee", "poltergeist", "apparition", "revenant",
            "wight", "wisp", "haunt", "spook", "shade"
    };

    /**
     * Checked first, so these ids are never ghosts, even when they are listed explicitly or match
     * a keyword.
     */
    private static final Set<String> NON_GHOST_MORPHS = Set.of(
            "minecraft:wither", "minecraft:wither_skull", "minecraft:ender_dragon"
    );

    /**
     * Players whose flags were set by handleGhostPhasing. The reset clears flags only for members,
     * so other players' flags are left alone.
     */
    private static final Set<UUID> GHOST_PHASING = ConcurrentHashMap.newKeySet();

    /**
     * Puff level per player, always 0, 1 or 2.
     */
    private static final Map<UUID, Integer> PUFFER_STATE = new ConcurrentHashMap<>();

    /**
     * Order is exclusions, then the explicit list, then keyword substrings on the id path only. A
     * path merely containing "soul" or "shade" counts.
     */
    public static boolean isGhostMorph(EntityType<?> type) {
        if (type == null) return false;
        ResourceLocation key =
                ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) return false;
        String id = key.toString();
        if (NON_GHOST_MORPHS.contains(id)) return false;
        if (GHOST_MORPHS.contains(id)) return true;
        String path = key.m_135815_();
        for (String keyword : GHOST_ID_KEYWORDS) {
            if (path.contains(keyword)) return true;
        }
        return false;
    }

    /**
     * Sets the flags on every call. Vertical speed is replaced rather than added to: 0.3 up, -0.3
     * down, and 0 when both or neither are held, so the player hovers. Horizontal motion is kept.
     */
    public static void handleGhostPhasing(Player player) {
        try {
            if (player.m_5833_()) {
                resetGhostPhasing(player);
                return;
            }
            player.f_19794_ = true;
            player.m_20242_(true);

            player.m_183634_();

            boolean up = MorphInputState.jumpHeld;
            boolean down = player.m_6144_();
            double vy = 0.0;
            if (up && !down) vy = 0.3;
            else if (down && !up) vy = -0.3;
            Vec3 m = player.m_20184_();
            player.m_20334_(m.f_82479_, vy, m.f_82481_);

            GHOST_PHASING.add(player.m_20148_());
        } catch (Throwable ignored) {
        }
    }

    public static void resetGhostPhasing(Player player) {
        if (player == null) return;
        // Here only the membership is dropped; the flags are not touched.
        if (player.m_5833_()) {
            GHOST_PHASING.remove(player.m_20148_());
            return;
        }
        try {
            if (GHOST_PHASING.remove(player.m_20148_())) {
                player.f_19794_ = false;
                player.m_20242_(false);
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean isGliderMorph(EntityType<?> type) {
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return mobId.equals("alexsmobs:sugar_glider") || mobId.equals("alexsmobs:dropbear");
    }

    public static boolean isBurrowerMorph(EntityType<?> type) {
        if (type == EntityType.f_20523_) return true;
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return mobId.equals("iceandfire:deathworm")
                || mobId.equals("alexsmobs:death_worm");
    }

    /**
     * f_19794_ is true only while m_6144_ holds and there is a solid block at the feet or ahead.
     * It is forced false while m_150110_().f_35937_ is set.
     */
    public static void handleBurrowing(Player player) {
        try {
            if (player.m_5833_()) {
                return;
            }
            if (player.m_150110_().f_35937_) {
                player.f_19794_ = false;
                return;
            }
            boolean shifting = player.m_6144_();
            boolean inSolid = player.m_9236_().m_8055_(player.m_20183_())
                    .m_60804_(player.m_9236_(), player.m_20183_());
            Vec3 look = player.m_20154_();
            Vec3 eye = player.m_20299_(1.0F);
            boolean wallAhead = false;
            // Probe up to three short steps along the view direction for a solid block.
            for (int d = 1; d <= 3; d++) {
                // Probe points lie 0.4, 0.8 and 1.2 blocks from the eye.
                Vec3 p = eye.m_82549_(look.m_82490_(d * 0.4));
                BlockPos pos = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
                if (player.m_9236_().m_8055_(pos).m_60804_(player.m_9236_(), pos)) {
                    wallAhead = true;
                    break;
                }
            }
            boolean burrow = shifting && (wallAhead || inSolid);
            player.f_19794_ = burrow;
            if (burrow) {
                player.m_183634_();
                Vec3 mot = player.m_20184_();
                if (inSolid || wallAhead) {
                    // Horizontal motion is damped to 60%, and vertical motion is held at 0.05 or
                    // more, so the player never sinks: -0.2 becomes 0.05.
                    player.m_20334_(mot.f_82479_ * 0.6, Math.max(mot.f_82480_, 0.05), mot.f_82481_ * 0.6);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Target level is 2 for a live Monster within m_20280_ 16.0, 1 for any other non-player living
     * entity within 42.0, and 0 otherwise. The level moves one step per tick, so going from 0 to 2
     * takes two ticks. It is mirrored to the persistent tag "morph_puff_state".
     */
    private static void tickPufferfish(Player player) {
        try {
            boolean hostileNear = !player.m_9236_().m_6443_(Monster.class, player.m_20191_().m_82400_(4.0),
                    e -> e.m_6084_() && !e.m_5833_() && e.m_20280_(player) < 16.0).isEmpty();
            boolean anyNear = !player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(6.5),
                    e -> e.m_6084_() && e != player && !(e instanceof Player) && e.m_20280_(player) < 42.0).isEmpty();
            int cur = PUFFER_STATE.getOrDefault(player.m_20148_(), 0);
            int target = hostileNear ? 2 : anyNear ? 1 : 0;
            // Puff state moves one step per tick towards the target.
            if (cur < target) cur = Math.min(target, cur + 1);
            else if (cur > target) cur = Math.max(target, cur - 1);
            PUFFER_STATE.put(player.m_20148_(), cur);
            player.getPersistentData().m_128405_("morph_puff_state", cur);
            // At level 2, every 20th tick of the player's counter, all living entities in the box
            // get f_19614_ for 80 ticks at amplifier 0, other players included.
            if (cur == 2 && player.f_19797_ % 20 == 0) {
                for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(3.0), e -> e.m_6084_() && e != player)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void gusterTornadoPush(Player player) {
        try {
            List<LivingEntity> nearby = player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(6.0), e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
            // Distance is measured from a point 1 block above the player's position.
            Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
            for (LivingEntity e : nearby) {
                Vec3 away = e.m_20182_().m_82546_(center);
                double dist = away.m_165924_();
                if (dist < 0.01) {
                    // Entity sits on the center: push it in a random horizontal direction.
                    away = new Vec3(player.m_217043_().m_188500_() - 0.5, 0.0, player.m_217043_().m_188500_() - 0.5);
                    dist = away.m_165924_();
                    if (dist < 0.01) continue;
                }
                Vec3 dir = away.m_82541_();
                // Velocity is set rather than added, the same for every entity in range: 0.5 along
                // the unit direction and 0.75 upward.
                e.m_20334_(dir.f_82479_ * 0.5, 0.75, dir.f_82481_ * 0.5);
                e.f_19864_ = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A config read failure counts as not allowed. When allowed, any non-null player passes,
     * whatever m_7500_ and m_5833_ return.
     */
    static boolean endermanAutoTeleportEnabled(Player player) {
        if (player == null) {
            return false;
        }
        boolean allowInCreative = false;
        try {
            allowInCreative = Config.ENDERMAN_AUTO_TELEPORT_CREATIVE.get();
        } catch (Throwable ignored) {
        }
        if (allowInCreative) {
            return true;
        }
        return !player.m_7500_() && !player.m_5833_();
    }

}
