package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Runtime bridge that talks to the MorePlayerModels mod (noppes.mpm.*) via
 * reflection, so Morphosof compiles and runs without MorePlayerModels on the
 * classpath.
 *
 * <p>Reflection targets:
 * {@code noppes.mpm.ModelData} with static {@code get(Player)}, instance
 * {@code hasEntity()} / {@code getEntity(Player)} / {@code getOffsetCamera(Player)}.
 *
 * <p>Every failure is swallowed and the bridge degrades to a no-op, so MPM can be
 * absent, renamed, or its API changed without crashing.
 */
public final class MorePlayerModelsBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String MODEL_DATA_CLASS = "noppes.mpm.ModelData";

    /**
     * The probe runs only once. A failed probe is never retried.
     */
    private static final AtomicBoolean PROBED = new AtomicBoolean(false);

    /**
     * volatile so the values written by the probing thread are visible to all other threads.
     */
    private static volatile Class<?> modelDataClass;
    private static volatile Method getMethod;
    private static volatile Method hasEntityMethod;
    private static volatile Method getEntityMethod;
    private static volatile Method offsetCameraMethod;

    /** Logs the first discovered MPM info to the console (once). */
    private static final AtomicBoolean LOGGED = new AtomicBoolean(false);

    private MorePlayerModelsBridge() {}

    /** True when MorePlayerModels is installed and its API was probed successfully. */
    public static boolean isLoaded() {
        probe();
        return modelDataClass != null;
    }

    /** Returns the live MPM ModelData for {@code player}, or null when absent/unsupported. */
    public static Object modelData(Player player) {
        if (player == null) return null;
        probe();
        Method get = getMethod;
        // Also null while another thread's probe is still running, or after the probe has failed.
        if (get == null) return null;
        try {
            return get.invoke(null, player);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** True when the player has an MPM entity model assigned. */
    public static boolean hasEntityModel(Player player) {
        Object data = modelData(player);
        return asBoolean(hasEntityMethod, data);
    }

    /** The camera offset MPM reports for the player. Returns 0 when unknown. */
    public static float cameraOffset(Player player) {
        Object data = modelData(player);
        return asFloat(offsetCameraMethod, data, player);
    }

    /** Entity model assigned to the player, or null. */
    public static Object entityModel(Player player) {
        Object data = modelData(player);
        // Each optional method is looked up separately. A missing one makes its caller return
        // null, false or 0 on its own.
        if (data == null || getEntityMethod == null) return null;
        try {
            return getEntityMethod.invoke(data, player);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Short human-readable summary. */
    public static String describe(Player player) {
        if (!isLoaded()) return "moreplayermodels: yok";
        Object data = modelData(player);
        if (data == null) return "moreplayermodels: var (veri yok)";

        Object entity = entityModel(player);
        String entityName = entity instanceof Entity e
                ? String.valueOf(EntityType.m_20613_(e.m_6095_())) : "-";
        return "moreplayermodels: var, entityModel=" + hasEntityModel(player) +
                " entity=" + entityName +
                " cameraOffset=" + String.format(Locale.ROOT, "%.3f", cameraOffset(player));
    }

    /** Logs MPM discovery to the console once. */
    public static void logOnce(Player player) {
        if (!isLoaded()) return;
        // The flag is set before logging, so the message is attempted at most once, even if it
        // fails.
        if (LOGGED.compareAndSet(false, true)) {
            try {
                LOGGER.info("[MorphMPM] {} — morph sırasında gövde/parçalar gizli, el ve göz yüksekliği morph'a bırakıldı.",
                        describe(player));
            } catch (Throwable ignored) {}
        }
    }

    private static void probe() {
        // Only the first caller probes. Callers arriving before it finishes see null fields and
        // get default results.
        if (!PROBED.compareAndSet(false, true)) return;
        try {
            Class<?> cls = Class.forName(MODEL_DATA_CLASS);
            // get(Player) is required, and without it the whole bridge stays off. The other three
            // methods are optional.
            Method get = cls.getMethod("get", Player.class);

            Method hasEntity = methodOrNull(cls, "hasEntity");
            Method getEntity = methodOrNull(cls, "getEntity", Player.class);
            Method offset = methodOrNull(cls, "getOffsetCamera", Player.class);

            // Fields are assigned only after every lookup has completed, so a failure leaves them
            // all null.
            modelDataClass = cls;
            getMethod = get;
            hasEntityMethod = hasEntity;
            getEntityMethod = getEntity;
            offsetCameraMethod = offset;
        } catch (Throwable ignored) {
            // Catching Throwable also covers linkage errors from a class that is present but
            // cannot load.
            modelDataClass = null;
        }
    }

    private static Method methodOrNull(Class<?> cls, String name, Class<?>... params) {
        try {
            return cls.getMethod(name, params);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean asBoolean(Method m, Object target) {
        if (m == null || target == null) return false;
        try {
            Object v = m.invoke(target);
            // A null or non-Boolean result counts as false.
            return v instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Invokes {@code m(player)} on the target and widens any {@link Number} result to float; 0 otherwise. */
    private static float asFloat(Method m, Object target, Player player) {
        if (m == null || target == null) return 0f;
        try {
            Object v = m.invoke(target, player);
            // Example: a Double of 1.5 becomes 1.5f. Anything that is not a Number gives 0.
            return v instanceof Number n ? n.floatValue() : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }
}
