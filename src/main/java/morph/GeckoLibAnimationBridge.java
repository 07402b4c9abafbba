package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/**
 * Plays one named GeckoLib clip on a morph body, bypassing its controller's own state logic: the
 * clip goes into the first controller as its triggered animation (the way GeckoLib runs triggered
 * clips) with the clip's own loop setting from its animation file. Everything is reached by
 * reflection, so without GeckoLib or with another GeckoLib layout the answer is simply false.
 */
public final class GeckoLibAnimationBridge {

    private static final String RAW_ANIMATION = "software.bernie.geckolib.core.animation.RawAnimation";
    private static final String LOOP_TYPE = "software.bernie.geckolib.core.animation.Animation$LoopType";

    private GeckoLibAnimationBridge() {
    }

    /** True when the clip was handed to a controller. */
    public static boolean triggerExact(LivingEntity entity, String clip) {
        if (entity == null || clip == null || clip.isEmpty()) {
            return false;
        }
        try {
            Object cache = call(entity, "getAnimatableInstanceCache");
            Object manager = call(cache, "getManagerForId", (long) entity.m_19879_());
            if (!(call(manager, "getAnimationControllers") instanceof Map<?, ?> controllers) || controllers.isEmpty()) {
                return false;
            }
            Object controller = controllers.values().iterator().next();
            Object raw = rawAnimation(clip);
            if (controller == null || raw == null) {
                return false;
            }
            Field triggered = field(controller.getClass(), "triggeredAnimation");
            if (triggered != null) {
                triggered.set(controller, raw);
                call(controller, "forceAnimationReset");
                return true;
            }
            // Older layouts without triggered clips: set it as the current animation.
            return callVoid(controller, "setAnimation", raw);
        } catch (Throwable t) {
            return false;
        }
    }

    /** RawAnimation.begin().then(clip, LoopType.DEFAULT); null when GeckoLib is absent. */
    private static Object rawAnimation(String clip) throws ReflectiveOperationException {
        Class<?> rawCls;
        Class<?> loopCls;
        try {
            rawCls = Class.forName(RAW_ANIMATION);
            loopCls = Class.forName(LOOP_TYPE);
        } catch (ClassNotFoundException e) {
            return null;
        }
        Object begin = rawCls.getMethod("begin").invoke(null);
        Object loop = loopCls.getField("DEFAULT").get(null);
        return rawCls.getMethod("then", String.class, loopCls).invoke(begin, clip, loop);
    }

    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** Public method by name and argument count; null on any miss or failure. */
    private static Object call(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (Throwable t) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Like call, but reports whether a method was found and ran without throwing. */
    private static boolean callVoid(Object target, String name, Object arg) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(arg)) {
                try {
                    m.invoke(target, arg);
                    return true;
                } catch (Throwable t) {
                    return false;
                }
            }
        }
        return false;
    }
}
