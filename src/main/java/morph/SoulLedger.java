/*
 * Records the souls of mobs killed by a player wearing the belt into that player's SoulStore,
 * spawns them back as owned mobs, and returns them to the stock when they are recalled or killed
 * by their owner. A spawned soul carries all of its state in persistent NBT tags: owner UUID, mob
 * id, variant, name, amount, gratitude and anger deadlines, and the bound and stock-kept flags.
 * Every handler reads those tags instead of keeping a separate registry. Plain releases take from
 * the stock and stay friendly for GRATITUDE_TICKS, while bound summons take nothing and stay
 * friendly because their gratitude deadline is Long.MAX_VALUE. The targeting, hurt and server-tick
 * handlers keep souls off their owner, send grateful souls after what the owner attacks, and turn
 * struck plain souls against the owner. Each stock change ends with sync, which pushes entries,
 * bans and depleted ids to that player's client.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/** Tracks belt-absorbed souls and the mobs released from them. */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SoulLedger {
	 private static final Logger LOGGER = LogUtils.getLogger();
	 /**
	  * isOwnedSoul treats any entity whose persistent data has TAG_OWNER as a soul, so this key is
	  * what every handler below tests first.
	  */
	 public static final String TAG_OWNER = "morphsofpkg_soul_owner";
	 public static final String TAG_MOB = "morphsofpkg_soul_mob";
	 public static final String TAG_VARIANT = "morphsofpkg_soul_variant";
	 public static final String TAG_NAME = "morphsofpkg_soul_name";
	 public static final String TAG_AMOUNT = "morphsofpkg_soul_amount";
	 /**
	  * Holds an absolute game-tick deadline. Before it a plain soul is friendly, defends its owner
	  * and can be recalled; at or after it, it is left alone.
	  */
	 public static final String TAG_GRATITUDE = "morphsofpkg_soul_gratitude";
	 /**
	  * Absolute tick until which a plain soul that its owner struck keeps targeting that owner.
	  */
	 public static final String TAG_ANGRY = "morphsofpkg_soul_angry";
	 public static final String TAG_BOUND = "morphsofpkg_soul_bound";
	 /**
	  * Set only on bound souls, because release never took them from the stock; their death or
	  * recall must not add them back.
	  */
	 public static final String TAG_STOCK_KEPT = "morphsofpkg_soul_stock_kept";
	 /**
	  * 20 ticks per second times 30 gives 600 ticks. The same spacing is reused between bound
	  * greetings.
	  */
	 public static final int GRATITUDE_TICKS = 20 * 30;
	 /**
	  * Next tick at which a bound soul may greet its owner; the tick handler advances it by
	  * GRATITUDE_TICKS after each greeting.
	  */
	 public static final String TAG_SPEECH = "morphsofpkg_soul_speech";
	 /**
	  * 1200 ticks, one minute of anger.
	  */
	 public static final int ANGRY_TICKS = 20 * 60;
	 /**
	  * Upper bound per release call; a request for 100 spawns at most 32.
	  */
	 public static final int MAX_RELEASE = 32;
	 /**
	  * Wall-clock milliseconds of each player's last accepted release, used for the 250 ms
	  * throttle; a concurrent map because it is static and shared.
	  */
	 private static final Map<UUID, Long> LAST_RELEASE = new ConcurrentHashMap<>();
	 // Per-instance NBT keys left out of stored variants.
	 private static final String[] VOLATILE = {
	         "Pos", "Motion", "Rotation", "UUID", "Health", "HurtTime",
	         "HurtByTimestamp", "DeathTime", "FallDistance", "Fire", "Air",
	         "PortalCooldown", "Invulnerable", "OnGround", "AbsorptionAmount",
	         "Attributes", "Brain", "memories", "Passengers",
	         "Leash", "SleepingX", "SleepingY", "SleepingZ", "Sleeping",
	         "TicksFrozen", "CannotPickUpItems", "persistenceRequired"
	 };
	 /**
	  * Compared against the character length of the variant's text form in variantOf; a larger
	  * variant is stored as empty.
	  */
	 private static final int MAX_VARIANT_BYTES = 8 * 1024;

    private SoulLedger() {
    }

    // ================= public API =================

    /** Absorbs mobs killed by a belt-wearing player and returns summoned souls to their owner. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // Dead players, summoned souls and ordinary mob kills take three separate paths below,
        // tested in that order.
        LivingEntity dead = event.getEntity();
        if (dead == null || dead.m_9236_().m_5776_()) return;

        // A player's death sends their bound souls back instead of absorbing anything.
        if (dead instanceof ServerPlayer deadPlayer) {
            recallBoundSouls(deadPlayer);
            return;
        }

        CompoundTag data = dead.getPersistentData();
        // Summoned souls are handled separately, belt or not.
        if (data.m_128403_(TAG_OWNER)) {
            // killer() also maps a pet or soul to its owning player, so a kill made through them
            // counts for the owner.
            handleSummonedDeath(dead, data, killer(event));
            return;
        }

        // Other player types are never absorbed.
        if (dead instanceof Player) return;

        ServerPlayer player = killer(event);
        if (player == null) return;
        // Absorption happens only while the resolved killer wears the belt.
        if (!SoulBelt.worn(player)) return;

        // MCA villagers need the absorbed staff when that slot is enabled, and must be in the
        // player's family tree; otherwise the player gets an action-bar message and nothing is
        // stored.
        if (McaSupport.isMcaVillager(dead)) {
            if (McaSupport.staffSlotEnabled() && !McaSupport.ownsAbsorbedStaff(player)) {
                player.m_5661_(Component.m_237115_("morph.mca.absorb.item_required"),
                        true);
                return;
            }
            if (!McaSupport.isInFamilyTree(player, dead)) {
                player.m_5661_(Component.m_237115_("morph.mca.absorb.not_family"), true);
                return;
            }
        }

        // An unregistered type gives an empty key, which ends the absorb.
        String key = idOf(dead.m_6095_());
        if (key.isEmpty()) return;
        // A ban on this id or on the wildcard "*" blocks absorbing.
        if (SoulStore.banned(player, key) || SoulStore.banned(player, "*")) return;

        CompoundTag variant = variantOf(dead);
        int amount = SoulAmounts.forType(dead.m_6095_());
        // The client is resynced only when the store reports that something was added.
        if (SoulStore.add(player, key, variant, nameJsonOf(dead), amount) > 0) sync(player);
    }

    private static void handleSummonedDeath(LivingEntity dead, CompoundTag data,
                                            ServerPlayer killer) {
        // Only a soul killed by its own owner goes back into the stock; other deaths, or a missing
        // owner tag, simply drop it.
        UUID owner = data.m_128342_(TAG_OWNER);
        // Only a soul killed by its own owner goes back to the stock.
        if (owner == null || killer == null || !owner.equals(killer.m_20148_())) return;
        String mobId = data.m_128461_(TAG_MOB);
        if (mobId.isEmpty()) return;

        // Works on a copy so that merging live state does not alter the dying entity's tag.
        CompoundTag variant = data.m_128425_(TAG_VARIANT, Tag.TAG_COMPOUND)
                ? data.m_128469_(TAG_VARIANT).m_6426_() : new CompoundTag();
        McaSupport.mergeSoulState(variant, dead);
        String nameJson = data.m_128461_(TAG_NAME);
        // A stored amount below 1 counts as 1, and a missing one defaults to 1.
        int amount = data.m_128441_(TAG_AMOUNT) ? Math.max(1, data.m_128451_(TAG_AMOUNT)) : 1;
        // Bound souls never left the stock, so adding them back would duplicate them; only a
        // resync is needed.
        if (data.m_128471_(TAG_STOCK_KEPT)) {
            sync(killer);
            return;
        }
        SoulStore.addReturning(killer, mobId, variant, nameJson, amount);
        sync(killer);
    }

    /** Summons up to count souls of one type around the player. Plain releases drain the stock;
     *  bound summons are limited by owned souls and never consume one. */
    public static int release(ServerPlayer player, String id, CompoundTag variant, int count,
                              boolean bound) {
        // Null, empty or non-positive requests return 0 before any message or throttle update.
        if (player == null || id == null || id.isEmpty() || count <= 0) return 0;
        if (!SoulBelt.worn(player)) {
            SoulBelt.warn(player, "morph.absorbing.belt_needed");
            return 0;
        }
        if (SoulStore.banned(player, id) || SoulStore.banned(player, "*")) {
            player.m_5661_(Component.m_237115_("morph.souls.banned_msg"), true);
            return 0;
        }

        // A call within 250 ms of the last accepted one returns 0 silently. Rejected calls do not
        // move the timestamp, so repeated spam cannot hold it off forever.
        long now = System.currentTimeMillis();
        Long last = LAST_RELEASE.get(player.m_20148_());
        if (last != null && now - last < 250L) return 0;
        LAST_RELEASE.put(player.m_20148_(), now);

        int want = Math.min(count, MAX_RELEASE);
        // A private copy is used for every spawn and for any refund, so the caller's tag is never
        // changed.
        CompoundTag clean = variant == null ? new CompoundTag() : variant.m_6426_();
        int taken;
        // Bound summons are limited to owned souls not already walking around. With a stock of 5,
        // 3 live bound souls of this id and a request of 4, available is 2 and taken is 2.
        if (bound) {
            int stock = SoulStore.totalOfId(player, id);
            int live = countLiveBound(player, id);
            int available = Math.max(0, stock - live);
            taken = Math.min(want, available);
            if (taken <= 0) {
                player.m_5661_(Component.m_237110_("morph.souls.bound_no_stock", stock), true);
                sync(player);
                return 0;
            }
        } else {
            // take removes up to want souls matching this variant and returns how many it actually
            // removed.
            taken = SoulStore.take(player, id, clean, want);
            if (taken <= 0) {
                player.m_5661_(Component.m_237115_("morph.souls.no_stock"), true);
                sync(player);
                return 0;
            }
        }

        // Each spawn gets its index and the total so that the souls are laid out in a ring.
        int spawned = 0;
        for (int i = 0; i < taken; i++) {
            Entity e = spawn(player, id, clean, i, taken, bound);
            if (e != null) spawned++;
        }
        // For plain releases, souls that failed to spawn are refunded; bound summons took nothing,
        // so they have nothing to refund.
        if (spawned < taken && !bound) SoulStore.addReturning(player, id, clean, "", taken - spawned);
        sync(player);
        // Returns souls actually spawned, which can be below the requested count because of the
        // cap, the stock or spawn failures.
        return spawned;
    }

    // ================= bound-summon book-keeping =================

    /** Bound souls the player already has alive. */
	 private static int countLiveBound(ServerPlayer player, String id) {
	     // Scans every loaded entity in every server level, so the cost grows with world size. It
	     // counts living mobs flagged bound whose owner is this player and whose mob id matches.
	     if (player == null || player.m_20194_() == null || id == null || id.isEmpty()) return 0;
	     int count = 0;
	     for (ServerLevel level : player.m_20194_().m_129785_()) {
	         for (Entity e : level.m_8583_()) {
	             if (!(e instanceof Mob mob) || !mob.m_6084_() || mob.m_213877_()
                     || mob.m_21224_()) continue;
	             CompoundTag data = mob.getPersistentData();
	             if (!data.m_128471_(TAG_BOUND)) continue;
	             if (!player.m_20148_().equals(data.m_128342_(TAG_OWNER))) continue;
	             if (id.equals(data.m_128461_(TAG_MOB))) count++;
			     }
         }
	     return count;
	 }

    // ================= spawning =================

		 private static Entity spawn(ServerPlayer player, String id, CompoundTag variant,
		                             int index, int total, boolean bound) {
		     // A malformed id gives null here and the spawn is skipped.
		     ResourceLocation rl = ResourceLocation.m_135820_(id);
			     if (rl == null) return null;
			     EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(rl);
			     if (type == null) return null;

		     ServerLevel level = player.m_284548_();
		     Entity entity;
	     try {
	         // Any throwable from entity construction is logged and treated as a failed spawn,
	         // which release then refunds for plain souls.
	         entity = type.m_20615_(level);
	     } catch (Throwable t) {
	         LOGGER.warn("[SoulBelt] ruh do\u011furulamad\u0131: {}", id, t);
		         return null;
		     }
		     if (entity == null) return null;

		     // For plain releases, bound markers are removed from the shared variant before it is
		     // loaded, so a soul that was once bound comes back as a plain one. This also changes
		     // the copy that release later refunds.
		     if (!bound) clearSoulMarkers(variant);

	     // An empty variant leaves the fresh entity's defaults. A failure while loading is logged
	     // and the entity still spawns.
	     if (!variant.m_128456_()) {
		         try {
	             entity.m_20258_(variant.m_6426_());
		         } catch (Throwable t) {
	             LOGGER.warn("[SoulBelt] ruh varyasyonu okunamad\u0131: {}", id, t);
	         }
	         if (McaSupport.isMcaVariantNbt(variant) && entity instanceof LivingEntity livingVariant) {
				             try { McaSupport.applyVariant(livingVariant, variant); } catch (Throwable ignored) {}
	         }
	     }

	     // Applied after the variant load, so the stored NBT cannot override these resets;
	     // failures are ignored.
	     if (entity instanceof LivingEntity living) {
		         try {
	             living.m_21153_(living.m_21233_());
	             living.m_7311_(0);
	             living.m_20256_(Vec3.f_82478_);
		         } catch (Throwable ignored) {}
		     }

	     // The stored MCA identity is reused only when no live entity in this level already has
	     // it, so two entities never share the UUID.
	     if (variant.m_128425_("McaUUID", Tag.TAG_STRING)) {
	         try {
	             UUID stored = UUID.fromString(variant.m_128461_("McaUUID"));
	             Entity existing = level.m_8791_(stored);
	             if (existing == null || !existing.m_6084_() || existing.m_213877_())
	                 entity.m_20084_(stored);
	         } catch (Throwable ignored) {}
	     }

	     // Souls are spread evenly around the player, and every 8 souls the ring grows by 0.8
	     // blocks. With total 10, index 3 sits at 108 degrees on radius 1.6, and index 9 on radius
	     // 2.4.
	     double angle = (Math.PI * 2.0 / Math.max(1, total)) * index;
	     double radius = 1.6 + (index / 8) * 0.8;
	     double x = player.m_20185_() + Math.cos(angle) * radius;
		     double z = player.m_20189_() + Math.sin(angle) * radius;
		     double y = player.m_20186_();
		     entity.m_7678_(x, y, z, player.m_146908_(), 0f);

	     // These tags are what the recall, death, targeting and tick logic read back later.
	     CompoundTag data = entity.getPersistentData();
	     data.m_128362_(TAG_OWNER, player.m_20148_());
	     data.m_128359_(TAG_MOB, id);
	     data.m_128359_(TAG_NAME, nameJsonOfType(type));
	     data.m_128405_(TAG_AMOUNT, SoulAmounts.forId(id));
	     // Long.MAX_VALUE means a bound soul never reaches its gratitude deadline, so every
	     // gratitude check treats it as grateful.
	     data.m_128356_(TAG_GRATITUDE, bound ? Long.MAX_VALUE : level.m_46467_() + GRATITUDE_TICKS);
	     if (bound) {
	         data.m_128379_(TAG_BOUND, true);
	         data.m_128379_(TAG_STOCK_KEPT, true);
	     }
	     // A copy is kept so that recall or death can store the same variant again.
	     if (!variant.m_128456_()) data.m_128365_(TAG_VARIANT, variant.m_6426_());
	     entity.m_146915_(true);

	     // Clears whatever the new mob might target before it joins the level.
	     if (entity instanceof Mob mob) {
	         mob.m_21530_();
	         mob.m_6710_(null);
	     }

	     // Bound markers are cleared from the live entity only after it has been added to the
	     // level.
	     level.m_7967_(entity);
	     if (!bound) McaSupport.clearBoundMarkers(entity);
	     McaSupport.onSoulReleased(player, entity, bound);
	     return entity;
	 }

    /** Strips bound-owner markers from a stored variant, including those inside its ForgeData. */
    private static void clearSoulMarkers(CompoundTag tag) {
        // Also removes a nested TAG_VARIANT from ForgeData so stored variants do not pile up
        // copies of themselves, and drops ForgeData when nothing is left in it.
        if (tag == null || tag.m_128456_()) return;
        tag.m_128473_(TAG_BOUND);
        tag.m_128473_("morphsofpkg_bound_owner");
        tag.m_128473_("morphsofpkg_bound_owner_uuid");
        tag.m_128473_("morphsofpkg_bound_tagged");
        tag.m_128473_("morphsofpkg_bound_child");
        if (!tag.m_128425_("ForgeData", Tag.TAG_COMPOUND)) return;
        CompoundTag data = tag.m_128469_("ForgeData");
        data.m_128473_(TAG_BOUND);
        data.m_128473_("morphsofpkg_bound_owner");
        data.m_128473_("morphsofpkg_bound_owner_uuid");
        data.m_128473_("morphsofpkg_bound_tagged");
        data.m_128473_("morphsofpkg_bound_child");
        data.m_128473_(TAG_VARIANT);
        if (data.m_128456_()) tag.m_128473_("ForgeData");
    }

    // ================= recall =================

    /** Returns the player's living bound souls, and those still in their gratitude time, to the stock. */
    public static int recallAll(ServerPlayer player) {
        // Announces the result and also takes plain souls still within their gratitude time.
        return recall(player, true, false);
    }

    /** Returns the player's living bound souls to the stock; used when the player dies. */
    public static int recallBoundSouls(ServerPlayer player) {
        // Silent and limited to bound souls.
        return recall(player, false, true);
    }

		 private static int recall(ServerPlayer player, boolean announce, boolean boundOnly) {
		     if (player == null || player.m_20194_() == null) return 0;
     UUID owner = player.m_20148_();
			 int recalled = 0;
			 int fxBursts = 0;
			 int fxTrails = 0;

     // Walks every loaded level, because souls may have been left in other dimensions.
     for (ServerLevel level : player.m_20194_().m_129785_()) {
	         // Entities are copied to a list first, so discarding souls does not change the
	         // collection being iterated.
	         List<Entity> candidates = new ArrayList<>();
	         level.m_8583_().forEach(candidates::add);
	         for (Entity candidate : candidates) {
	             if (!(candidate instanceof Mob soul) || !isOwnedSoul(soul)
	                     || !soul.m_6084_() || soul.m_213877_() || soul.m_21224_()) continue;
	             CompoundTag data = soul.getPersistentData();
	             if (!owner.equals(data.m_128342_(TAG_OWNER))) continue;
	             boolean bound = data.m_128471_(TAG_BOUND);
	             // With boundOnly set, only bound souls pass. Otherwise bound souls pass, and so
	             // do plain souls whose gratitude has not ended; a plain soul past its deadline is
	             // skipped.
	             if (boundOnly ? !bound : (!bound && level.m_46467_() >= data.m_128454_(TAG_GRATITUDE)))
	                 continue;

	             String mobId = data.m_128461_(TAG_MOB);
	             if (mobId.isEmpty()) continue;
	             CompoundTag variant = data.m_128425_(TAG_VARIANT, Tag.TAG_COMPOUND)
                     ? data.m_128469_(TAG_VARIANT).m_6426_() : new CompoundTag();
	             McaSupport.mergeSoulState(variant, soul);
	             String nameJson = data.m_128461_(TAG_NAME);
	             int amount = data.m_128441_(TAG_AMOUNT) ? Math.max(1, data.m_128451_(TAG_AMOUNT)) : 1;
		             if (!data.m_128471_(TAG_STOCK_KEPT))
		                 SoulStore.addReturning(player, mobId, variant, nameJson, amount);

				             // The running count raises the pitch of each successive recall sound.
				             playRecallSound(level, soul.m_20185_(), soul.m_20186_(), soul.m_20189_(), recalled, 0.45F);
				             double cy = soul.m_20186_() + soul.m_20206_() * 0.55;
				             // Bursts and trails are capped by SoulRecallFx limits however many
				             // souls are recalled; the trail needs the same level and a distance
				             // within 24 blocks, 576 squared.
				             if (fxBursts < SoulRecallFx.MAX_BURSTS) {
				                 SoulRecallFx.burst(level, soul.m_20185_(), cy, soul.m_20189_());
				                 fxBursts++;
				             }
				             if (fxTrails < SoulRecallFx.MAX_TRAILS && level == player.m_284548_()
				                     && soul.m_20280_(player) <= 24.0 * 24.0) {
				                 SoulRecallFx.trail(level, player, soul.m_20185_(), cy, soul.m_20189_());
				                 fxTrails++;
				             }
		             // discard, not kill: no death event fires for the soul
		             soul.m_146870_();
		             recalled++;
		         }
		     }

			     // Sync, chime and arrival effect happen once for the whole batch, and only if
			     // something came back.
			     if (recalled > 0) {
		         sync(player);
		         playRecallChime(player, recalled);
				         SoulRecallFx.arrival(player);
				     }
		     // The recall_none message also receives the count, which is 0 there.
		     if (announce) {
		         Component message = recalled > 0
	                 ? Component.m_237110_("morph.souls.recall_done", recalled)
	                 : Component.m_237110_("morph.souls.recall_none", recalled);
		         player.m_5661_(message, true);
		     }
		     return recalled;
		 }

    /** Return the soul under the crosshair to the player stock. */
    public static int recallOne(ServerPlayer player) {
        if (player == null) return 0;
        Entity target = null;
		        try {
            // The look ray is 8 blocks long and is cut short at the first block hit, so a mob
            // behind a wall cannot be picked.
            double reach = 8.0;
            Vec3 eye = player.m_20299_(1.0f);
            Vec3 look = player.m_20252_(1.0f);
            Vec3 end = eye.m_82549_(look.m_82490_(reach));
            HitResult blockHit =
                    player.m_19907_(reach, 1.0f, false);
            if (blockHit != null && blockHit.m_6662_()
                    != HitResult.Type.MISS)
                end = blockHit.m_82450_();
            // The search box is the player's box swept along the look vector and widened by 1, and
            // only mobs other than the player pass the filter.
            AABB box = player.m_20191_().m_82369_(look.m_82490_(reach)).m_82400_(1.0);
		            EntityHitResult entityHit =
		                    ProjectileUtil.m_37287_(player, eye, end, box,
		                            candidate -> candidate instanceof Mob && candidate != player && candidate.m_6087_(), eye.m_82557_(end));
		            if (entityHit != null) target = entityHit.m_82443_();
		        } catch (Throwable ignored) {}

        if (target instanceof Mob soul && isOwnedSoul(soul)
                && soul.m_6084_() && !soul.m_213877_() && !soul.m_21224_()) {
            CompoundTag data = soul.getPersistentData();
		            // A soul owned by someone else is refused with the same message as missing the
		            // aim, and is logged.
		            if (!player.m_20148_().equals(data.m_128342_(TAG_OWNER))) {
		                LOGGER.info("[SoulBelt] geri cagirma: ruh baska bir oyuncuya ait ({})",
		                        EntityType.m_20613_(soul.m_6095_()));
		                player.m_5661_(Component.m_237115_("morph.souls.recall_look"), true);
		                return 0;
		            }
		            boolean bound = data.m_128471_(TAG_BOUND);
		            // A plain soul past its gratitude time can no longer be recalled; bound souls
		            // always can.
		            if (!bound && soul.m_9236_().m_46467_() >= data.m_128454_(TAG_GRATITUDE)) {
		                player.m_5661_(Component.m_237115_("morph.souls.recall_too_late"), true);
		                return 0;
	            }
            String mobId = data.m_128461_(TAG_MOB);
		            if (mobId.isEmpty()) {
		                player.m_5661_(Component.m_237115_("morph.souls.recall_none"), true);
		                return 0;
		            }

            CompoundTag variant = data.m_128425_(TAG_VARIANT, Tag.TAG_COMPOUND)
                    ? data.m_128469_(TAG_VARIANT).m_6426_() : new CompoundTag();
            McaSupport.mergeSoulState(variant, soul);
		            String nameJson = data.m_128461_(TAG_NAME);
		            int amount = data.m_128441_(TAG_AMOUNT) ? Math.max(1, data.m_128451_(TAG_AMOUNT)) : 1;
			            // The position is captured before the discard below so that the effects
			            // play where the soul stood.
			            double x = soul.m_20185_();
			            double y = soul.m_20186_();
			            double z = soul.m_20189_();
		            // As in recall, stock-kept bound souls are not added a second time.
		            if (!data.m_128471_(TAG_STOCK_KEPT))
		                SoulStore.addReturning(player, mobId, variant, nameJson, amount);

				            if (soul.m_9236_() instanceof ServerLevel level) {
				                playRecallSound(level, x, y, z, 0, 1.0F);
				                double cy = y + soul.m_20206_() * 0.55;
				                SoulRecallFx.burst(level, x, cy, z);
				                SoulRecallFx.trail(level, player, x, cy, z);
					            }
				            // Discarded rather than killed, so onDeath does not run for it.
				            soul.m_146870_();
			            SoulRecallFx.arrival(player);
			            sync(player);
			            playRecallChime(player, 1);
			            player.m_5661_(Component.m_237115_("morph.souls.recall_single"), true);
		            return 1;
		        }
		        if (target == null) {
		            LOGGER.info("[SoulBelt] geri cagirma: nisan alinan canli yok");
	        } else {
	            LOGGER.info("[SoulBelt] geri cagirma hedefi uygun degil: tur={} sahipli={} canli={}",
	                    EntityType.m_20613_(target.m_6095_()), isOwnedSoul(target), target.m_6084_());
	        }
		        player.m_5661_(Component.m_237115_("morph.souls.recall_look"), true);
		        return 0;
		    }

			    /**
			     * rise = min(0.45, index * 0.04); index 5 gives 0.2, so pitches 1.35 and 1.65.
			     * From index 12 on, the rise stays at 0.45.
			     */
			    private static void playRecallSound(ServerLevel level, double x, double y, double z,
			                                        int index, float volume) {
			        if (level == null) return;
		        try {
		            float rise = Math.min(0.45F, index * 0.04F);
			            level.m_6263_(null, x, y, z, SoundEvents.f_12404_,
	                    SoundSource.PLAYERS, volume, 1.15F + rise);
		            level.m_6263_(null, x, y, z, SoundEvents.f_144243_,
	                    SoundSource.PLAYERS, volume * 0.65F, 1.45F + rise);
		        } catch (Throwable ignored) {
		        }
		    }

			    /**
			     * pitch = min(1.8, 1.2 + min(6, count) * 0.06); a count of 3 gives 1.38, and 6 or
			     * more gives 1.56.
			     */
			    private static void playRecallChime(ServerPlayer player, int count) {
			        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
		        try {
		            float pitch = Math.min(1.8F, 1.2F + Math.min(6, count) * 0.06F);
			            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
	                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.35F, pitch);
		        } catch (Throwable ignored) {
		        }
		    }

    // ================= aggro & hostility =================

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        LivingEntity living = event.getEntity();
        if (living == null || living.m_9236_().m_5776_()) return;
        CompoundTag data = living.getPersistentData();
        // Only souls are affected, and plain souls only while grateful, as the next lines check.
        if (!data.m_128403_(TAG_OWNER)) return;
        long now = living.m_9236_().m_46467_();
        boolean bound = data.m_128471_(TAG_BOUND);
        // Past gratitude, a plain soul may target anything, including its owner.
        if (!bound && now >= data.m_128454_(TAG_GRATITUDE)) return;

        UUID owner = data.m_128342_(TAG_OWNER);
        LivingEntity target = event.getNewTarget();
        if (owner == null || target == null) return;
        // Cancels targeting of the owner and of the owner's tamed animals.
        if (owner.equals(target.m_20148_())) { event.setCanceled(true); return; }
        if (target instanceof OwnableEntity ownable && owner.equals(ownable.m_21805_())) {
            event.setCanceled(true);
            return;
        }
        // Also cancels targeting of any soul, whoever owns it.
        if (isOwnedSoul(target)) event.setCanceled(true);
    }

    /** Shields owners from their own souls, angers souls their owner strikes, and sends
     *  grateful souls after whatever their owner hurts. */
			 @SubscribeEvent
			 public static void onHurt(LivingHurtEvent event) {
			     LivingEntity victim = event.getEntity();
			     if (victim == null || victim.m_9236_().m_5776_()) return;

			     // Owner protection: the damage is traced back through projectiles and clouds,
			     // first from the attacking source and then from the direct one, and cancelled if
			     // it comes from a shielded soul of this player.
			     if (victim instanceof Player protectedOwner) {
			         Entity responsible = responsibleEntityOf(event.getSource().m_7639_());
			         if (responsible == null) responsible = responsibleEntityOf(event.getSource().m_7640_());
			         if (isShieldedSoulOf(responsible, protectedOwner)) {
			             event.setCanceled(true);
			             return;
			         }
			     }

			     // All later handling applies only when a player dealt the damage.
			     Entity attackerEntity = event.getSource().m_7639_();
			     if (!(attackerEntity instanceof Player attacker)) return;

			     CompoundTag victimData = victim.getPersistentData();
			     boolean victimIsSoul = victimData.m_128403_(TAG_OWNER);
			     long now = victim.m_9236_().m_46467_();

			     if (victimIsSoul) {
			         boolean bound = victimData.m_128471_(TAG_BOUND);
			         if (!bound && now >= victimData.m_128454_(TAG_GRATITUDE)) return;
			         UUID owner = victimData.m_128342_(TAG_OWNER);
			         if (owner == null) return;
			         CompoundTag attackerData = attacker.getPersistentData();
			         if (isOwnedSoul(attacker) && owner.equals(attackerData.m_128342_(TAG_OWNER))) {
			             event.setCanceled(true);
			             return;
			         }
	         // Only the soul's own owner hitting it triggers anger.
	         if (!owner.equals(attacker.m_20148_())) return;
	         if (bound) return; // bound souls never turn on their owner
	         String type = victimData.m_128461_(TAG_MOB);
	         // The struck soul turns against the owner for ANGRY_TICKS. The tick handler then
	         // makes it chase the owner.
	         victimData.m_128356_(TAG_ANGRY, now + ANGRY_TICKS);
	         if (victim.m_9236_() instanceof ServerLevel level && !type.isEmpty()) {
			             // Anger spreads to this owner's grateful souls of the same mob id within
			             // 64 blocks, including the struck soul itself, which then also targets
			             // the attacker.
			             List<Mob> sameOwner = level.m_6443_(Mob.class, victim.m_20191_().m_82400_(64.0), SoulLedger::isOwnedSoul);
			             for (Mob other : sameOwner) {
		                 CompoundTag otherData = other.getPersistentData();
		                 if (!owner.equals(otherData.m_128342_(TAG_OWNER))) continue;
		                 if (now >= otherData.m_128454_(TAG_GRATITUDE)) continue;
	                 if (!type.equals(otherData.m_128461_(TAG_MOB))) continue;
		                 otherData.m_128356_(TAG_ANGRY, now + ANGRY_TICKS);
		                 other.m_6710_(attacker);
		             }
		         }
		     } else {
		         // When a player hits a non-player mob, that player's grateful souls within 48
		         // blocks turn on the mob.
		         if (victim instanceof Player) return;
		         if (!(victim.m_9236_() instanceof ServerLevel level)) return;
			         List<Mob> souls = level.m_6443_(Mob.class, victim.m_20191_().m_82400_(48.0), SoulLedger::isOwnedSoul);
			         for (Mob soul : souls) {
			             CompoundTag data = soul.getPersistentData();
		             if (!attacker.m_20148_().equals(data.m_128342_(TAG_OWNER))) continue;
		             if (now >= data.m_128454_(TAG_GRATITUDE)) continue;
			             soul.m_6710_(victim);
		         }
		     }
	 }

    /** Sends the attacker's grateful souls after the mob the player strikes. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerAttackEntity(AttackEntityEvent event) {
        // Runs at lowest priority and respects cancellation, so an attack blocked by another
        // handler does not rally souls.
        if (event.isCanceled()) return;
        Player attacker = event.getEntity();
        if (attacker == null || attacker.m_9236_().m_5776_()) return;
        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity victim)) return;
        if (victim instanceof Player) return;
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;

        long now = level.m_46467_();
        CompoundTag victimData = victim.getPersistentData();
        // Striking one's own soul is left to onHurt's anger logic.
        if (victimData.m_128403_(TAG_OWNER)
                && attacker.m_20148_().equals(victimData.m_128342_(TAG_OWNER))) {
            return;
        }

			        // The same rally as in onHurt, but it fires when the attack starts, even if no
			        // damage follows.
			        List<Mob> souls = level.m_6443_(Mob.class, victim.m_20191_().m_82400_(48.0), SoulLedger::isOwnedSoul);
			        for (Mob soul : souls) {
			            CompoundTag data = soul.getPersistentData();
		            if (!attacker.m_20148_().equals(data.m_128342_(TAG_OWNER))) continue;
		            if (now >= data.m_128454_(TAG_GRATITUDE)) continue;
			            soul.m_6710_(victim);
		        }
		    }

    // ================= upkeep =================

	 @SubscribeEvent
	 public static void onServerTick(TickEvent.ServerTickEvent event) {
	     if (event.phase != TickEvent.Phase.END) return;
	     MinecraftServer server = event.getServer();
			     // Runs on the end phase of every tenth server tick.
			     if (server == null || server.m_129921_() % 10 != 0) return; // twice a second

	     for (ServerPlayer player : server.m_6846_().m_11314_()) {
	         if (!(player.m_9236_() instanceof ServerLevel level)) continue;
	         UUID owner = player.m_20148_();
	         // Only souls in the owner's current level within 48 blocks of the owner are managed;
	         // farther ones keep their last orders.
	         List<Mob> souls = level.m_6443_(Mob.class, player.m_20191_().m_82400_(48.0), SoulLedger::isOwnedSoul);
			         long now = level.m_46467_();
			         for (Mob soul : souls) {
			             CompoundTag data = soul.getPersistentData();
	             if (!owner.equals(data.m_128342_(TAG_OWNER))) continue;
	             boolean bound = data.m_128471_(TAG_BOUND);
		             // Once a plain soul's gratitude ends, the flag set at spawn is cleared and
		             // the soul is no longer managed.
		             if (!bound && now >= data.m_128454_(TAG_GRATITUDE)) {
		                 if (soul.m_142038_()) soul.m_146915_(false);
		                 continue;
		             }

					             // This MCA upkeep for bound villagers runs only when the level
					             // time is a multiple of 20.
					             if (bound && McaSupport.isMcaVillager(soul) && now % 20L == 0L) {
					                 McaSupport.setBoundHearts(player, soul, 1_000_000);
			                 McaSupport.setPanicking(soul, false);
			                 McaSupport.ensureBoundMarriage(player, soul);
			             }
		             // A bound MCA villager within 8 blocks greets its owner at most once every
		             // GRATITUDE_TICKS.
		             if (bound && now >= data.m_128454_(TAG_SPEECH)
	                     && soul.m_20280_(player) <= 8.0 * 8.0
	                     && McaSupport.isMcaVillager(soul)) {
	                 data.m_128356_(TAG_SPEECH, now + GRATITUDE_TICKS);
			                 player.m_5661_(Component.m_237110_("morph.souls.bound_greeting",
	                         McaSupport.displayNameOf(soul)), true);
		             }

		             // An angry plain soul keeps or regains the owner as its target until
		             // TAG_ANGRY passes.
		             if (!bound && now < data.m_128454_(TAG_ANGRY)) {
		                 if (soul.m_5448_() != player) soul.m_6710_(player);
	                 continue;
	             }
	             // A soul that already has a living target is left to fight it.
	             if (soul.m_5448_() != null && soul.m_5448_().m_6084_()) continue;

	             // An idle bound soul follows its owner: it teleports when more than 32 blocks
	             // away and paths at speed 1.0 when more than 4 away.
	             if (bound) {
	                 double distSq = soul.m_20280_(player);
	                 if (distSq > 32.0 * 32.0) soul.m_6021_(player.m_20185_(), player.m_20186_(), player.m_20189_());
	                 else if (distSq > 4.0 * 4.0) soul.m_21573_().m_5624_(player, 1.0);
		                 continue;
		             }

	             // An idle grateful plain soul hunts the nearest valid prey.
	             LivingEntity prey = nearestPrey(level, soul, owner);
	             if (prey != null) soul.m_6710_(prey);
	         }
	     }
	 }

    private static LivingEntity nearestPrey(ServerLevel level, Mob soul, UUID owner) {
        // Candidates within 12 blocks exclude the owner, every soul and the owner's tamed animals;
        // other players remain valid. Returns null when none qualify.
        List<LivingEntity> around = level.m_6443_(LivingEntity.class,
				                soul.m_20191_().m_82400_(12.0),
				                e -> e.m_6084_()
				                        && e != soul
	                        && !owner.equals(e.m_20148_())
	                        && !isOwnedSoul(e)
	                        && !(e instanceof OwnableEntity ownable && owner.equals(ownable.m_21805_())));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : around) {
            // Squared distance is enough to compare which candidate is nearest.
            double d = candidate.m_20280_(soul);
            if (d < bestDist) { bestDist = d; best = candidate; }
        }
        return best;
    }

    public static boolean isOwnedSoul(Entity entity) {
        return entity != null && entity.getPersistentData().m_128403_(TAG_OWNER);
	  }

	  /** True when the candidate is one of the owner's souls in the same level that is
	   *  bound or still in its gratitude time. */
	  public static boolean isShieldedSoulOf(Entity candidate, Player owner) {
	      // The shield also requires the soul to be in the owner's level.
	      if (!(candidate instanceof Mob soul) || owner == null) return false;
	      if (soul.m_9236_() != owner.m_9236_()) return false;
	      CompoundTag data = soul.getPersistentData();
	      if (!data.m_128403_(TAG_OWNER)
	              || !owner.m_20148_().equals(data.m_128342_(TAG_OWNER))) return false;
	      if (data.m_128471_(TAG_BOUND)) return true;
	      return soul.m_9236_().m_46467_() < data.m_128454_(TAG_GRATITUDE);
	  }

	  /** Resolve projectiles and effect clouds to the entity that owns them,
	   *  following at most four links. */
	  public static Entity responsibleEntityOf(Entity source) {
	      // An arrow resolves to its shooter and a cloud to its owner. It stops after 4 hops, at a
	      // self-owner or at a non-projectile, so a plain entity comes back unchanged and null
	      // stays null.
	      Entity current = source;
	      for (int depth = 0; depth < 4 && current != null; depth++) {
	          Entity next = null;
	          if (current instanceof Projectile projectile) next = projectile.m_19749_();
	          else if (current instanceof AreaEffectCloud cloud) next = cloud.m_19749_();
	          if (next == null || next == current) break;
	          current = next;
	      }
	      return current;
	  }

	  /** Whether a non-beneficial effect from one of the player's shielded souls
	   *  should be kept off that player. */
	  public static boolean shouldBlockSoulEffect(LivingEntity target, Entity source,
	                                              MobEffectInstance effect) {
	      if (target == null || effect == null || target.m_9236_().m_5776_()) return false;
	      if (!(target instanceof Player owner)) return false;
	      try {
	          // Effects flagged beneficial are allowed through, and an error while checking the
	          // effect also lets it through.
	          if (effect.m_19544_() != null && effect.m_19544_().m_19486_()) return false;
	      } catch (Throwable ignored) { return false; }
	      return isShieldedSoulOf(responsibleEntityOf(source), owner);
	  }

	  // ================= helpers =================

	 static ServerPlayer killer(LivingDeathEvent event) {
	     // The direct attacking entity comes first and the direct source is the fallback. A pet or
	     // soul maps to its owner, but only if that owner is online; otherwise the result is null.
	     Entity attacker = event.getSource().m_7639_();
	     if (attacker == null) attacker = event.getSource().m_7640_();
	     if (attacker instanceof ServerPlayer sp) return sp;
	     UUID owner = ownerOf(attacker);
	     if (owner == null) return null;
		     MinecraftServer server = attacker == null ? null : attacker.m_20194_();
		     return server == null ? null : server.m_6846_().m_11259_(owner);
		 }

	 private static UUID ownerOf(Entity attacker) {
	     if (attacker == null) return null;
	     CompoundTag data = attacker.getPersistentData();
	     // The soul tag takes priority over tamed ownership.
	     if (data.m_128403_(TAG_OWNER)) return data.m_128342_(TAG_OWNER);
	     if (attacker instanceof OwnableEntity ownable) return ownable.m_21805_();
	     return null;
	 }

    /** Parses a JSON component, falling back to plain text. */
    public static Component nameComponent(String nameJson, String fallback) {
        if (nameJson != null && !nameJson.isEmpty()) {
            try {
                Component parsed = Component.Serializer.m_130701_(nameJson);
                if (parsed != null) return parsed;
            } catch (Throwable ignored) {}
        }
        // Unparseable or empty JSON falls back to literal text, and a null fallback shows "?".
        return Component.m_237113_(fallback == null ? "?" : fallback);
    }

	 /**
	  * Souls that spawn from an empty variant keep their type's defaults.
	  */
	 public static CompoundTag variantOf(LivingEntity entity) {
	     // MCA villagers use their own variant extractor; other entities keep
	     // their saved NBT minus the volatile keys.
	     if (McaSupport.isMcaVillager(entity)) {
	         try {
	             CompoundTag mca = MorphVariant.extractVariantNBT(entity);
	             if (mca != null && !mca.m_128456_()) return mca;
	         } catch (Throwable ignored) {}
	     }
		     try {
		         // The entity's full save is copied key by key, leaving out VOLATILE keys, so
		         // position, UUID, health and similar values do not follow the soul.
		         CompoundTag full = entity.m_20240_(new CompoundTag());
		         CompoundTag out = new CompoundTag();
			         for (String key : full.m_128431_()) {
			             if (isVolatile(key)) continue;
			             Tag value = full.m_128423_(key);
			             if (value != null) out.m_128365_(key, value.m_6426_());
		         }
		         if (out.toString().length() > MAX_VARIANT_BYTES) return new CompoundTag();
		         return out;
		     } catch (Throwable t) {
	         return new CompoundTag();
	     }
		 }

	 /**
	  * Linear scan over the 27 VOLATILE keys.
	  */
	 private static boolean isVolatile(String key) {
		     for (String v : VOLATILE) if (v.equals(key)) return true;
		     return false;
		 }

	 /**
	  * Prefers the MCA display name as literal text, then a custom name, then the type's
	  * translation key.
	  */
	 public static String nameJsonOf(LivingEntity entity) {
	     if (McaSupport.isMcaVillager(entity)) {
	         try {
	             return Component.Serializer.m_130703_(
	                     Component.m_237113_(McaSupport.displayNameOf(entity)));
	         } catch (Throwable ignored) {}
	     }
	     if (entity.m_8077_() && entity.m_7770_() != null)
	         return Component.Serializer.m_130703_(entity.m_7770_());
	     return nameJsonOfType(entity.m_6095_());
	 }

	 public static String nameJsonOfType(EntityType<?> type) {
	     ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
	     if (id == null) return "{}";
	     // For example, minecraft:zombie becomes the translatable entity.minecraft.zombie. An
	     // unknown type returns "{}".
	     String path = "entity." + id.m_135827_() + "." + id.m_135815_();
	     return Component.Serializer.m_130703_(Component.m_237115_(path));
	 }

	 public static String idOf(EntityType<?> type) {
	     // Returns an empty string for a null or unregistered type; callers treat that as "skip".
	     if (type == null) return "";
	     ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
	     return id == null ? "" : id.toString();
	 }

    public static void sync(ServerPlayer player) {
        if (player == null) return;
        try {
            // Sends the full entries, bans and depleted ids to this player only. A send failure is
            // logged at debug level and otherwise ignored.
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncSoulsPacket(SoulStore.entries(player), SoulStore.bans(player),
                            SoulStore.depletedIds(player)));
        } catch (Throwable t) {
            LOGGER.debug("[SoulBelt] ruh senkronu yap\u0131lamad\u0131", t);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A fresh login gets the stored souls pushed at once so the client list starts filled.
        if (event.getEntity() instanceof ServerPlayer sp) sync(sp);
    }
}
