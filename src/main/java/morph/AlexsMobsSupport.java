package morph;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side Alex's Mobs fixes for morph bodies. Some Alex's Mobs bodies draw their head only
 * while a separate head mob is linked to them; a morph body never gets one, so it would be drawn
 * headless. Such bodies expose {@code setHeadless(boolean)}, which is kept false on the body.
 * Reached by reflection only; other bodies are left alone.
 */
public final class AlexsMobsSupport {

    public static final String NAMESPACE = "alexsmobs";

    /** The setter per body class; empty when the class has none. */
    private static final Map<Class<?>, Optional<Method>> HEADLESS_SETTER = new ConcurrentHashMap<>();

    private AlexsMobsSupport() {
    }

    public static void syncHeadless(Player player, LivingEntity fake) {
        if (player == null || fake == null) {
            return;
        }
        try {
            ResourceLocation key = EntityType.m_20613_(fake.m_6095_());
            if (key == null || !NAMESPACE.equals(key.m_135827_())) {
                return;
            }
            Optional<Method> setter = HEADLESS_SETTER.computeIfAbsent(fake.getClass(), AlexsMobsSupport::findSetter);
            if (setter.isPresent()) {
                setter.get().invoke(fake, false);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Optional<Method> findSetter(Class<?> cls) {
        try {
            return Optional.of(cls.getMethod("setHeadless", boolean.class));
        } catch (Throwable t) {
            return Optional.empty();
        }
    }
}
