package morph;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Optional bridge to the Curios API. Every touch of the Curios API is reflective so the mod
 * compiles and runs without Curios.
 *
 * The only hook here is equip/unequip: when a soul belt enters or leaves a curios slot, the
 * SoulBelt state is updated right away.
 */
public final class CuriosCompat {
    private CuriosCompat() {}

    public static final String MOD_ID = "curios";

    private static final String API_CLASS = "top.theillusivec4.curios.api.CuriosApi";
    private static final String CHANGE_EVENT_CLASS =
            "top.theillusivec4.curios.api.event.CurioChangeEvent";

    /** True if the Curios API class resolves. */
    public static boolean isLoaded() {
        try {
            // initialize=false, so the check does not run the class's static initialiser.
            Class.forName(API_CLASS, false, CuriosCompat.class.getClassLoader());
            return true;
        } catch (Throwable missing) {
            return false;
        }
    }

    /** Registers the equip/unequip listener via reflection (safe if Curios is absent). */
    public static void register() {
        if (!isLoaded()) return;
        try {
            Class<?> eventClass = Class.forName(CHANGE_EVENT_CLASS);
            // The event type is only known as a Class<?> at runtime, so the typed addListener
            // overload is invoked reflectively.
            Method addListener = IEventBus.class.getMethod("addListener",
                    EventPriority.class, boolean.class, Class.class, Consumer.class);
            Consumer<Object> handler = CuriosCompat::onCurioChange;
            // With false, events that are already cancelled are not delivered; the handler checks
            // isCanceled as well.
            addListener.invoke(MinecraftForge.EVENT_BUS, EventPriority.NORMAL, false,
                    eventClass, handler);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Accessors are looked up by name on every event, so any change in the Curios API lands in the
     * catch.
     */
    private static void onCurioChange(Object rawEvent) {
        try {
            if (!(rawEvent instanceof Event) || ((Event) rawEvent).isCanceled()) return;
            Object entity = rawEvent.getClass().getMethod("getEntity").invoke(rawEvent);
            // Only server players are handled; other entities wearing curios are ignored.
            if (!(entity instanceof ServerPlayer player)) return;
            ItemStack from = (ItemStack) rawEvent.getClass().getMethod("getFrom").invoke(rawEvent);
            ItemStack to = (ItemStack) rawEvent.getClass().getMethod("getTo").invoke(rawEvent);
            boolean was = from != null && MorphItems.isSoulBelt(from);
            boolean now = to != null && MorphItems.isSoulBelt(to);
            // Swapping belt for belt, or non-belt for non-belt, changes nothing.
            if (was == now) return;
            if (now) {
                SoulBelt.onBeltEquipped(player);
            } else if (!SoulBelt.worn(player)) {
                // Another belt stack may still be worn; only clear when truly beltless.
                SoulBelt.onBeltRemoved(player);
            }
        } catch (Throwable ignored) {
            // reflection drift in a Curios build must never break anything
        }
    }
}
