package morph;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective bridge to Citadel's BasicModelPart renderer, so a single limb bone of a model can be
 * painted instead of the whole model. Every entry point returns null/no-op when Citadel, or the
 * resolved bone, isn't usable — no hard compile dependency on a Citadel class.
 *
 * Bones are addressed by dotted field path (e.g. "rightArm", "pelvis.rightLeg").
 */
public final class CitadelHandBridge {
    private CitadelHandBridge() {}

    private static Class<?> partClass;
    private static Method renderMethod;
    private static boolean resolved;

    /**
     * Runs at most once. The flag is set before the lookup, so a missing Citadel is not looked up
     * again on every frame; later calls see the nulls and available() reports false.
     */
    private static synchronized void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            partClass = Class.forName("com.github.alexthe666.citadel.client.model.basic.BasicModelPart");
            renderMethod = partClass.getMethod("render",
                    PoseStack.class, VertexConsumer.class, int.class, int.class,
                    float.class, float.class, float.class, float.class);
        } catch (Throwable ignored) {
            partClass = null;
            renderMethod = null;
        }
    }

    /** Per-class cached field map (first occurrence wins) so reflection isn't repeated per frame/bone. */
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    private static final String[] STATE_FLOATS = {
            "rotationPointX", "rotationPointY", "rotationPointZ",
            "rotateAngleX", "rotateAngleY", "rotateAngleZ"
    };
    private static final String[] BOX_FLOATS = {
            "posX1", "posY1", "posZ1", "posX2", "posY2", "posZ2"
    };

    public static boolean available() {
        resolve();
        return partClass != null && renderMethod != null;
    }

    /** Walk a dotted field path ("rightArm" or "pelvis.rightLeg") down a real model instance and return
     *  the BasicModelPart it lands on, or null if any segment is missing / the leaf isn't a bone. */
    public static Object bone(Object model, String fieldPath) {
        if (!available() || model == null || fieldPath == null) return null;
        String[] parts = MorphArmProfiles.splitFieldPath(fieldPath);
        if (parts == null) return null;
        Object cur = model;
        for (String part : parts) {
            cur = read(cur, part);
            if (cur == null) return null;
        }
        // Intermediate segments may be any type; only the leaf must be a BasicModelPart.
        return partClass.isInstance(cur) ? cur : null;
    }

    /** Generically discover one limb bone by scanning the real model instance's fields. Exact arm
     *  names are preferred over looser arm-part matches. */
    public static Object armBone(Object model, boolean right) {
        if (!available() || model == null) return null;
        // Two scans: exact bone names first, then looser matches, so a loose hit declared earlier
        // can't win over a later exact name.
        for (int pass = 0; pass < 2; pass++) {
            // Walks from the model's class up to, but not into, Object or java.* classes.
            for (Class<?> k = model.getClass();
                 k != null && k != Object.class && !k.getName().startsWith("java.");
                 k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    String name = f.getName();
                    boolean match = pass == 0
                            ? MorphArmProfiles.isExactArmName(name, right)
                            : MorphArmProfiles.isArmPartName(name, right);
                    if (!match) continue;
                    // Reading goes through the per-class cache, where the subclass field wins. A
                    // same-named superclass field therefore yields the subclass's value.
                    Object v = read(model, name);
                    if (partClass.isInstance(v)) return v;
                }
            }
        }
        return null;
    }

    /** Union bounds of a bone's cubes in its own (unposed) model space, read from its cubeList;
     *  null when there are no usable cubes. */
    public static float[] bounds(Object bone) {
        if (!available() || bone == null) return null;
        Object list = read(bone, "cubeList");
        if (!(list instanceof Iterable<?> cubes)) return null;
        // The min/max start inverted. If no cube contributes, minX stays above maxX and the method
        // returns null.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (Object cube : cubes) {
            if (cube == null) continue;
            float x1 = readFloat(cube, "posX1"), y1 = readFloat(cube, "posY1"), z1 = readFloat(cube, "posZ1");
            float x2 = readFloat(cube, "posX2"), y2 = readFloat(cube, "posY2"), z2 = readFloat(cube, "posZ2");
            // A cube without readable posX fields reads NaN here and is skipped.
            if (!(Float.isFinite(x1) && Float.isFinite(x2))) continue;
            // Corners may be stored in either order. For example, x1=4 and x2=-2 give min -2 and
            // max 4.
            minX = Math.min(minX, Math.min(x1, x2));
            minY = Math.min(minY, Math.min(y1, y2));
            minZ = Math.min(minZ, Math.min(z1, z2));
            maxX = Math.max(maxX, Math.max(x1, x2));
            maxY = Math.max(maxY, Math.max(y1, y2));
            maxZ = Math.max(maxZ, Math.max(z1, z2));
        }
        if (minX > maxX) return null;
        return new float[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /** Paint one bone in its own local frame, applying the given extra rotations (Z, then Y, then X)
     *  on the pose stack; the bone's own rotation point and angles are zeroed for the draw. */
    public static void render(Object bone, PoseStack ps, VertexConsumer vb, int packedLight, int overlay,
                              float rotX, float rotY, float rotZ) {
        render(bone, ps, vb, packedLight, overlay, rotX, rotY, rotZ, new float[]{1F, 1F, 1F});
    }

    /** Overload that applies a per-channel tint (r, g, b). Passing {1,1,1} is a no-op multiply. */
    public static void render(Object bone, PoseStack ps, VertexConsumer vb, int packedLight, int overlay,
                              float rotX, float rotY, float rotZ, float[] rgb) {
        if (!available() || bone == null) return;
        // Snapshot only the Citadel movement channels and visibility.
        float[] saved = new float[STATE_FLOATS.length];
        for (int i = 0; i < STATE_FLOATS.length; i++) {
            // Saved before zeroing. A missing field reads as NaN, and writeFloat never stores a
            // non-finite value, so the restore in the finally leaves such a field untouched.
            saved[i] = readFloat(bone, STATE_FLOATS[i]);
            // Rotation point and angles are zeroed so the bone draws in its own frame at the pose
            // stack's current origin, not where the model's animation left it.
            writeFloat(bone, STATE_FLOATS[i], 0F);
        }
        Boolean savedVisible = readBoolean(bone, "showModel");
        // Visibility is forced on only when the field could be read, and the original value is
        // restored in the outer finally.
        if (savedVisible != null) writeBoolean(bone, "showModel", true);
        try {
            // The inner finally pairs this call with the one that undoes it. That keeps the
            // caller's pose stack balanced even when the reflective render throws.
            ps.m_85836_();
            try {
                // Applied Z, then Y, then X, and each is skipped when zero. Rotations don't
                // commute, so reordering these changes the final orientation.
                if (rotZ != 0F) ps.m_252781_(Axis.f_252403_.m_252961_(rotZ));
                if (rotY != 0F) ps.m_252781_(Axis.f_252436_.m_252961_(rotY));
                if (rotX != 0F) ps.m_252781_(Axis.f_252529_.m_252961_(rotX));
                // The tint falls back to white when rgb is null or has fewer than three entries.
                float cr = rgb != null && rgb.length >= 3 ? rgb[0] : 1F;
                float cg = rgb != null && rgb.length >= 3 ? rgb[1] : 1F;
                float cb = rgb != null && rgb.length >= 3 ? rgb[2] : 1F;
                renderMethod.invoke(bone, ps, vb, packedLight, overlay, cr, cg, cb, 1.0F);
            } finally {
                ps.m_85849_();
            }
        } catch (Throwable ignored) {
            // never let an arm-bone paint take down the shared model render
        } finally {
            // Runs on every path, including a failed invoke, so the shared model keeps its
            // animated state.
            for (int i = 0; i < STATE_FLOATS.length; i++) writeFloat(bone, STATE_FLOATS[i], saved[i]);
            if (savedVisible != null) writeBoolean(bone, "showModel", savedVisible);
        }
    }

    // ---- reflection helpers (cached, declared-field aware, walk the superclass chain) -----------------

    private static Map<String, Field> fieldsOf(Class<?> cls) {
        return FIELDS.computeIfAbsent(cls, c -> {
            Map<String, Field> out = new LinkedHashMap<>();
            // Subclass first, with putIfAbsent, so a subclass field hides a same-named superclass
            // field.
            for (Class<?> k = c; k != null && k != Object.class && !k.getName().startsWith("java."); k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    // Only instance fields are addressable by name.
                    if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) continue;
                    try {
                        // Fields that cannot be made accessible are left out and look missing to
                        // every lookup.
                        f.setAccessible(true);
                    } catch (Throwable ignored) {
                        continue;
                    }
                    out.putIfAbsent(f.getName(), f);
                }
            }
            // Lookups only use get, so the copy's iteration order does not matter.
            return Map.copyOf(out);
        });
    }

    private static Object read(Object owner, String name) {
        Field f = fieldsOf(owner.getClass()).get(name);
        if (f == null) return null;
        try {
            return f.get(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * NaN means missing or unreadable, which keeps it distinct from a real 0.
     */
    private static float readFloat(Object owner, String name) {
        Field f = fieldsOf(owner.getClass()).get(name);
        if (f == null) return Float.NaN;
        try {
            return f.getFloat(owner);
        } catch (Throwable ignored) {
            return Float.NaN;
        }
    }

    private static void writeFloat(Object owner, String name, float value) {
        Field f = fieldsOf(owner.getClass()).get(name);
        if (f == null || !Float.isFinite(value)) return;
        try {
            f.setFloat(owner, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Boxed so that null (field absent) differs from false.
     */
    private static Boolean readBoolean(Object owner, String name) {
        Field f = fieldsOf(owner.getClass()).get(name);
        if (f == null) return null;
        try {
            return f.getBoolean(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void writeBoolean(Object owner, String name, boolean value) {
        Field f = fieldsOf(owner.getClass()).get(name);
        if (f == null) return;
        try {
            f.setBoolean(owner, value);
        } catch (Throwable ignored) {
        }
    }
}
