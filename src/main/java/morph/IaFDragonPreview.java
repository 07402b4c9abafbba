package morph;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Feste Vorschau-Geometrie und Skalierung fuer Ice-and-Fire-Drachen.
 */
public final class IaFDragonPreview {

    /**
     * Fixed box, independent of the entity; modelBox reports max(0.9, 5.0) = 5.0 as its first
     * value.
     */
    public static final float MODEL_WIDTH = 0.9f;
    public static final float MODEL_HEIGHT = 4.71f;
    public static final float MODEL_MIDDLE = 2.24f;
    public static final float MODEL_DEPTH = 5.0f;

    /** Zielgroesse der Vorschau, geteilt durch die Rendergroesse ergibt die feste Skala. */
    public static final float RENDER_DIVISOR = 3.0f;

    private IaFDragonPreview() {}

    /** Verhaeltnis von Hitbox-Skala zu Rendergroesse im Fallback. */
    private static final float HITBOX_SCALE = 0.35f;

    /** Cache der gefundenen getRenderSize-Methoden je Klasse; Klassen ohne diese Methode stehen in RENDER_SIZE_MISSING. */
    private static final Map<Class<?>, Method> RENDER_SIZE = new ConcurrentHashMap<>();
    /**
     * Negative cache, so classes without getRenderSize are searched by reflection only once.
     */
    private static final Set<Class<?>> RENDER_SIZE_MISSING = ConcurrentHashMap.newKeySet();

    /** true, wenn die Entity-ID des Typs einem Drachen-Pfad der Variant-Policy entspricht. */
    public static boolean isDragon(EntityType<?> type) {
        if (type == null) return false;
        try {
            // Any failure here, including one inside the variant policy, counts as not a dragon.
            ResourceLocation id = EntityType.m_20613_(type);
            return id != null && IaFVariantPolicy.dragonPathOf(id.toString()) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** [max(Breite, Tiefe), Hoehe, Mitte] des Modells. */
    public static float[] modelBox() {
        return new float[]{Math.max(MODEL_WIDTH, MODEL_DEPTH), MODEL_HEIGHT, MODEL_MIDDLE};
    }

    /**
     * Rendergroesse ueber {@code getRenderSize()} per Reflection (auf 30 begrenzt);
     * sonst aus {@code livingScale / HITBOX_SCALE} im Bereich 1..30, oder 0.
     */
    public static float renderSize(LivingEntity entity, float livingScale) {
        if (entity != null) {
            try {
                Class<?> cls = entity.getClass();
                Method method = RENDER_SIZE.get(cls);
                // Two threads may search the same class at once; both find the same result, so the
                // second write is harmless.
                if (method == null && !RENDER_SIZE_MISSING.contains(cls)) {
                    method = findRenderSize(cls);
                    if (method == null) {
                        RENDER_SIZE_MISSING.add(cls);
                    } else {
                        RENDER_SIZE.put(cls, method);
                    }
                }
                if (method != null) {
                    // Allows calling a non-public getRenderSize.
                    method.setAccessible(true);
                    Object value = method.invoke(entity);
                    if (value instanceof Number n) {
                        float raw = n.floatValue();
                        if (raw > 0.0F && Float.isFinite(raw)) {
                            return Math.min(30.0F, raw);
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Fallback auf livingScale
            }
        }
        if (livingScale > 0.0F && Float.isFinite(livingScale)) {
            // Example: livingScale 0.7 gives 0.7 / 0.35 = 2.0; 0.1 gives 0.29, raised to 1; 14
            // gives 40, capped at 30.
            return Math.max(1.0F, Math.min(30.0F, livingScale / HITBOX_SCALE));
        }
        return 0.0F;
    }

    /**
     * Feste Skala: RENDER_DIVISOR / Rendergroesse (Rendergroesse auf 30 begrenzt);
     * 1 bei ungueltiger Groesse.
     */
    public static float fixedScale(float renderSize) {
        if (renderSize > 0.0F && Float.isFinite(renderSize)) {
            // Example: renderSize 6 gives 3 / 6 = 0.5; 45 is capped to 30 and gives 0.1.
            return RENDER_DIVISOR / Math.min(30.0F, renderSize);
        }
        return 1.0F;
    }

    /** Sucht {@code getRenderSize} in der Klassenhierarchie bis unterhalb von Object. */
    private static Method findRenderSize(Class<?> cls) {
        for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                // getDeclaredMethod sees only this class's own methods, so the loop walks up the
                // hierarchy; the declaration nearest the subclass wins.
                return k.getDeclaredMethod("getRenderSize");
            } catch (NoSuchMethodException ignored) {
                // Naechste Oberklasse pruefen
            }
        }
        return null;
    }
}
