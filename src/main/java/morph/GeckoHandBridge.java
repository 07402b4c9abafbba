/*
 * Finds, measures and draws arm bones from a morph's GeckoLib model, reaching GeckoLib only
 * through reflection so the mod still runs without it. The first public call runs resolve(), which
 * looks up the classes and methods once; available() then gates every other entry point. Bone
 * lookups follow a fixed chain: renderer → GeoModel → model resource → baked model → a depth-first
 * list of bones, which is then searched by name or by arm heuristics. bounds() walks cube quads
 * and vertices to measure a bone. hasSolidCubes() caches that result per bone instance, and
 * render() draws the chosen bone's cubes through the renderer's own method.
 */
package morph;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Soft-dependency bridge to GeckoLib's custom-model renderer.
 *
 * <p>Everything here is resolved by name at runtime, so this file imports NO GeckoLib
 * classes. Each capability is looked up once and cached; when GeckoLib is absent (or the
 * reflective resolution fails) {@link #available()} stays false and every method returns
 * null.
 *
 * <p>Lets the morph's own GeckoLib arm geometry be found, measured and rendered as hands.
 */
public final class GeckoHandBridge {

    private GeckoHandBridge() {}

    private static Class<?> rendererClass;        // software.bernie.geckolib.renderer.GeoRenderer
    private static Class<?> boneClass;            // software.bernie.geckolib.cache.object.GeoBone
    private static Class<?> animatableClass;      // software.bernie.geckolib.core.animatable.GeoAnimatable
    private static Class<?> bakedClass;           // software.bernie.geckolib.cache.object.BakedGeoModel
    private static Class<?> modelClass;           // software.bernie.geckolib.model.GeoModel
    private static Method renderCubesOfBone;
    private static Method getGeoModel;            // GeoRenderer#getGeoModel()
    private static Method getRenderType;          // GeoRenderer#getRenderType(animatable, texture, bufferSource, partial)
    private static Method boneName;               // GeoBone#getName()
    private static Method boneCubes;              // GeoBone#getCubes()
    private static Method boneChildren;           // GeoBone#getChildBones()
    private static Method boneHidden;             // GeoBone#isHidden()
    private static Method boneNeverRender;        // GeoBone#shouldNeverRender()
    private static Method modelResourceByAnimatable; // GeoModel#getModelResource(animatable)
    private static Method modelResourceWithRenderer; // GeoModel#getModelResource(animatable, renderer)
    private static Method bakedModel;             // GeoModel#getBakedModel(ResourceLocation)
    private static Method topLevelBones;          // BakedGeoModel#topLevelBones()
    private static Method cubeQuads;              // GeoCube#quads()
    private static Method quadVertices;           // GeoQuad#vertices()
    private static Method vertexPosition;         // GeoVertex#position()
    private static boolean resolved;

    /**
     * Sets the flag before doing any work, so a failed lookup is never retried and every later
     * call gets the same answer; synchronized so two threads cannot resolve at the same time.
     */
    private static synchronized void resolve() {
        if (resolved) return;
        resolved = true;
        try {
            rendererClass = Class.forName("software.bernie.geckolib.renderer.GeoRenderer");
            boneClass = Class.forName("software.bernie.geckolib.cache.object.GeoBone");
            animatableClass = Class.forName("software.bernie.geckolib.core.animatable.GeoAnimatable");
            bakedClass = Class.forName("software.bernie.geckolib.cache.object.BakedGeoModel");
            modelClass = Class.forName("software.bernie.geckolib.model.GeoModel");

            // find() returns null for a missing method instead of throwing, so only a missing
            // class (Class.forName) lands in the catch below, and that disables the bridge even if
            // it is only GeoCube, GeoQuad or GeoVertex.
            renderCubesOfBone = find(rendererClass, "renderCubesOfBone", PoseStack.class, boneClass,
                    VertexConsumer.class, int.class, int.class, float.class, float.class, float.class, float.class);
            getGeoModel = find(rendererClass, "getGeoModel");
            getRenderType = find(rendererClass, "getRenderType", animatableClass, ResourceLocation.class,
                    MultiBufferSource.class, float.class);

            boneName = find(boneClass, "getName");
            boneCubes = find(boneClass, "getCubes");
            boneChildren = find(boneClass, "getChildBones");
            boneHidden = find(boneClass, "isHidden");
            boneNeverRender = find(boneClass, "shouldNeverRender");

            modelResourceByAnimatable = find(modelClass, "getModelResource", animatableClass);
            modelResourceWithRenderer = find(modelClass, "getModelResource", animatableClass, rendererClass);
            bakedModel = find(modelClass, "getBakedModel", ResourceLocation.class);
            topLevelBones = find(bakedClass, "topLevelBones");

            Class<?> cubeClass = Class.forName("software.bernie.geckolib.cache.object.GeoCube");
            Class<?> quadClass = Class.forName("software.bernie.geckolib.cache.object.GeoQuad");
            Class<?> vertexClass = Class.forName("software.bernie.geckolib.cache.object.GeoVertex");
            cubeQuads = find(cubeClass, "quads");
            quadVertices = find(quadClass, "vertices");
            vertexPosition = find(vertexClass, "position");
        } catch (Throwable ignored) {
            // GeckoLib missing or an unexpected API change: mark unavailable.
            rendererClass = null;
            boneClass = null;
        }
        // Only these six lookups are required; the others may stay null and their features quietly
        // return null (for example renderType() without getRenderType, or bone lookups without
        // getBakedModel).
        if (rendererClass == null || boneClass == null || renderCubesOfBone == null
                || getGeoModel == null || boneName == null || boneCubes == null) {
            rendererClass = null;
            boneClass = null;
        }
    }

    /** True only when GeckoLib's renderer + bone API resolved and can render. */
    public static boolean available() { resolve(); return rendererClass != null && boneClass != null; }

    /** True when {@code renderer} implements GeckoLib's {@code GeoRenderer}. */
    public static boolean isGeoRenderer(Object renderer) {
        resolve();
        // isInstance is false for null, but the explicit null check keeps the intent clear and
        // skips the call.
        return rendererClass != null && renderer != null && rendererClass.isInstance(renderer);
    }

    /** Find a bone by name on the morph's model, or null. */
    public static Object bone(Object renderer, Object animatable, String name) {
        if (!available() || name == null) return null;
        // Returns the first bone whose name matches in depth-first pre-order, so with duplicate
        // names a parent wins over its descendants.
        return boneIn(bakedModel(renderer, animatable), name);
    }

    /** Find a bone by name within an already-fetched baked model, or null. */
    static Object boneIn(Object baked, String name) {
        if (baked == null || name == null) return null;
        String wanted = name.trim();
        if (wanted.isEmpty()) return null;
        // Matches exactly after trimming only the requested name, so a bone named "arm " is not
        // found by "arm".
        for (Object b : allBones(baked)) { if (wanted.equals(nameOf(b))) return b; }
        return null;
    }

    /** Heuristically locate the right ({@code right=true}) or left arm bone. */
    public static Object armBone(Object renderer, Object animatable, boolean right) {
        if (!available()) return null;
        return armBoneIn(bakedModel(renderer, animatable), right);
    }

    /**
     * Exact arm names beat looser arm-part names, and a bone with solid geometry beats one
     * without. In each group the first bone found is kept unless a later one is solid while the
     * kept one is not. A non-solid match is never returned: if the exact "rightArm" is a flat
     * plane and a loose "rightArmLower" is solid, the loose one is returned, and if neither is
     * solid the result is null.
     */
    static Object armBoneIn(Object baked, boolean right) {
        if (baked == null) return null;
        Object exact = null;
        Object loose = null;
        boolean exactSolid = false;
        boolean looseSolid = false;
        for (Object b : allBones(baked)) {
            String name = nameOf(b);
            // Unnamed, hidden and never-render bones are skipped, because they would give a hand
            // that cannot be seen.
            if (name == null || hidden(b) || neverRender(b)) continue;
            boolean solid = hasSolidCubes(b);
            boolean isExact = MorphArmProfiles.isExactArmName(name, right);
            if (isExact) {
                if (exact == null || (solid && !exactSolid)) {
                    exact = b;
                    exactSolid = solid;
                }
                continue;
            }
            boolean isLoose = MorphArmProfiles.isArmPartName(name, right);
            if (!isLoose) {
                continue;
            }
            if (loose == null || (solid && !looseSolid)) {
                loose = b;
                looseSolid = solid;
            }
        }
        if (exact != null && exactSolid) return exact;
        if (loose != null && looseSolid) return loose;
        return null;
    }

    /**
     * Axis-aligned bounds of one bone's cube corners, returned as
     * {@code {minX,minY,minZ,maxX,maxY,maxZ}} in the bone's LOCAL space, scaled by
     * 16 px/block so values are in pixel units. Null if empty.
     */
    public static float[] bounds(Object bone) {
        if (!available() || bone == null) return null;
        Object cubesRaw;
        try { cubesRaw = boneCubes.invoke(bone); } catch (Throwable t) { return null; }
        // Cubes come back as an Iterable, while quads and vertices below are arrays; any other
        // shape skips that level and does not fail the call.
        if (!(cubesRaw instanceof Iterable<?> cubes)) return null;
        // The max values start at -Float.MAX_VALUE rather than Float.MIN_VALUE, which is the
        // smallest positive float and would wrongly clamp all-negative coordinates.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        boolean any = false;
        for (Object cube : cubes) {
            if (cube == null) continue;
            Object quadsRaw = invoke(cubeQuads, cube);
            if (!(quadsRaw instanceof Object[] quads)) continue;
            for (Object quad : quads) {
                if (quad == null) continue;
                Object verticesRaw = invoke(quadVertices, quad);
                if (!(verticesRaw instanceof Object[] vertices)) continue;
                for (Object vertex : vertices) {
                    if (vertex == null) continue;
                    Object pos = invoke(vertexPosition, vertex);
                    if (pos == null) continue;
                    // Reads x(), y() and z() by name from whatever vector type position() returns;
                    // a vertex that lacks any of them, or returns a non-Float, is left out of the
                    // bounds.
                    Float x = component(pos, "x");
                    Float y = component(pos, "y");
                    Float z = component(pos, "z");
                    if (x == null || y == null || z == null) continue;
                    minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                    any = true;
                }
            }
        }
        // Returns null when no vertex was read, so callers never see the MAX_VALUE sentinels.
        if (!any) return null;
        final float PX_PER_BLOCK = 16.0f; // vertex positions are in blocks; convert to pixels
        // Example: vertices spanning x from -0.125 to 0.125 give -2 and 2, a four-pixel-wide arm.
        return new float[]{minX * PX_PER_BLOCK, minY * PX_PER_BLOCK, minZ * PX_PER_BLOCK,
                maxX * PX_PER_BLOCK, maxY * PX_PER_BLOCK, maxZ * PX_PER_BLOCK};
    }

    /**
     * Render {@code bone}'s cubes into {@code vb} through the pose stack.
     * The pose stack should already be positioned and scaled by the caller. This only
     * applies an optional XYZ rotation and {@code tint} around the cube renderer.
     */
    public static void render(Object renderer, Object bone, PoseStack ps, VertexConsumer vb, int light,
                              int overlay, float rotX, float rotY, float rotZ, float[] tint) {
        if (!available() || bone == null) return;
        // A tint needs at least three entries; a null or shorter array draws untinted white, and
        // alpha is always 1.
        float r = tint != null && tint.length >= 3 ? tint[0] : 1.0f;
        float g = tint != null && tint.length >= 3 ? tint[1] : 1.0f;
        float b = tint != null && tint.length >= 3 ? tint[2] : 1.0f;
        // The call here and the one in finally bracket the rotations, so the caller's pose stack
        // is left as it was even when the reflective call throws.
        ps.m_85836_();
        try {
            // Rotations are applied in Z, Y, X order, and each one is skipped when its angle is
            // exactly zero.
            if (rotZ != 0f) ps.m_252781_(Axis.f_252403_.m_252961_(rotZ));
            if (rotY != 0f) ps.m_252781_(Axis.f_252436_.m_252961_(rotY));
            if (rotX != 0f) ps.m_252781_(Axis.f_252529_.m_252961_(rotX));
            renderCubesOfBone.invoke(renderer, ps, bone, vb, light, overlay, r, g, b, 1.0f);
        } catch (Throwable ignored) {
            // Reflection hiccup: skip this hand rather than crash the render pass.
        } finally {
            ps.m_85849_();
        }
    }

    /**
     * GeckoLib's {@link RenderType} for {@code texture}, or null if it cannot be obtained.
     */
    public static RenderType renderType(Object renderer, Object animatable, ResourceLocation texture,
                                        MultiBufferSource bufferSource, float partialTick) {
        if (!available() || getRenderType == null || texture == null) return null;
        try {
            Object rt = getRenderType.invoke(renderer, animatable, texture, bufferSource, partialTick);
            // Any result that is not a RenderType, including null, is reported as null and not
            // cast.
            return rt instanceof RenderType type ? type : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---- internals ----

    private static Object bakedModel(Object renderer, Object animatable) {
        // Returns null at the first missing link of renderer → GeoModel → resource → baked model,
        // since invoke() yields null for a null target or a failure.
        if (bakedModel == null) return null;
        Object model = invoke(getGeoModel, renderer);
        if (model == null) return null;
        ResourceLocation resource = modelResource(model, animatable, renderer);
        if (resource == null) return null;
        return invoke(bakedModel, model, resource);
    }

    private static ResourceLocation modelResource(Object model, Object animatable, Object renderer) {
        // Tries the single-argument overload first and falls back to the renderer-aware one when
        // the first is missing, fails or returns something other than a ResourceLocation.
        Object value = modelResourceByAnimatable != null ? invoke(modelResourceByAnimatable, model, animatable) : null;
        if (!(value instanceof ResourceLocation) && modelResourceWithRenderer != null) {
            value = invoke(modelResourceWithRenderer, model, animatable, renderer);
        }
        return value instanceof ResourceLocation resource ? resource : null;
    }

    /**
     * Walks the bone tree depth-first from each top-level bone, parents before children, so
     * searches and arm matching see bones in model order.
     */
    private static List<Object> allBones(Object baked) {
        List<Object> out = new ArrayList<>();
        Object roots = invoke(topLevelBones, baked);
        if (roots instanceof Iterable<?> list) {
            for (Object root : list) collect(root, out, 0);
        }
        return out;
    }

    private static void collect(Object bone, List<Object> out, int depth) {
        // Caps the walk for very deep or very large trees: bones deeper than 12 levels below a
        // root are dropped, and because the size check comes before the add, the list stops at 513
        // entries.
        if (bone == null || depth > 12 || out.size() > 512) return;
        out.add(bone);
        Object children = boneChildren != null ? invoke(boneChildren, bone) : null;
        if (children instanceof Iterable<?> list) {
            for (Object child : list) collect(child, out, depth + 1);
        }
    }

    private static String nameOf(Object bone) {
        // A failed call or a non-String result gives null, and callers treat that bone as unnamed.
        Object v = invoke(boneName, bone);
        return v instanceof String s ? s : null;
    }

    private static boolean hidden(Object bone) {
        Object v = invoke(boneHidden, bone);
        // A missing method, a failure or a non-Boolean result counts as visible.
        return v instanceof Boolean b && b;
    }

    private static boolean neverRender(Object bone) {
        Object v = invoke(boneNeverRender, bone);
        return v instanceof Boolean b && b;
    }

    /**
     * The volume is worked out outside the lock, so two threads may compute the same bone at once;
     * both store the same value, so the race is harmless.
     */
    private static boolean hasSolidCubes(Object bone) {
        if (bone == null) return false;
        synchronized (VOLUME_CACHE) {
            Boolean cached = VOLUME_CACHE.get(bone);
            if (cached != null) return cached;
        }
        float[] b = bounds(bone);
        // The bone must be more than half a pixel thick on every axis, so a flat plane (zero
        // depth) or an empty bone counts as not solid.
        boolean solid = b != null && (b[3] - b[0]) > 0.5f
                && (b[4] - b[1]) > 0.5f && (b[5] - b[2]) > 0.5f;
        synchronized (VOLUME_CACHE) {
            // The whole map is cleared rather than evicted entry by entry, which bounds memory at
            // the cost of recomputing afterwards.
            if (VOLUME_CACHE.size() > 2048) VOLUME_CACHE.clear();
            VOLUME_CACHE.put(bone, solid);
        }
        return solid;
    }

    /** Per-bone solidity results; cleared once it grows past 2048 entries. */
    private static final Map<Object, Boolean> VOLUME_CACHE =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Keyed by "className#method". Optional stores misses too, because a ConcurrentHashMap cannot
     * hold null values; without it a missing accessor would be looked up again on every vertex.
     */
    private static final Map<String, Optional<Method>> METHODS =
            new ConcurrentHashMap<>();

    private static Float component(Object vector, String axis) {
        // The cache key is the runtime class of each vector, so different vector types each get
        // their own lookup.
        Method m = method(vector.getClass(), axis);
        if (m == null) return null;
        try { return m.invoke(vector) instanceof Float f ? f : null; }
        catch (Throwable t) { return null; }
    }

    private static Method method(Class<?> cls, String name) {
        return METHODS.computeIfAbsent(cls.getName() + "#" + name,
                key -> Optional.ofNullable(find(cls, name))).orElse(null);
    }

    private static Method find(Class<?> cls, String name, Class<?>... params) {
        if (cls == null) return null;
        try {
            // getMethod sees only public methods, including inherited ones, so non-public GeckoLib
            // members are never found here.
            Method m = cls.getMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object invoke(Method m, Object target, Object... args) {
        if (m == null || target == null) return null;
        try {
            // Every failure, as well as a genuine null return, comes back as null, so callers
            // cannot tell an error from an empty result.
            return m.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }
}
