/*
 * Holds the client's last copy of the soul entries, banned ids and depleted ids; set replaces all
 * three lists at once and the query methods read them. set copies each list into a new ArrayList
 * and turns null into an empty list, so the readers never see null.
 */
package morph;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client cache of the server's soul data, used for display only.
 */
@OnlyIn(Dist.CLIENT)
public final class SoulClient {
    private static List<SoulStore.SoulEntry> entries = List.of();
    private static List<String> bans = List.of();
    private static List<String> depleted = List.of();

    private SoulClient() {}

    /**
     * This two-argument form clears the depleted list.
     */
    public static void set(List<SoulStore.SoulEntry> newEntries, List<String> newBans) {
        set(newEntries, newBans, List.of());
    }

    public static void set(List<SoulStore.SoulEntry> newEntries,
                           List<String> newBans,
                           List<String> newDepleted) {
        entries = newEntries == null ? List.of() : new ArrayList<>(newEntries);
        bans = newBans == null ? List.of() : new ArrayList<>(newBans);
        depleted = newDepleted == null ? List.of() : new ArrayList<>(newDepleted);
    }

    public static List<SoulStore.SoulEntry> entries() {
        return entries;
    }

    public static List<String> bans() {
        return bans;
    }

    public static boolean banned(String id) {
        return bans.contains(id);
    }

    /** Whether the server marked this soul as depleted. */
    public static boolean depleted(String id) {
        return depleted.contains(id);
    }

    /** Total held across all variants for an entity type. */
    public static int countFor(String id) {
        int sum = 0;
        for (SoulStore.SoulEntry entry : entries) {
            // Sums every entry with this id regardless of variant; entries with counts 2 and 3
            // under the same id and different variants give 5.
            if (entry.id().equals(id)) sum += entry.count();
        }
        return sum;
    }

    public static int countFor(String id, CompoundTag variant) {
        // A null variant matches only entries whose variant equals an empty tag; the first
        // matching entry's count is returned, or 0 when none match.
        CompoundTag clean = variant == null ? new CompoundTag() : variant;
        for (SoulStore.SoulEntry entry : entries) {
            if (entry.id().equals(id) && clean.equals(entry.variant())) return entry.count();
        }
        return 0;
    }
}
