package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Attack speed of a morph (attacks per second, the player's bare hand is 4.0). The value comes
 * from an "id=speed" override when one matches, else from the mob's own attribute. A held item
 * changes it by the same amount it changes a bare-handed player, so a sword still swings slower.
 */
public final class MorphAttackSpeed {

    private MorphAttackSpeed() {
    }

    /** The player's bare-hand attack speed. */
    private static final double PLAYER_BASE = 4.0;
    private static final double MIN_SPEED = 0.5;
    private static final double MAX_SPEED = 20.0;

    /**
     * Built-in overrides for heavy hitters, whose mobs keep the default 4.0 attribute although
     * they strike slowly. Config entries come after these and win.
     */
    private static final List<String> DEFAULTS = List.of(
            "minecraft:iron_golem=1.0",
            "minecraft:ravager=1.0",
            "minecraft:warden=1.0",
            "minecraft:ender_dragon=1.0",
            "minecraft:wither=1.5",
            "minecraft:hoglin=1.5",
            "minecraft:zoglin=1.5",
            "minecraft:polar_bear=1.5");

    /**
     * The override for {@code morphId} ("namespace:path"): an exact entry first, then a
     * "namespace:*" entry; the last matching entry wins. Without one, the mob's own value, and
     * 4.0 when that is missing or not positive.
     */
    public static double resolve(String morphId, double mobAttackSpeed, List<String> overrides) {
        String id = morphId == null ? "" : morphId.trim().toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');
        String nsWildcard = colon > 0 ? id.substring(0, colon) + ":*" : null;
        Double exact = null;
        Double namespace = null;
        if (overrides != null && !id.isEmpty()) {
            for (String entry : overrides) {
                if (entry == null) continue;
                int eq = entry.indexOf('=');
                if (eq <= 0) continue;
                String key = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                Double value = parse(entry.substring(eq + 1));
                if (value == null) continue;
                if (key.equals(id)) exact = value;
                else if (key.equals(nsWildcard)) namespace = value;
            }
        }
        if (exact != null) return exact;
        if (namespace != null) return namespace;
        return mobAttackSpeed > 0.0 && Double.isFinite(mobAttackSpeed) ? mobAttackSpeed : PLAYER_BASE;
    }

    private static Double parse(String s) {
        try {
            double v = Double.parseDouble(s.trim());
            return v > 0.0 && Double.isFinite(v) ? v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The built-in table followed by the config entries (null entries dropped). */
    public static List<String> mergedOverrides(List<? extends String> config) {
        List<String> out = new ArrayList<>(DEFAULTS);
        if (config != null) {
            for (String s : config) {
                if (s != null) out.add(s);
            }
        }
        return out;
    }

    public static List<String> defaultOverrides() {
        return DEFAULTS;
    }

    /** Keeps a speed within {@link #MIN_SPEED}..{@link #MAX_SPEED}; NaN gives the player's 4.0. */
    public static double clamp(double v) {
        if (Double.isNaN(v)) return PLAYER_BASE;
        return Math.max(MIN_SPEED, Math.min(MAX_SPEED, v));
    }

    /** The morph's speed with the held item's change added, clamped. */
    public static double totalWithHeldItem(double morphValue, double itemDelta) {
        return clamp(morphValue + itemDelta);
    }

    /** The base value that, with the item's modifiers added on top, gives {@code total}. */
    public static double baseForTotal(double total, double itemDelta) {
        return total - itemDelta;
    }

    /** An attribute value computed from the bare-hand 4.0 turned into the change the item makes. */
    public static double itemSpeedDelta(double attributeValue) {
        if (!Double.isFinite(attributeValue)) return 0.0;
        return attributeValue - PLAYER_BASE;
    }
}
