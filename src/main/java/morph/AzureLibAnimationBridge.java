package morph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Morph bodies animated by AzureLib. Its controllers pick their clips from the entity's plain state
 * (walk speed, ground, the aggressive flag) and take their clock from the tick count, so the bridge
 * only feeds that state: the player's attacks and held ability key make the body aggressive, and
 * a menu preview, which never ticks, gets a standing pose and a running clock. AzureLib is
 * recognised by the package of the body's interfaces; nothing of it is loaded.
 */
public final class AzureLibAnimationBridge {

    private static final String AZURE_PACKAGE = "mod.azure.azurelib.";

    /** Answer per entity class. */
    private static final Map<Class<?>, Boolean> ANIMATABLE = new ConcurrentHashMap<>();
    /** Aggressive flag last written per player entity id. */
    private static final Map<Integer, Boolean> AGGRESSIVE = new ConcurrentHashMap<>();

    private AzureLibAnimationBridge() {
    }

    /** Aggressive while the player swings or holds the ability key; written only on a change. */
    public static void onTick(Player player, LivingEntity fake) {
        if (player == null || !(fake instanceof Mob mob) || !isAzureAnimatable(fake)) {
            return;
        }
        boolean aggressive = (player.f_20911_ && player.f_20913_ >= 0)
                || MorphEventHandler.isAbilityKeyHeld(player.m_20148_());
        Boolean last = AGGRESSIVE.put(player.m_19879_(), aggressive);
        if (last == null || last != aggressive) {
            mob.m_21561_(aggressive);
        }
    }

    /** The body's class or a superclass implements an AzureLib Geo interface. */
    public static boolean isAzureAnimatable(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        return ANIMATABLE.computeIfAbsent(entity.getClass(), AzureLibAnimationBridge::implementsAzure);
    }

    public static void clearPlayer(int entityId) {
        AGGRESSIVE.remove(entityId);
    }

    /**
     * Standing, not swinging, on the ground, and a tick count from the wall clock (20 per second)
     * so idle clips play in the menu. Other bodies are left as they are.
     */
    public static void posePreviewIdle(LivingEntity entity) {
        if (!isAzureAnimatable(entity)) {
            return;
        }
        try {
            entity.f_267362_.m_267771_(0f);
            entity.m_20334_(0.0, 0.0, 0.0);
            entity.m_6853_(true);
            entity.f_20911_ = false;
            entity.f_20913_ = 0;
            entity.f_19797_ = (int) ((System.currentTimeMillis() / 50L) & Integer.MAX_VALUE);
        } catch (Throwable ignored) {
        }
    }

    private static boolean implementsAzure(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Class<?> iface : c.getInterfaces()) {
                if (isAzureInterface(iface)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isAzureInterface(Class<?> iface) {
        if (iface.getName().startsWith(AZURE_PACKAGE) && iface.getSimpleName().startsWith("Geo")) {
            return true;
        }
        for (Class<?> parent : iface.getInterfaces()) {
            if (isAzureInterface(parent)) {
                return true;
            }
        }
        return false;
    }
}
