// Stand-in for net.minecraftforge.eventbus.EventBus (Minecraft 1.20.1 / Forge): the bus behind MinecraftForge.EVENT_BUS and the mod bus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A plain event bus. Listeners are kept in priority order (registration order within one priority).
 * A lambda passed to {@link #addListener(Consumer)} does not reveal its parameter type at run time, so it
 * is offered every event; the cast inside the lambda fails for events of another type, and that
 * ClassCastException (thrown before the listener's own code runs) marks the event class as not wanted.
 */
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> type;
        final Type genericType;
        final Consumer<Event> call;
        /** Only for listeners of unknown type: event class -> whether the listener takes it. */
        final Map<Class<?>, Boolean> takes;

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Type genericType,
                 Consumer<Event> call, boolean typeKnown) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.genericType = genericType;
            this.call = call;
            this.takes = typeKnown ? null : new ConcurrentHashMap<>();
        }
    }

    /**
     * A target registered twice has its methods added twice here, so each one runs twice per post,
     * whereas Forge's bus returns early for a target it already holds.
     */
    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but requires "
                        + params.length + " arguments. Event handler methods must require a single argument of an Event subtype.");
            }
            Type generic = null;
            Type declared = m.getGenericParameterTypes()[0];
            if (declared instanceof ParameterizedType pt && GenericEvent.class.isAssignableFrom(params[0])) {
                generic = pt.getActualTypeArguments()[0];
                if (generic instanceof ParameterizedType inner) generic = inner.getRawType();
            }
            Object receiver = isClass ? null : target;
            add(new Listener(sub.priority(), sub.receiveCanceled(), params[0], generic, event -> invoke(m, receiver, event), true));
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        add(new Listener(EventPriority.NORMAL, false, Event.class, null, (Consumer<Event>) consumer, false));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(priority, receiveCancelled, eventType, null, event -> ((Consumer<Event>) consumer).accept(event), true));
    }

    private synchronized void add(Listener listener) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority.ordinal() <= listener.priority.ordinal()) i++;
        listeners.add(i, listener);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.type.isInstance(event)) continue;
            if (l.genericType != null
                    && !(event instanceof GenericEvent<?> g && l.genericType.equals(g.getGenericType()))) continue;
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.takes == null) {
                l.call.accept(event);
                continue;
            }
            Boolean known = l.takes.get(event.getClass());
            if (known == Boolean.FALSE) continue;
            try {
                l.call.accept(event);
                if (known == null) l.takes.put(event.getClass(), Boolean.TRUE);
            } catch (ClassCastException e) {
                if (known != null || !castInsideLambda(e)) throw e;
                l.takes.put(event.getClass(), Boolean.FALSE);
            }
        }
        return event.isCanceled();
    }

    /** True when the exception comes from the lambda's own argument cast, not from the listener's code. */
    private static boolean castInsideLambda(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) return false;
        String top = trace[0].getClassName();
        return top.equals(EventBus.class.getName()) || top.contains("$$Lambda");
    }
}
