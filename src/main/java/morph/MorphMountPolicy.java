package morph;

import java.util.Collection;
import java.util.Set;

/**
 * Pure rules for a morphed player riding mobs: which mobs can be ridden and which held items keep
 * the right click for themselves. Ids are full {@code namespace:path} strings.
 */
public final class MorphMountPolicy {

    private MorphMountPolicy() {}

    /** Mobs that can be ridden without any config entry. */
    private static final Set<String> RIDEABLE = Set.of(
            "minecraft:horse", "minecraft:donkey", "minecraft:mule", "minecraft:skeleton_horse",
            "minecraft:zombie_horse", "minecraft:camel", "minecraft:llama", "minecraft:trader_llama",
            "minecraft:pig", "minecraft:strider");

    /**
     * Items whose own right-click use on a mob wins over mounting it: leads, name tags, saddles,
     * shears, buckets and the like.
     */
    private static final Set<String> PROTECTED_ITEMS = Set.of(
            "minecraft:lead", "minecraft:name_tag", "minecraft:saddle", "minecraft:shears",
            "minecraft:bucket", "minecraft:water_bucket", "minecraft:milk_bucket",
            "minecraft:carrot_on_a_stick", "minecraft:warped_fungus_on_a_stick", "minecraft:chest",
            "minecraft:golden_apple", "minecraft:golden_carrot",
            "minecraft:leather_horse_armor", "minecraft:iron_horse_armor",
            "minecraft:golden_horse_armor", "minecraft:diamond_horse_armor");

    /** True when the held item (by id, null = none) keeps its own use instead of mounting. */
    public static boolean protectedItem(String itemId) {
        return itemId != null && PROTECTED_ITEMS.contains(itemId);
    }

    /**
     * Whether a mob can be ridden. An id in the extra list always can; otherwise the target must be
     * living, not hostile and one of the built-in rideable mobs.
     *
     * @param entityId      full id of the mob
     * @param living        the target is a living entity
     * @param hostile       the target is an enemy
     * @param extraRideable config ids that count as rideable (trimmed, lower case)
     */
    public static boolean isMountable(String entityId, boolean living, boolean hostile,
                                      Collection<String> extraRideable) {
        if (entityId == null || entityId.isEmpty()) return false;
        if (extraRideable != null && extraRideable.contains(entityId)) return true;
        return living && !hostile && RIDEABLE.contains(entityId);
    }
}
