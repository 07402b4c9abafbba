package morph;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A dragon is terrified of eels. Any living non-player "dragon" (detected by its entity type's
 * registry key via DragonMorphPolicy) that comes close to an eel entity or an eel item in a hand
 * flees straight away from it.
 *
 * The flee is applied by overriding the dragon's motion every tick on the server and pausing its
 * navigation, without relying on any specific dragon class.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DragonEelFear {
    private DragonEelFear() {}

    /** Tracked once a dragon has panicked, so it keeps fleeing until no eel is within range. */
    private static final Set<LivingEntity> FEARING = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    /** True for any entity whose type key is recognised as a dragon. */
    public static boolean isDragonEntity(Entity entity) {
        if (entity == null) return false;
        EntityType<?> type = entity.m_6095_();
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return key != null && DragonMorphPolicy.isDragonKey(key.m_135827_(), key.m_135815_());
    }

    /** True for an eel entity (a dragonsofberk type whose path contains "eel", or a class in an
     *  ".eel." package). */
    public static boolean isEelEntity(Entity entity) {
        if (entity == null) return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only the dragonsofberk namespace matches on a path containing "eel".
        if (key != null && "dragonsofberk".equals(key.m_135827_())
                && key.m_135815_().contains("eel")) {
            return true;
        }
        // Broader sweep for modded eels not in the dragonsofberk namespace.
        return entity.getClass().getName().toLowerCase(Locale.ROOT).contains(".eel.");
    }

    /** True if either hand holds an eel item (raw or cooked eel, or an eel bucket). */
    public static boolean isHoldingEel(LivingEntity holder) {
        if (holder == null) return false;
        return isEelItem(holder.m_21205_()) || isEelItem(holder.m_21206_());
    }

    private static boolean isEelItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null) return false;
        String path = key.m_135815_();
        // Only the path is compared, so an item with one of these paths matches in any namespace.
        return "raw_eel".equals(path) || "cooked_eel".equals(path) || "eel_bucket".equals(path);
    }

    /** Position of the nearest "eel threat" within radius — an eel entity or a living entity holding
     *  an eel — or null if none in range. Shared with the client player-morph handler. */
    public static Vec3 nearestEelSource(Level level, LivingEntity self, double radius) {
        if (level == null || self == null) return null;
        AABB box = self.m_20191_().m_82400_(radius);
        Vec3 best = null;
        // Starting at radius squared drops hits in the box's corners. With a radius of 14 the
        // limit is 196, while a box corner can be about 24 blocks away.
        double bestSq = radius * radius;
        // Self is excluded, so a dragon holding an eel does not fear itself.
        for (Entity e : level.m_6249_(self, box,
                other -> other != self && (isEelEntity(other)
                        || (other instanceof LivingEntity le && isHoldingEel(le))))) {
            // Squared distance, compared against squared radius, which avoids a square root.
            double d = e.m_20280_(self);
            if (d < bestSq) {
                bestSq = d;
                best = e.m_20182_();
            }
        }
        return best;
    }

    /** Horizontal unit vector pointing away from an eel source, with a fallback perpendicular to the
     *  look direction when directly on top of it. Shared with the client player-morph handler. */
    public static Vec3 fleeVector(LivingEntity self, Vec3 source) {
        Vec3 away = self.m_20182_().m_82546_(source);
        // Y is dropped so the flee stays horizontal.
        away = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        // The threshold is 1e-4 squared, which means within 0.01 blocks horizontally. The fallback
        // (z, -x) is the look direction turned a quarter in the horizontal plane.
        if (away.m_82556_() < 1.0e-4) {
            Vec3 look = self.m_20154_();
            away = new Vec3(look.f_82481_, 0.0, -look.f_82479_);
        }
        return away.m_82541_();
    }

    @SubscribeEvent
    public static void onDragonTick(LivingEvent.LivingTickEvent event) {
        LivingEntity self = event.getEntity();
        if (self.m_9236_().f_46443_) return;
        // Players are handled elsewhere; this is for non-player dragon mobs.
        if (self instanceof Player) return;
        if (!isDragonEntity(self)) return;

        // Eels are detected within 14 blocks, but panic starts only within 8. A dragon that first
        // sees an eel at 12 blocks does nothing; once it has panicked, it keeps fleeing until no
        // eel is within 14.
        Vec3 eelSource = nearestEelSource(self.m_9236_(), self, DragonMorphPolicy.EEL_FEAR_RELEASE_RADIUS);
        if (eelSource == null) {
            // Stop tracking so it can resume normal AI once the eel is gone.
            FEARING.remove(self);
            return;
        }

        double dist = self.m_20182_().m_82554_(eelSource);
        boolean panicking = FEARING.contains(self);
        if (dist > DragonMorphPolicy.EEL_FEAR_TRIGGER_RADIUS && !panicking) {
            return; // hysteresis: only start panicking once truly close
        }
        // Adding an entity that is already tracked changes nothing.
        FEARING.add(self);

        // Move straight away from the eel, overriding its motion every tick so its AI cannot pull it
        // back toward the threat; vertical motion is damped.
        Vec3 away = fleeVector(self, eelSource);
        double speed = 0.23399999999999999;
        // Horizontal speed is 0.234 blocks per tick. Vertical motion is scaled by 0.6 each tick,
        // so 1.0 decays to 0.6 and then 0.36.
        self.m_20334_(away.f_82479_ * speed, self.m_20184_().f_82480_ * 0.6D, away.f_82481_ * speed);
        self.f_19864_ = true;

        // Pause pathfinding and drop any target; every 10 ticks it is made to look at the threat.
        if (self instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            // Uses the entity's tick count, so the retarget and look happen once per 10 ticks.
            if (self.f_19797_ % 10 == 0) {
                mob.m_6710_(null);
                mob.m_21563_().m_24946_(eelSource.f_82479_, eelSource.f_82480_, eelSource.f_82481_);
            }
        }
    }

    /** Registry id of the entity's type, as a string. */
    public static String describe(Entity entity) {
        return String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()));
    }
}
