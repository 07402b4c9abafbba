package morph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Regalia integration — a soft dependency behind the morphsofpkg:soulbelt accessory.
 *
 * <p>The soul belt can be worn in a Regalia accessory slot. Regalia's API
 * ({@code com.pkg.regalia.api.AccessoriesApi}) is reached only through reflection, so Regalia is never
 * a compile-time dependency and every entry point degrades to "not worn" / no-op when it is absent.
 */
public final class RegaliaCompat {

    /** Regalia's modid. */
    public static final String MOD_ID = "regalia";

    /** Regalia's public API class. */
    private static final String API_CLASS = "com.pkg.regalia.api.AccessoriesApi";

    // ---------- equip/unequip event ----------
    // Regalia's equip event and its callback interface; the callback is implemented with a dynamic proxy.
    private static final String EQUIP_EVENT_CLASS = "com.pkg.regalia.api.event.AccessoryEquipEvent";
    /**
     * Class.forName needs the binary name, with '$' for a nested type.
     */
    private static final String EQUIP_CALLBACK_CLASS = "com.pkg.regalia.api.event.AccessoryEquipEvent$Callback";

    /** Whether {@link #init()} has already run. */
    private static boolean initAttempted;
    private static Method apiGetStack; // (Player, ResourceLocation) -> ItemStack
    private static Method apiGet;      // (Player) -> accessory inventory

    private static ResourceLocation leggingsSlot;

    /** True when the Regalia mod is present on the game. */
    public static boolean isLoaded() {
        try {
            // Passing false for initialize only looks the class up, so a presence check never runs
            // Regalia's static initialisers.
            Class.forName(API_CLASS, false, RegaliaCompat.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Resolves Regalia's API entry points, exactly once. Returns {@code true} only when they were found;
     * otherwise the methods stay null and slot reads fall back to "not worn".
     */
    private static synchronized boolean init() {
        // The flag is set before the lookup, so a failed resolution is never retried. Synchronized
        // so that concurrent first calls resolve only once.
        if (initAttempted) return apiGetStack != null;
        initAttempted = true;
        try {
            Class<?> api = Class.forName(API_CLASS);
            apiGetStack = api.getMethod("getStack", Player.class,
                    ResourceLocation.class);
            apiGet = api.getMethod("get", Player.class);
            // This is the same slot that isBeltSlotHidden names as the text "regalia:leggings".
            leggingsSlot = new ResourceLocation(MOD_ID, "leggings");
        } catch (Throwable t) {
            apiGetStack = null;
            apiGet = null;
        }
        return apiGetStack != null;
    }

    /**
     * The player's worn {@code morphsofpkg:soulbelt}, read from Regalia's leggings slot, or from anywhere in
     * the accessory inventory as a fallback. Returns an empty stack when Regalia is absent or no soul belt is worn.
     */
    public static ItemStack wornStack(Player player) {
        if (player == null) return ItemStack.f_41583_;
        if (!init()) return ItemStack.f_41583_;
        try {
            Object viaStack = apiGetStack.invoke(null, player, leggingsSlot);
            // A stack in the leggings slot counts only when it is a soul belt. Otherwise the whole
            // accessory inventory is scanned.
            if (viaStack instanceof ItemStack s && MorphItems.isSoulBelt(s)) return s;
            // Fallback: walk the player's whole accessory inventory and return the first soul belt.
            Object inv = apiGet.invoke(null, player);
            // An inventory that is not a Container cannot be walked, and the method ends with an
            // empty stack.
            if (inv instanceof Container cont) {
                for (int i = 0; i < cont.m_6643_(); i++) {
                    ItemStack s = cont.m_8020_(i);
                    if (!s.m_41619_() && MorphItems.isSoulBelt(s)) return s;
                }
            }
        } catch (Throwable ignored) {}
        return ItemStack.f_41583_;
    }

    /**
     * Registers a no-op Regalia accessory renderer for the soul belt item, so Regalia does not draw the
     * item itself.
     *
     * <p>Returns {@code true} when the renderer was registered, {@code false} when Regalia, the soul belt
     * item or the renderer API is unavailable.
     */
    public static boolean suppressAttachedItemRender() {
        if (!isLoaded() || !MorphItems.available()) return false;
        try {
            Class<?> registryClass = Class.forName("com.pkg.regalia.client.api.AccessoryRendererRegistry");
            Class<?> rendererClass = Class.forName("com.pkg.regalia.client.api.IAccessoryRenderer");
            Method register = null;
            // Takes the first public two-argument register whose second parameter accepts the
            // renderer. The first parameter receives the soul belt item, and its type is not
            // checked.
            for (Method m : registryClass.getMethods()) {
                if ("register".equals(m.getName()) && m.getParameterCount() == 2
                        && m.getParameterTypes()[1].isAssignableFrom(rendererClass)) { register = m; break; }
            }
            if (register == null) return false;
            Object noop = Proxy.newProxyInstance(rendererClass.getClassLoader(), new Class<?>[] { rendererClass },
                    RegaliaCompat::invokeNoopRenderer);
            register.invoke(null, MorphItems.SOUL_BELT.get(), noop);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Invocation handler for {@link #suppressAttachedItemRender}'s no-op renderer: identity-based
     *  {@code equals}/{@code hashCode}, a fixed {@code toString}, and {@code null} for every other method. */
    private static Object invokeNoopRenderer(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);
        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
        if ("toString".equals(name)) return "morphsofpkg:soulbelt-noop-renderer";
        // A proxy returning null from a method with a primitive return type throws
        // NullPointerException at the caller, so only void or object-returning renderer methods
        // are covered.
        return null;
    }

    // ---------- per-slot hidden-slot visibility ----------

    /** The player's Regalia accessory inventory, or {@code null}. */
    public static Object getInventory(Player player) {
        if (player == null || !init() || apiGet == null) return null;
        try { return apiGet.invoke(null, player); } catch (Throwable t) { return null; }
    }

    /**
     * Whether the given slot is hidden from rendering, using whatever visibility API
     * {@link #resolveVisibilityApi} found on the accessory inventory.
     */
    public static boolean isSlotHidden(Player player, String slotId) {
        if (slotId == null) return false;
        Object inv = getInventory(player);
        if (inv == null) return false;
        // Only the class of the first inventory seen is inspected. All later inventories are read
        // through those cached methods.
        resolveVisibilityApi(inv);
        // Precedence: an explicit hidden check, then a negated visible check, then the hidden-id
        // list. A null result from a missing method, a failure or a non-Boolean falls through to
        // the next.
        Boolean hidden = invokeSlot(invIsSlotHidden, inv, slotId);
        if (hidden != null) return hidden;
        Boolean visible = invokeSlot(invIsSlotVisible, inv, slotId);
        if (visible != null) return !visible;
        // Ids are compared as text, e.g. "regalia:leggings".
        for (String id : hiddenSlotIds(inv)) if (slotId.equals(id)) return true;
        return false;
    }

    /**
     * True when the Regalia leggings slot is hidden, or when any hidden slot holds a soul belt.
     */
    public static boolean isBeltSlotHidden(Player player) {
        if (player == null || !isLoaded()) return false;
        Object inv = getInventory(player);
        if (inv == null) return false;
        resolveVisibilityApi(inv);
        if (isSlotHidden(player, "regalia:leggings")) return true;
        // A belt in any hidden slot counts, not only one in the leggings slot.
        for (String id : hiddenSlotIds(inv)) {
            ItemStack s = stackInSlot(player, id);
            if (!s.m_41619_() && MorphItems.isSoulBelt(s)) return true;
        }
        return false;
    }

    /** Reads the stack in an accessory slot by id (e.g. "regalia:leggings"), or empty. */
    private static ItemStack stackInSlot(Player player, String slotId) {
        ResourceLocation loc = ResourceLocation.m_135820_(slotId);
        // An id that does not parse gives an empty stack instead of a lookup.
        if (loc == null || !init() || apiGetStack == null) return ItemStack.f_41583_;
        try {
            Object viaStack = apiGetStack.invoke(null, player, loc);
            return viaStack instanceof ItemStack s ? s : ItemStack.f_41583_;
        } catch (Throwable ignored) { return ItemStack.f_41583_; }
    }

    // ---------- defensive resolution of Regalia's slot-visibility API ----------
    // The visibility API is located by name on the live inventory instance once and cached; a missing
    // method or a failed read counts as "slot not hidden".

    private static boolean visibilityResolved;
    private static Method invIsSlotHidden;   // (String|ResourceLocation slotId) -> boolean
    private static Method invIsSlotVisible;  // (String|ResourceLocation slotId) -> boolean
    private static Method invHiddenSlots;    // () -> collection/map of hidden slot ids
    private static Field invHiddenField;     // hidden id collection/map field (fallback)

    /** Introspects the live accessory-inventory instance once, caching whatever per-slot visibility API it
     *  offers (booleans keyed by a slot-id String/ResourceLocation, or a collection/map of hidden slot ids). */
    private static synchronized void resolveVisibilityApi(Object inv) {
        if (visibilityResolved) return;
        visibilityResolved = true;
        Class<?> c = inv.getClass();
        // Name order is priority: the first name with a matching one-argument method wins.
        invIsSlotHidden = findSlotMethod(c, "isSlotHidden", "isHidden", "isSlotInvisible",
                "slotHidden", "hiddenSlot");
        invIsSlotVisible = findSlotMethod(c, "isSlotVisible", "isVisible", "slotVisible");
        invHiddenSlots = findNoArg(c, "hiddenSlots", "getHiddenSlots", "hidden",
                "getHidden", "hiddenSlotIds", "getHiddenSlotIds", "invisibleSlots");
        // The field fallback is used only when no no-arg accessor exists. getDeclaredField
        // searches just the concrete class, not its superclasses.
        if (invHiddenSlots == null) {
            for (String name : new String[]{"hiddenSlots", "hidden", "invisibleSlots"}) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    invHiddenField = f;
                    break;
                } catch (Throwable ignored) { /* try next */ }
            }
        }
    }

    /** A one-arg method named any of {@code names} whose parameter is String/CharSequence/Object/ResourceLocation. */
    private static Method findSlotMethod(Class<?> c, String... names) {
        for (String n : names) {
            for (Method m : c.getMethods()) {
                if (!m.getName().equals(n) || m.getParameterCount() != 1) continue;
                Class<?> p = m.getParameterTypes()[0];
                // Only these parameter types are accepted. invokeSlot passes a ResourceLocation
                // for an exact ResourceLocation parameter and the raw String for all others.
                if (p == String.class || p == CharSequence.class || p == Object.class
                        || p == ResourceLocation.class) return m;
            }
        }
        return null;
    }

    private static Method findNoArg(Class<?> c, String... names) {
        for (String n : names) {
            try {
                Method m = c.getMethod(n);
                if (m.getParameterCount() == 0) return m;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** Invokes a cached per-slot boolean method with the slot id (String or ResourceLocation per its param).
     *  {@code null} on any failure. */
    private static Boolean invokeSlot(Method m, Object inv, String slotId) {
        if (m == null) return null;
        Class<?> p = m.getParameterTypes()[0];
        Object arg;
        if (p == ResourceLocation.class) {
            ResourceLocation rl = ResourceLocation.m_135820_(slotId);
            if (rl == null) return null;
            arg = rl;
        } else {
            arg = slotId;
        }
        try {
            Object r = m.invoke(inv, arg);
            // A non-Boolean result is treated like a missing method.
            return r instanceof Boolean b ? b : null;
        } catch (Throwable ignored) { return null; }
    }

    /** The string ids of every slot Regalia currently hides. Reflective read of the cached hidden-id
     *  collection/map; an empty list if unavailable. */
    private static List<String> hiddenSlotIds(Object inv) {
        List<String> out = new ArrayList<>();
        Object hidden = null;
        if (invHiddenSlots != null) {
            try { hidden = invHiddenSlots.invoke(inv); } catch (Throwable ignored) {}
        }
        // The field is read only when the accessor is absent, threw, or returned null.
        if (hidden == null && invHiddenField != null) {
            try { hidden = invHiddenField.get(inv); } catch (Throwable ignored) {}
        }
        // For a map, the keys are taken as slot ids. Any type other than a map, Iterable or array
        // yields an empty list.
        if (hidden instanceof Map<?, ?> m) {
            for (Object k : m.keySet()) addSlotId(out, k);
        } else if (hidden instanceof Iterable<?> it) {
            for (Object o : it) addSlotId(out, o);
        } else if (hidden instanceof Object[] arr) {
            for (Object o : arr) addSlotId(out, o);
        }
        return out;
    }

    private static void addSlotId(List<String> out, Object o) {
        if (o == null) return;
        if (o instanceof ResourceLocation rl) { out.add(rl.toString()); return; }
        String s = String.valueOf(o);
        // Skips empty text and the literal "null" produced by a toString.
        if (!s.isEmpty() && !"null".equals(s)) out.add(s);
    }

    /**
     * Hooks Regalia's equip event so {@link SoulBelt} is told when the belt is equipped or removed.
     * No-op when Regalia is absent or the event can't be resolved. The callback is a {@link Proxy}, so no
     * compile-time reference to Regalia's classes is needed.
     */
    public static void register() {
        // Every failure below is swallowed. SoulBelt then simply never hears about equip changes.
        if (!isLoaded()) return;
        try {
            Class<?> eventClass = Class.forName(EQUIP_EVENT_CLASS);
            Class<?> callbackClass = Class.forName(EQUIP_CALLBACK_CLASS);
            Object event = eventClass.getField("EVENT").get(null);
            // register is looked up on the event object's runtime class and must take a single
            // Object.
            Method register = event.getClass().getMethod("register", Object.class);
            Object listener = Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[] { callbackClass }, RegaliaCompat::invoke);
            register.invoke(event, listener);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Invocation handler for the registered {@code Callback} proxy. On {@code onEquip} with a soul belt it
     * notifies {@link SoulBelt} of the equip, or of the removal when no belt is still worn.
     */
    private static Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // Expects four arguments: player at 0, stack at 2, equip flag at 3; index 1 is not read.
        // Only server players are handled.
        if ("onEquip".equals(name) && args != null && args.length == 4
                && args[0] instanceof ServerPlayer player && args[2] instanceof ItemStack stack
                && MorphItems.isSoulBelt(stack)) {
            // Only Boolean.TRUE means equipped. False, or any other value, takes the removal path.
            if (Boolean.TRUE.equals(args[3])) {
                SoulBelt.onBeltEquipped(player);
            } else if (!SoulBelt.worn(player)) {
                // Only treat the belt as removed when no belt is still worn.
                SoulBelt.onBeltRemoved(player);
            }
            // Returns null, so the callback method must be void or object-returning.
            return null;
        }
        // Object methods of the proxy.
        if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);
        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
        if ("toString".equals(name)) return "morphsofpkg:regalia-soulbelt";
        return null;
    }

    private RegaliaCompat() {}
}
