package morph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MorphArmProfiles {
    /**
     * Positive forward values move the limb toward negative Z: a forward of 0.08 gives a Z offset
     * of -0.08.
     */
    public static final float FORWARD_Z = -1.0f;

    private MorphArmProfiles() {
    }

    /**
     * forward is in blocks; forwardOffsetZ turns it into a Z offset. rightFields and leftFields
     * may be null, which counts as having no field path.
     */
    public record Profile(String[] rightPaths, String[] leftPaths, String[] rightFields, String[] leftFields, float scale, float thickness, float length, float anchorX, float anchorY, float anchorZ, float forward) {
        public Profile(String[] rightPaths, String[] leftPaths, float scale, float thickness, float length, float anchorX, float anchorY, float anchorZ) {
            // Path profiles have no field names and no forward shift.
            this(rightPaths, leftPaths, null, null, scale, thickness, length, anchorX, anchorY, anchorZ, 0f);
        }

        public Profile withForward(float blocks) {
            return new Profile(rightPaths, leftPaths, rightFields, leftFields, scale, thickness, length, anchorX, anchorY, anchorZ, blocks);
        }

        public boolean usesFields() {
            return hasFieldPath(rightFields)
                    || hasFieldPath(leftFields);
        }
    }

    public static Profile field(String[] rightFields, String[] leftFields, float thickness, float length) {
        // Field profiles have no paths, a scale of 1 and the same anchor as the path profiles.
        return new Profile(new String[0], new String[0], rightFields, leftFields, 1.0f, thickness, length, -5f, 2f, 0f, 0f);
    }

    /**
     * Z offset, in blocks, for a profile's forward shift: the forward value with its sign
     * flipped. Zero for a null profile or a non-finite value.
     */
    public static float forwardOffsetZ(Profile p) {
        if (p == null) {
            return 0f;
        }
        float f = p.forward();
        return Float.isFinite(f) ? f * FORWARD_Z : 0f;
    }

    private static final Set<String> NO_HAND_PATHS = Set.of(
            "creeper",
            "mutant_creeper",
            "creeper_minion",
            "slime",
            "magma_cube",
            "elder_guardian"
    );

    public static final float MODEL_UNITS_PER_BLOCK = 16.0f;
    public static final float HUMAN_ARM_UNITS = 12.0f;
    public static final float HUMAN_ARM_WIDTH_UNITS = 4.0f;
    public static final float MAX_AUTO_THICKNESS = 1.75f;
    public static final float STICK_CROSS_UNITS = 2.5f;
    public static final float STICK_LENGTH_UNITS = 8.0f;
    public static final float STICK_MIN_LENGTH_UNITS = 9.0f;

    public static boolean hidesHand(String id) {
        // Ids are matched on their lowercased path, so any namespace hides the hand.
        String path = pathOf(id);
        return path != null && NO_HAND_PATHS.contains(path);
    }

    public static Profile forId(String id) {
        String path = pathOf(id);
        if (path == null) {
            return null;
        }
        // Unknown paths give null. Every profile here uses the anchor (-5, 2, 0).
        return switch (path) {
            case "squid", "glow_squid" -> new Profile(
                    new String[]{"tentacle0", "tentacle1", "tentacle2"},
                    new String[]{"tentacle4", "tentacle5", "tentacle6"},
                    0.66f,
                    1.0f,
                    12.0f,
                    -5f,
                    2f,
                    0f
            );
            case "allay" -> new Profile(
                    new String[]{"body/right_arm"},
                    new String[]{"body/left_arm"},
                    2.0f,
                    0.7f,
                    8.0f,
                    -5f,
                    2f,
                    0f
            );
            case "warden" -> new Profile(
                    new String[]{"bone/body/right_arm"},
                    new String[]{"bone/body/left_arm"},
                    0.57f,
                    1.0f,
                    16.0f,
                    -5f,
                    2f,
                    0f
            );
            case "iron_golem" -> new Profile(
                    new String[]{"right_arm"},
                    new String[]{"left_arm"},
                    0.4f,
                    2.4f,
                    12.0f,
                    -5f,
                    2f,
                    0f
            );
            case "snow_golem" -> new Profile(
                    new String[]{"right_arm"},
                    new String[]{"left_arm"},
                    1.0f,
                    2.0f,
                    12.0f,
                    -5f,
                    2f,
                    0f
            ).withForward(0.08f);
            case "fox" -> field(
                    new String[]{"rightFrontLeg"},
                    new String[]{"leftFrontLeg"},
                    1.0f,
                    7.0f
            );
            case "horse", "donkey", "mule", "skeleton_horse", "zombie_horse" -> field(
                    new String[]{"rightFrontLeg"},
                    new String[]{"leftFrontLeg"},
                    1.0f,
                    10.0f
            );
            case "tremorzilla" -> field(new String[]{"rightArm"}, new String[]{"leftArm"}, 1.6f, 14.0f)
                    .withForward(0.12f);
            case "tremorsaurus" -> field(new String[]{"rarm"}, new String[]{"larm"}, 1.2f, 12.0f);
            case "mutant_snow_golem" -> field(new String[]{"foreArm1"}, new String[]{"foreArm2"}, 1.2f, 10.0f)
                    .withForward(0.04f);
            case "mutant_enderman" -> field(new String[]{"rightArm.hand"}, new String[]{"leftArm.hand"}, 1.6f, 7.0f)
                    .withForward(0.1f);
            case "mutant_skeleton", "mutant_zombie" -> field(new String[]{"forearm1"}, new String[]{"forearm2"}, 1.0f, 12.0f)
                    .withForward(0.06f);
            default -> null;
        };
    }

    public static String pathOf(String id) {
        if (id == null) {
            return null;
        }
        String trimmed = id.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Only the text before the first colon is dropped. "minecraft:Iron_Golem" becomes
        // "iron_golem", and "a:b:c" becomes "b:c".
        int colon = trimmed.indexOf(':');
        if (colon >= 0) {
            trimmed = trimmed.substring(colon + 1);
        }
        // Locale.ROOT keeps the lowering the same in every default locale.
        trimmed = trimmed.toLowerCase(Locale.ROOT);
        // An id made only of a namespace, such as "minecraft:", has no path.
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static String[][] resolveCandidates(String path) {
        String[] steps = splitPath(path);
        if (steps == null) {
            return new String[0][];
        }
        if (steps.length < 2) {
            return new String[][]{steps};
        }
        // Offers the full path and the path without its first step. "bone/body/right_arm" gives
        // [bone, body, right_arm] and [body, right_arm]. A single step gives only itself, and an
        // unusable path gives no candidates.
        return new String[][]{steps, Arrays.copyOfRange(steps, 1, steps.length)};
    }

    /**
     * Splits a limb path into its steps on "/". Returns null for a null or blank path, or
     * when any step is blank.
     */
    public static String[] splitPath(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // The limit of -1 keeps trailing empty pieces, so "body/" is rejected rather than
        // shortened to "body".
        String[] raw = trimmed.split("/", -1);
        List<String> steps = new ArrayList<>(raw.length);
        for (String step : raw) {
            String s = step.trim();
            if (s.isEmpty()) {
                return null;
            }
            steps.add(s);
        }
        return steps.toArray(new String[0]);
    }

    public static float[] place(float anchorX, float anchorY, float anchorZ, float baseX, float baseY, float baseZ, float partX, float partY, float partZ, float scale) {
        // Moves the part's offset from the base by scale around the anchor. Anchor x -5, base x 1,
        // part x 3 and scale 2 give -5 + 2 * 2 = -1.
        return new float[]{
                anchorX + (partX - baseX) * scale,
                anchorY + (partY - baseY) * scale,
                anchorZ + (partZ - baseZ) * scale
        };
    }

    /**
     * {@link #place} with the result converted from model units to blocks.
     */
    public static float[] placeBlocks(float anchorX, float anchorY, float anchorZ, float baseX, float baseY, float baseZ, float partX, float partY, float partZ, float scale) {
        float[] units = place(anchorX, anchorY, anchorZ, baseX, baseY, baseZ, partX, partY, partZ, scale);
        units[0] /= MODEL_UNITS_PER_BLOCK;
        units[1] /= MODEL_UNITS_PER_BLOCK;
        units[2] /= MODEL_UNITS_PER_BLOCK;
        return units;
    }

    /**
     * Thickness factor for a limb so its thinner cross side is drawn about {@link
     * #HUMAN_ARM_WIDTH_UNITS} wide, clamped between 1 and {@link #MAX_AUTO_THICKNESS}.
     * Falls back to 1 when the sizes are unusable.
     */
    public static float limbThickness(float widthUnits, float depthUnits, float scale) {
        if (scale <= 0.0f || !Float.isFinite(scale)) {
            return 1.0f;
        }
        float thinner = Math.min(widthUnits, depthUnits);
        if (thinner <= 0.01f || !Float.isFinite(thinner)) {
            return 1.0f;
        }
        // A thinner side of 2 at scale 1 wants a factor of 2, which is clamped to 1.75. A side of
        // 4 or more gives 1, so thick limbs are never thinned.
        float drawn = thinner * scale;
        if (drawn <= 0.0001f || !Float.isFinite(drawn)) {
            return 1.0f;
        }
        float wanted = HUMAN_ARM_WIDTH_UNITS / drawn;
        if (!Float.isFinite(wanted)) {
            return 1.0f;
        }
        return Math.max(1.0f, Math.min(MAX_AUTO_THICKNESS, wanted));
    }

    /**
     * The limb length to use for a part without a profile, given the part's own extents.
     * Long thin parts get {@link #STICK_LENGTH_UNITS}; shorter parts get 1.25 times their
     * longest extent, kept between half and all of {@link #HUMAN_ARM_UNITS}.
     */
    public static float discoveredLength(float extentX, float extentY, float extentZ) {
        float ex = Math.abs(extentX);
        float ey = Math.abs(extentY);
        float ez = Math.abs(extentZ);
        float longest = Math.max(ex, Math.max(ey, ez));
        // Parts of half a unit or less, and non-finite extents, fall back to a full human arm
        // length.
        if (longest <= 0.5f || !Float.isFinite(longest)) {
            return HUMAN_ARM_UNITS;
        }
        // a and b give the median of the three extents, so cross is the middle extent. For extents
        // 1, 1, 10 the cross is 1, and the part is a stick of length 8.
        float a = Math.min(ex, ey);
        float b = Math.min(Math.max(ex, ey), ez);
        float cross = Math.max(a, b);
        // A long part with a narrow cross is treated as a stick.
        if (longest >= STICK_MIN_LENGTH_UNITS && cross <= STICK_CROSS_UNITS) {
            return STICK_LENGTH_UNITS;
        }
        if (longest < HUMAN_ARM_UNITS) {
            // Extents 3, 4, 6 give 6 * 1.25 = 7.5. Extents 2, 2, 3 give 3.75, which is raised to
            // 6.
            return Math.max(HUMAN_ARM_UNITS / 2.0f, Math.min(HUMAN_ARM_UNITS, longest * 1.25f));
        }
        return HUMAN_ARM_UNITS;
    }

    /**
     * Thickness factor for a stick-like limb so its cross is drawn about {@link
     * #HUMAN_ARM_WIDTH_UNITS} wide at the given length scale, clamped between 1 and {@link
     * #MAX_AUTO_THICKNESS}.
     */
    public static float stickThickness(float crossUnits, float lengthScale) {
        if (crossUnits <= 0.01f || !Float.isFinite(crossUnits)) {
            return 1.0f;
        }
        float s = lengthScale > 0.0f && Float.isFinite(lengthScale) ? lengthScale : 1.0f;
        float drawn = crossUnits * s;
        if (drawn <= 0.0001f) {
            return 1.0f;
        }
        // A cross of 2 at length scale 1 wants 2 and is clamped to 1.75. A non-positive or
        // non-finite length scale counts as 1.
        float wanted = HUMAN_ARM_WIDTH_UNITS / drawn;
        if (!Float.isFinite(wanted)) {
            return 1.0f;
        }
        return Math.max(1.0f, Math.min(MAX_AUTO_THICKNESS, wanted));
    }

    public enum Render {
        /** Draw the limb's own geometry. */
        AUTO,
        /** Draw an energy arm instead of flesh. */
        ENERGY
    }

    /**
     * What an arm should look like: how it is rendered, its colour and whether it is drawn
     * full bright.
     */
    public record Style(Render render, float red, float green, float blue, boolean fullBright) {
    }

    private static final Map<String, Style> STYLES = Map.of(
            "endersoul_clone", new Style(Render.ENERGY, 0.9f, 0.3f, 1.0f, true)
    );

    /**
     * The authored look for {@code id}, or null when nothing is authored.
     */
    public static Style styleOf(String id) {
        String path = pathOf(id);
        // Null or blank ids give null rather than a lookup.
        return path == null ? null : STYLES.get(path);
    }

    /**
     * Authored limb rotation angles, in degrees.
     */
    public record Rotation(float xDeg, float yDeg, float zDeg) {
    }

    private static final Map<String, Rotation> ROTATIONS = Map.of(
            "tremorzilla", new Rotation(0.0f, 67.5f, 0.0f)
    );

    public static final float MIN_LIMB_SCALE = 0.05f;
    public static final float MAX_LIMB_SCALE = 8.0f;

    /**
     * The authored rotation for {@code id}, with Y and Z negated for the left side. Null
     * when nothing is authored.
     */
    public static Rotation rotationOf(String id, boolean right) {
        String path = pathOf(id);
        if (path == null) {
            return null;
        }
        Rotation r = ROTATIONS.get(path);
        if (r == null || right) {
            return r;
        }
        // Mirroring keeps X and negates Y and Z, so tremorzilla's left limb gets (0, -67.5, 0).
        // The right side gets the stored instance itself.
        return new Rotation(r.xDeg(), -r.yDeg(), -r.zDeg());
    }

    /**
     * The limb length for {@code p}, in model units. Falls back to {@link #HUMAN_ARM_UNITS}
     * when the profile gives no usable length.
     */
    public static float lengthOf(Profile p) {
        if (p == null) {
            return HUMAN_ARM_UNITS;
        }
        float l = p.length();
        // Lengths of half a unit or less count as unusable.
        return l > 0.5f && Float.isFinite(l) ? l : HUMAN_ARM_UNITS;
    }

    public record Placement(float x, float y, float z, float scaleX, float scaleY, float scaleZ) {
        public float scale() {
            // The single value is the Y scale, the axis fitLimb turns a limb's length onto.
            return scaleY;
        }
    }

    /**
     * The uniform scale that brings a limb of the given extent, in model units, to {@link
     * #HUMAN_ARM_UNITS}, clamped to the limb scale range. Returns zero when there is no
     * usable size.
     */
    public static float limbScale(float extentUnits) {
        if (extentUnits <= 0.01f || !Float.isFinite(extentUnits)) {
            return 0.0f;
        }
        // An extent of 6 gives scale 2. An extent of 300 would give 0.04 and is raised to 0.05.
        float scale = HUMAN_ARM_UNITS / extentUnits;
        if (!Float.isFinite(scale)) {
            return 0.0f;
        }
        return Math.max(MIN_LIMB_SCALE, Math.min(MAX_LIMB_SCALE, scale));
    }

    /**
     * {@link #fitLimb(float, float, float, float)} with {@link #HUMAN_ARM_UNITS} as the
     * target length.
     */
    public static float[] fitLimb(float extentX, float extentY, float extentZ) {
        return fitLimb(extentX, extentY, extentZ, HUMAN_ARM_UNITS);
    }

    /**
     * Scales a limb so its longest extent reaches {@code targetLength} and turns that
     * extent onto Y. Returns {@code {scale, x rotation, z rotation}} in degrees, or zeros
     * when the extents are unusable.
     */
    public static float[] fitLimb(float extentX, float extentY, float extentZ, float targetLength) {
        float ex = Math.abs(extentX);
        float ey = Math.abs(extentY);
        float ez = Math.abs(extentZ);
        float longest = Math.max(ey, Math.max(ex, ez));
        if (longest <= 0.01f || !Float.isFinite(longest)) {
            return new float[]{0f, 0f, 0f};
        }
        float target = targetLength > 0.5f && Float.isFinite(targetLength) ? targetLength : HUMAN_ARM_UNITS;
        float scale = target / longest;
        if (!Float.isFinite(scale)) {
            return new float[]{0f, 0f, 0f};
        }
        scale = Math.max(MIN_LIMB_SCALE, Math.min(MAX_LIMB_SCALE, scale));
        // Turn a part lying along X or Z so its longest axis points along Y.
        if (ex > ey && ex >= ez) {
            return new float[]{scale, 0f, 90f};
        }
        if (ez > ey && ez > ex) {
            return new float[]{scale, -90f, 0f};
        }
        return new float[]{scale, 0f, 0f};
    }

    /**
     * Fits a limb given as a {@link #bounds} box. Returns {@code {scale, x rotation, z
     * rotation}}, with each rotation's sign flipped when the box centre lies on the negative
     * side of the matching axis.
     */
    public static float[] fitLimb(float[] bounds, float targetLength) {
        if (bounds == null || bounds.length < 6) {
            return new float[]{0f, 0f, 0f};
        }
        float[] fit = fitLimb(bounds[3] - bounds[0], bounds[4] - bounds[1], bounds[5] - bounds[2], targetLength);
        // The clamp keeps any real result at 0.05 or more, so a zero scale here can only mean
        // unusable extents.
        if (fit[0] <= 0f) {
            return fit;
        }
        float centerX = (bounds[0] + bounds[3]) * 0.5f;
        float centerZ = (bounds[2] + bounds[5]) * 0.5f;
        // The rotation is mirrored for a box centred on the negative side, so a left limb turns
        // the opposite way to a right one.
        if (fit[1] != 0f && centerZ < 0f) {
            fit[1] = -fit[1];
        }
        if (fit[2] != 0f && centerX < 0f) {
            fit[2] = -fit[2];
        }
        return fit;
    }

    /**
     * Lessens the scale so the limb's thinnest extent is drawn no wider than {@code
     * maxCross} model units ({@link #HUMAN_ARM_WIDTH_UNITS} when unusable). Returns the scale
     * unchanged when the inputs are unusable.
     */
    public static float capLimbWidth(float scale, float extentX, float extentY, float extentZ, float maxCross) {
        if (scale <= 0f || !Float.isFinite(scale)) {
            return scale;
        }
        // The thinnest of all three extents is used. At scale 2 with extents 3, 10, 3 and maxCross
        // 4, the result is min(2, 4/3), about 1.33. The scale is never raised.
        float thinner = Math.min(Math.abs(extentX), Math.min(Math.abs(extentY), Math.abs(extentZ)));
        if (thinner <= 0.01f || !Float.isFinite(thinner)) {
            return scale;
        }
        float limit = maxCross > 0.01f && Float.isFinite(maxCross) ? maxCross : HUMAN_ARM_WIDTH_UNITS;
        float allowed = limit / thinner;
        if (!Float.isFinite(allowed) || allowed <= 0f) {
            return scale;
        }
        return Math.min(scale, allowed);
    }

    /** Thickness and limb scale factor capped so a wide hand stays within its limits. */
    public record Cross(float thickness, float scale) {
    }

    /** {@link #fitHandCross(float, float, float, float, float, float)} with a 6 by 6 unit hand. */
    public static Cross fitHandCross(float crossX, float crossZ, float scale, float thickness) {
        return fitHandCross(crossX, crossZ, scale, thickness, HAND_MAX_WIDTH_UNITS, HAND_MAX_DEPTH_UNITS);
    }

    /**
     * Caps a hand's drawn cross-section to {@code maxWidth} x {@code maxDepth} model units.
     * The thickness is lowered first, down to {@link #MIN_HAND_THICKNESS}; if the hand is
     * still too wide, the returned scale factor shrinks it further.
     */
    public static Cross fitHandCross(float crossX, float crossZ, float scale, float thickness, float maxWidth, float maxDepth) {
        float t = thickness > 0.01f && Float.isFinite(thickness) ? thickness : 1.0f;
        float s = scale > 0.0f && Float.isFinite(scale) ? scale : 1.0f;
        float cx = Math.abs(crossX);
        float cz = Math.abs(crossZ);
        if (!Float.isFinite(cx) || !Float.isFinite(cz)) {
            return new Cross(t, 1.0f);
        }
        // Floors each cross side at 0.01 so the divisions above cannot divide by zero.
        cx = Math.max(cx, 0.01f);
        cz = Math.max(cz, 0.01f);
        float mw = maxWidth > 0.5f && Float.isFinite(maxWidth) ? maxWidth : HAND_MAX_WIDTH_UNITS;
        float md = maxDepth > 0.5f && Float.isFinite(maxDepth) ? maxDepth : HAND_MAX_DEPTH_UNITS;
        // For a cross of 8 by 4 at scale 1, thickness 1.5 is lowered to min(6/8, 6/4) = 0.75,
        // which draws exactly 6 wide with factor 1. For a cross of 24, thickness stops at 0.35 and
        // the drawn width is 8.4, so the factor becomes 6/8.4, about 0.71.
        float allowed = Math.min(mw / (cx * s), md / (cz * s));
        // Thickness is only ever lowered here, never raised.
        if (Float.isFinite(allowed) && allowed < t) {
            t = Math.max(MIN_HAND_THICKNESS, allowed);
        }
        float factor = 1.0f;
        float drawnW = cx * s * t;
        float drawnD = cz * s * t;
        if (drawnW > mw) {
            factor = Math.min(factor, mw / drawnW);
        }
        if (drawnD > md) {
            factor = Math.min(factor, md / drawnD);
        }
        if (!Float.isFinite(factor) || factor <= 0.0f) {
            factor = 1.0f;
        }
        return new Cross(t, factor);
    }

    /**
     * Smallest thickness a wide hand may be thinned to.
     */
    public static final float MIN_HAND_THICKNESS = 0.35f;

    /**
     * Widest hand, in model units, that may be drawn along X.
     */
    public static final float HAND_MAX_WIDTH_UNITS = 6.0f;

    public static final float HAND_MAX_DEPTH_UNITS = 6.0f;

    /**
     * {@code b} rotated by {@code rotZDeg} about Z, then by {@code rotXDeg} about X, in
     * degrees. Returns the axis-aligned box holding the rotated corners, or {@code b} itself
     * when it is short or there is no rotation.
     */
    public static float[] rotateBounds(float[] b, float rotXDeg, float rotZDeg) {
        if (b == null || b.length < 6) {
            return b;
        }
        float rx = (float) Math.toRadians(rotXDeg);
        float rz = (float) Math.toRadians(rotZDeg);
        // When there is no rotation the same array is returned, not a copy, so writing into the
        // result also changes b.
        if (rx == 0.0f && rz == 0.0f) {
            return b;
        }
        float cz = (float) Math.cos(rz), sz = (float) Math.sin(rz);
        float cx = (float) Math.cos(rx), sx = (float) Math.sin(rx);
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose min or max for X, Y and Z, which covers all 8 corners.
            float x = (i & 1) == 0 ? b[0] : b[3];
            float y = (i & 2) == 0 ? b[1] : b[4];
            float z = (i & 4) == 0 ? b[2] : b[5];
            // Rotate about Z.
            float x1 = x * cz - y * sz;
            float y1 = x * sz + y * cz;
            // Then about X, using the Z-rotated y.
            float y2 = y1 * cx - z * sx;
            float z2 = y1 * sx + z * cx;
            if (x1 < minX) minX = x1;
            if (x1 > maxX) maxX = x1;
            if (y2 < minY) minY = y2;
            if (y2 > maxY) maxY = y2;
            if (z2 < minZ) minZ = z2;
            if (z2 > maxZ) maxZ = z2;
        }
        return new float[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    public static Placement attachAtSlot(float anchorX, float anchorY, float anchorZ, float centerX, float minY, float centerZ, float scale, float offsetX, float offsetY, float offsetZ) {
        return attachAtSlot(anchorX, anchorY, anchorZ, centerX, minY, centerZ, scale, scale, scale, offsetX, offsetY, offsetZ);
    }

    /**
     * Places a scaled limb so its centre in X and Z and its bottom in Y sit on the anchor.
     * The position is in blocks, with the offsets added; unusable scales fall back to 1 and
     * non-finite offsets to 0.
     */
    public static Placement attachAtSlot(float anchorX, float anchorY, float anchorZ, float centerX, float minY, float centerZ, float scaleXZ, float scaleY, float scaleZ, float offsetX, float offsetY, float offsetZ) {
        float sx = scaleXZ > 0f && Float.isFinite(scaleXZ) ? scaleXZ : 1f;
        float sy = scaleY > 0f && Float.isFinite(scaleY) ? scaleY : 1f;
        float sz = scaleZ > 0f && Float.isFinite(scaleZ) ? scaleZ : 1f;
        return new Placement(
                (anchorX - centerX * sx) / MODEL_UNITS_PER_BLOCK + sanitize(offsetX),
                (anchorY - minY * sy) / MODEL_UNITS_PER_BLOCK + sanitize(offsetY),
                (anchorZ - centerZ * sz) / MODEL_UNITS_PER_BLOCK + sanitize(offsetZ),
                sx,
                sy,
                sz
        );
    }

    private static float sanitize(float value) {
        return Float.isFinite(value) ? value : 0.0f;
    }

    /**
     * Returns {@code {minX, minY, minZ, maxX, maxY, maxZ}}, or null when either corner
     * is missing or short.
     */
    public static float[] bounds(float[] xsMin, float[] xsMax) {
        if (xsMin == null || xsMax == null || xsMin.length < 3 || xsMax.length < 3) {
            return null;
        }
        return new float[]{xsMin[0], xsMin[1], xsMin[2], xsMax[0], xsMax[1], xsMax[2]};
    }

    /**
     * Extent of a {@link #bounds} box along Y, or zero with none.
     */
    public static float boundsHeight(float[] b) {
        return b != null && b.length >= 6 ? Math.max(0.0f, b[4] - b[1]) : 0.0f;
    }

    public static float[] boundsCenter(float[] b) {
        if (b == null || b.length < 6) {
            return new float[]{0.0f, 0.0f, 0.0f};
        }
        return new float[]{(b[0] + b[3]) * 0.5f, (b[1] + b[4]) * 0.5f, (b[2] + b[5]) * 0.5f};
    }

    private static final Set<String> LIMB_WORDS = Set.of(
            "arm",
            "hand",
            "paw",
            "claw",
            "fist",
            "mitt"
    );

    /**
     * Rank meaning no match.
     */
    public static final int NO_MATCH = Integer.MAX_VALUE;

    /**
     * Whether {@code name} names a limb for both sides at once: no trailing number, no
     * side word, and a first word that is a limb word.
     */
    public static boolean isCombinedArmName(String name) {
        if (name == null) {
            return false;
        }
        // A numbered name such as "arm1" belongs to one side, so it is never combined.
        if (trailingNumber(name) > 0) {
            return false;
        }
        List<String> words = splitWords(name);
        if (words.isEmpty()) {
            return false;
        }
        for (String w : words) {
            if (isRightWord(w) || isLeftWord(w)) {
                return false;
            }
        }
        // Only the first word is tested, so "armLower" is combined but "lowerArm" is not.
        return isLimbWord(words.get(0));
    }

    /**
     * Whether {@code name} is an arm part of the given side: it has a limb word and either
     * that side's word or a trailing number of that side's parity.
     */
    public static boolean isArmPartName(String name, boolean right) {
        if (name == null) {
            return false;
        }
        List<String> words = splitWords(name);
        if (words.isEmpty()) {
            return false;
        }
        boolean side = numberedSide(name, right);
        boolean limb = false;
        for (String w : words) {
            if (right ? isRightWord(w) : isLeftWord(w)) {
                side = true;
            }
            if (isLimbWord(w)) {
                limb = true;
            }
        }
        return side && limb;
    }

    /**
     * Whether {@code name} is exactly a side word plus a limb word, or a single limb word
     * numbered for the given side.
     */
    public static boolean isExactArmName(String name, boolean right) {
        if (name == null) {
            return false;
        }
        List<String> words = splitWords(name);
        boolean side = false;
        boolean limb = false;
        for (String w : words) {
            if (right ? isRightWord(w) : isLeftWord(w)) {
                side = true;
            }
            // In the two-word case the limb word must be exact: "rightArm" matches, but
            // "rightForearm" and "rightArms" do not. The single-word case accepts suffixed words
            // through isLimbWord.
            if (LIMB_WORDS.contains(w)) {
                limb = true;
            }
        }
        if (words.size() == 2) {
            return side && limb;
        }
        // A lone numbered limb word such as "arm1" is exact for the right side and "arm2" for the
        // left.
        return words.size() == 1 && isLimbWord(words.get(0)) && numberedSide(name, right);
    }

    /**
     * Whether {@code name} is a leg part of the given side, by side word or numbering.
     */
    public static boolean isLegPartName(String name, boolean right) {
        if (name == null) {
            return false;
        }
        List<String> words = splitWords(name);
        if (words.isEmpty()) {
            return false;
        }
        boolean side = numberedSide(name, right);
        boolean leg = false;
        for (String w : words) {
            if (right ? isRightWord(w) : isLeftWord(w)) {
                side = true;
            }
            // "limb" counts as a leg word here and in legRank.
            if ("leg".equals(w) || "legs".equals(w) || "limb".equals(w)) {
                leg = true;
            }
        }
        return side && leg;
    }

    /**
     * Whether {@code name} says "front" and none of "hind", "back" or "rear".
     */
    public static boolean isFrontLegName(String name) {
        if (name == null) {
            return false;
        }
        List<String> words = splitWords(name);
        boolean front = false;
        for (String w : words) {
            if ("hind".equals(w) || "back".equals(w) || "rear".equals(w)) {
                return false;
            }
            if ("front".equals(w)) {
                front = true;
            }
        }
        return front;
    }

    /**
     * Whether {@code name} is a leg with no side: a leg word, no side word and no trailing
     * number.
     */
    public static boolean isSideLessLegName(String name) {
        if (name == null) {
            return false;
        }
        if (trailingNumber(name) > 0) {
            return false;
        }
        List<String> words = splitWords(name);
        if (words.isEmpty()) {
            return false;
        }
        boolean leg = false;
        for (String w : words) {
            if (isRightWord(w) || isLeftWord(w)) {
                return false;
            }
            if ("leg".equals(w) || "legs".equals(w) || "limb".equals(w)) {
                leg = true;
            }
        }
        return leg;
    }

    /**
     * How well {@code name} matches a leg on the given side, lowest the best, or {@link
     * Integer#MAX_VALUE} for no match or a leg of the other side. Order: front leg, front
     * middle leg, any other leg; within each, a leg of this side before a side-less one.
     */
    public static int legRank(String name, boolean right) {
        if (name == null) {
            return Integer.MAX_VALUE;
        }
        List<String> words = splitWords(name);
        if (words.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        // A trailing number of the other side's parity rules the name out, just like the other
        // side's word does. For the right side, "leg2" gets no rank.
        boolean leg = false, side = numberedSide(name, right), other = numberedSide(name, !right);
        boolean middle = false;
        for (String w : words) {
            if ("leg".equals(w) || "legs".equals(w) || "limb".equals(w)) {
                leg = true;
            }
            if (right ? isRightWord(w) : isLeftWord(w)) {
                side = true;
            }
            if (right ? isLeftWord(w) : isRightWord(w)) {
                other = true;
            }
            if ("middle".equals(w) || "mid".equals(w)) {
                middle = true;
            }
        }
        if (!leg || other) {
            return Integer.MAX_VALUE;
        }
        boolean front = isFrontLegName(name);
        // For the right side, "frontRightLeg" ranks 1, "frontLeg" 2, "frontMiddleLeg" 4, and
        // "leg3" 5.
        if (front && !middle) {
            return side ? 1 : 2;
        }
        if (front) {
            return side ? 3 : 4;
        }
        return side ? 5 : 6;
    }

    /**
     * Words naming appendages other than arms and legs, including the squid's numbered
     * tentacles.
     */
    private static final Set<String> APPENDAGE_WORDS = Set.of(
            "wing", "wings", "fin", "fins", "flipper", "tentacle", "tentacles", "tail",
            "tentacle0", "tentacle1", "tentacle2", "tentacle3", "tentacle4", "tentacle5",
            "tentacle6", "tentacle7", "tentacle8", "part", "stick", "rod"
    );

    /**
     * How well {@code name} matches an appendage of the given side, lowest best, or {@link
     * Integer#MAX_VALUE} for no match. A name with this side's word ranks 1, one with no side
     * word ranks 2, and one with the other side's word does not match.
     */
    public static int appendageRank(String name, boolean right) {
        if (name == null) {
            return Integer.MAX_VALUE;
        }
        List<String> words = splitWords(name);
        if (words.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        // Unlike legRank, trailing numbers do not decide the side here; only side words do.
        boolean appendage = false, side = false, other = false;
        for (String w : words) {
            if (APPENDAGE_WORDS.contains(w)) {
                appendage = true;
            }
            if (right ? isRightWord(w) : isLeftWord(w)) {
                side = true;
            }
            if (right ? isLeftWord(w) : isRightWord(w)) {
                other = true;
            }
        }
        if (!appendage || other) {
            return Integer.MAX_VALUE;
        }
        return side ? 1 : 2;
    }

    /** Whether {@code name} is a body part (anchor fallback). */
    public static boolean isBodyFallbackName(String name) {
        if (name == null) {
            return false;
        }
        for (String w : splitWords(name)) {
            if ("body".equals(w) || "cube".equals(w) || "shoulders".equals(w)
                    || "main".equals(w) || "base".equals(w) || "lid".equals(w)) {
                return true;
            }
        }
        return false;
    }

    /** Whether {@code name} carries any right/left word at all. */
    public static boolean hasSideWord(String name) {
        if (name == null) {
            return false;
        }
        for (String w : splitWords(name)) {
            if (isRightWord(w) || isLeftWord(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the number at the end of a part's name, ignoring trailing characters that are
     * neither letters nor digits. Returns 0 when there is none.
     */
    public static int trailingNumber(String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        int end = name.length() - 1;
        // Skip trailing characters that are neither letters nor digits.
        while (end >= 0 && !Character.isLetterOrDigit(name.charAt(end))) {
            end--;
        }
        if (end < 0 || !Character.isDigit(name.charAt(end))) {
            return 0;
        }
        int value = 0;
        int mul = 1;
        // Digits are read right to left, so "leg12_" gives 12. Once the value reaches 1,000,000
        // the loop stops and any further leading digits are ignored.
        while (end >= 0 && Character.isDigit(name.charAt(end)) && value < 1_000_000) {
            value += (name.charAt(end) - '0') * mul;
            mul *= 10;
            end--;
        }
        return value;
    }

    /**
     * Whether a segment-numbered part stands on the requested side: odd numbers are right,
     * even numbers left.
     */
    public static boolean numberedSide(String name, boolean right) {
        // A trailing 0 counts as no number, so "tentacle0" has no side. "leg3" is right and "leg4"
        // is left.
        int n = trailingNumber(name);
        if (n <= 0) {
            return false;
        }
        return (n % 2 == 1) == right;
    }

    private static boolean isRightWord(String w) {
        return "right".equals(w) || "r".equals(w);
    }

    private static boolean isLeftWord(String w) {
        return "left".equals(w) || "l".equals(w);
    }

    private static boolean isLimbWord(String w) {
        if (w == null || w.isEmpty()) {
            return false;
        }
        if (LIMB_WORDS.contains(w)) {
            return true;
        }
        // Accepts plurals such as "hands" and, through the suffix loop below, compound words such
        // as "forearm" or "lowerclaws".
        if (w.length() > 1 && w.endsWith("s") && LIMB_WORDS.contains(w.substring(0, w.length() - 1))) {
            return true;
        }
        for (String limb : LIMB_WORDS) {
            if (w.endsWith(limb) || w.endsWith(limb + "s")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on every character that is not a letter, digits included, and before every uppercase
     * letter. "rightArm.hand" gives right, arm, hand, and "leg3" gives just leg. An all-caps name
     * such as "ARM" comes out as single letters a, r, m.
     */
    public static List<String> splitWords(String name) {
        List<String> out = new ArrayList<>();
        if (name == null) {
            return out;
        }
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetter(c)) {
                boolean upper = Character.isUpperCase(c);
                if (upper && cur.length() > 0) {
                    out.add(cur.toString().toLowerCase(Locale.ROOT));
                    cur.setLength(0);
                }
                cur.append(Character.toLowerCase(c));
            } else if (cur.length() > 0) {
                out.add(cur.toString().toLowerCase(Locale.ROOT));
                cur.setLength(0);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    public static boolean isUsable(Profile p) {
        if (p == null) {
            return false;
        }
        if (p.scale() <= 0.01f || !Float.isFinite(p.scale())) {
            return false;
        }
        // Thickness only has to be finite. Zero or negative values pass, and thicknessOf turns
        // them into 1.
        if (!Float.isFinite(p.thickness())) {
            return false;
        }
        if (!Float.isFinite(p.anchorX()) || !Float.isFinite(p.anchorY()) || !Float.isFinite(p.anchorZ())) {
            return false;
        }
        // Each side needs either a splittable path or a non-blank field name. Profiles built by
        // field() have empty path arrays, so they rely on their fields.
        return (hasDrawablePath(p.rightPaths()) || hasFieldPath(p.rightFields()))
                && (hasDrawablePath(p.leftPaths()) || hasFieldPath(p.leftFields()));
    }

    public static boolean hasFieldPath(String[] fields) {
        if (fields == null) {
            return false;
        }
        for (String f : fields) {
            // A name made only of whitespace does not count.
            if (f != null && !f.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a field path such as {@code "rightFrontLeg"} or {@code "rightArm.hand"} into
     * its steps, splitting on {@code .}. A name with no {@code .} is a single step. Null for
     * a null or blank path, or when any step is blank.
     */
    public static String[] splitFieldPath(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Without a limit, split drops trailing empty pieces, so "rightArm." is accepted as one
        // step. A leading "." or "a..b" still yields a blank step and gives null.
        String[] raw = trimmed.split("\\.");
        List<String> steps = new ArrayList<>(raw.length);
        for (String step : raw) {
            String s = step.trim();
            if (s.isEmpty()) {
                return null;
            }
            steps.add(s);
        }
        return steps.toArray(new String[0]);
    }

    /**
     * The limb thickness for {@code p}, or 1 when the profile gives no usable thickness.
     */
    public static float thicknessOf(Profile p) {
        if (p == null) {
            return 1.0f;
        }
        float t = p.thickness();
        // Thicknesses of 0.01 or less count as unusable.
        return t > 0.01f && Float.isFinite(t) ? t : 1.0f;
    }

    public static boolean hasDrawablePath(String[] paths) {
        if (paths == null) {
            return false;
        }
        for (String path : paths) {
            // One splittable entry is enough; null or blank entries are skipped.
            if (splitPath(path) != null) {
                return true;
            }
        }
        return false;
    }
}
