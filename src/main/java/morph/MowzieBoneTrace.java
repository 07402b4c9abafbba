package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

/**
 * Teshis araci: modelin ModelPart tipli field'larini reflection ile yakalar,
 * anlik pozu (rotX/Y/Z, pivot X/Y/Z) onceki ornekle karsilastirir ve en cok
 * oynayan kemikleri loglar.
 *
 * Aktif etmek icin: {@code -Dmorphsofpkg.boneTrace}. Yoksa hemen return eder.
 */
public final class MowzieBoneTrace {
    private MowzieBoneTrace() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once at class load, and any value, even an empty one, enables tracing. Setting the
     * property later has no effect.
     */
    private static final boolean ENABLED = System.getProperty("morphsofpkg.boneTrace") != null;

    /** sinif -> {@code ModelPart} taşiyan field listesi (cache). */
    private static final Map<Class<?>, List<Field>> PART_FIELDS = new ConcurrentHashMap<>();
    /** entity id -> onceki flat poz dizisi. */
    private static final Map<Integer, float[]> LAST = new ConcurrentHashMap<>();
    /** entity id -> son log zamani (ms). */
    private static final Map<Integer, Long> LAST_LOG = new ConcurrentHashMap<>();

    public static boolean enabled() { return ENABLED; }

    /**
     * Model basina ornek alir. Aktif degilse maliyetsizdir.
     *
     * @param model  model nesnesi
     * @param entity render edilen entity.
     */
    public static void sample(Object model, Entity entity) {
        if (!ENABLED || model == null || entity == null) return;
        try {
            // Fields are resolved once per model class. An empty list is cached too, so models
            // without parts return here cheaply on later frames.
            List<Field> fields = PART_FIELDS.computeIfAbsent(model.getClass(), MowzieBoneTrace::partsOf);
            if (fields.isEmpty()) return;

            List<String> names = new ArrayList<>();
            List<Float> values = new ArrayList<>();
            for (Field f : fields) {
                Object v = f.get(model);
                if (v == null) continue;
                if (v instanceof ModelPart part) {
                    addPart(names, values, f.getName(), part);
                } else if (v instanceof ModelPart[] arr) {
                    for (int i = 0; i < arr.length; i++) {
                        if (arr[i] != null) addPart(names, values, f.getName() + "[" + i + "]", arr[i]);
                    }
                }
            }
            if (names.isEmpty()) return;

            float[] now = new float[values.size()];
            for (int i = 0; i < values.size(); i++) now[i] = values.get(i);

            // Poses are keyed by entity id, so each entity is compared only with its own previous
            // frame.
            int id = entity.m_19879_();
            float[] prev = LAST.put(id, now);
            // The first sample for an entity, or one whose bone count changed, is only stored as
            // the new baseline.
            if (prev == null || prev.length != now.length) return; // karsilastirilacak onceki ornek yok

            long t = System.currentTimeMillis();
            Long lastLog = LAST_LOG.get(id);
            // Samples inside the 1000 ms window still replace LAST above. The logged change is
            // therefore between two consecutive samples, not across the whole second.
            if (lastLog != null && t - lastLog < 1000) return; // saniyede en fazla bir log
            LAST_LOG.put(id, t);

            // En cok oynayan kemikler (kemik basina 6 deger). En cok 5.
            List<double[]> scored = new ArrayList<>();
            for (int i = 0; i < now.length; i += 6) {
                double d = 0;
                // A bone's score is its largest single change among rotation (radians) and pivot
                // values. For example, rotation deltas of 0.02 and a pivot delta of 0.5 score 0.5.
                for (int k = 0; k < 6; k++) d = Math.max(d, Math.abs(now[i + k] - prev[i + k]));
                scored.add(new double[]{d, (double) (i / 6)});
            }
            scored.sort((a, b) -> Double.compare(b[0], a[0]));
            StringBuilder sb = new StringBuilder();
            int shown = 0;
            for (double[] s : scored) {
                // The list is sorted in descending order, so the first score under 1e-4 ends the
                // loop. shown++ is tested before it increments, which allows exactly 5 entries.
                if (s[0] < 1e-4 || shown++ >= 5) break;
                int bone = (int) s[1];
                if (sb.length() > 0) sb.append(", ");
                sb.append(names.get(bone)).append('=').append(String.format(Locale.ROOT, "%.4f", s[0]));
            }
            String typeId = String.valueOf(EntityType.m_20613_(entity.m_6095_()));
            if (sb.length() == 0) {
                LOGGER.info("[MorphBone] {} ({} kemik): duran model — hicbir kemik oynamadi", typeId, names.size());
            } else {
                LOGGER.info("[MorphBone] {} ({} kemik): OYNAYANLAR -> {}", typeId, names.size(), sb);
            }
        } catch (Throwable ignored) {
            // teshis araci; hatalar yutulur
        }
    }

    /** Bir {@code ModelPart} icin 6 float'lik poz ekler (rot + pivot). */
    private static void addPart(List<String> names, List<Float> values, String name, ModelPart part) {
        names.add(name);
        values.add(part.f_104203_); values.add(part.f_104204_); values.add(part.f_104205_); // rotX/Y/Z
        values.add(part.f_104200_); values.add(part.f_104201_); values.add(part.f_104202_); // Pivot X/Y/Z
    }

    /** Sinif zincirindeki ModelPart (veya ModelPart dizisi) tipli, statik olmayan field'lar. */
    private static List<Field> partsOf(Class<?> modelClass) {
        List<Field> out = new ArrayList<>();
        // Walks up the superclasses so that part fields declared in parent model classes are
        // sampled as well.
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Class<?> t = f.getType();
                boolean ok = ModelPart.class.isAssignableFrom(t)
                        || (t.isArray() && ModelPart.class.isAssignableFrom(t.getComponentType()));
                if (!ok) continue;
                // If setAccessible fails, for example under module access rules, that field is
                // skipped instead of aborting the scan.
                try { f.setAccessible(true); out.add(f); } catch (Throwable ignored) {}
            }
        }
        return out;
    }
}
