/*
 * Keeps each player's soul counts, soul bans and depleted soul ids as NBT lists in the player's
 * persistent data, so they stay with the player. Each soul is a compound with an id, an optional
 * variant compound, an optional name and a count. add merges into an existing entry of the same id
 * and variant or appends a new one, and take lowers counts and drops emptied entries. Adding souls
 * of an id clears its depleted mark, and taking the last souls of an id sets it. Readers return
 * fresh Java lists, while writers edit the stored lists directly.
 */
package morph;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Player;

/** Souls, soul bans and depleted soul ids kept in the player's persistent data. */
public final class SoulStore {
    private SoulStore() {}

    /**
     * Keys under the player's persistent data; renaming them leaves previously saved souls, bans
     * and depleted marks unread.
     */
    private static final String KEY_SOULS = "morphsofpkg_souls";
    private static final String KEY_BANNED = "morphsofpkg_soul_bans";
    private static final String KEY_DEPLETED = "morphsofpkg_soul_depleted";
    /**
     * Upper bound on how many souls one add call stores, applied before the cap; e.g. an amount of
     * 100 adds 64.
     */
    private static final int MAX_ADD = 64;

    /**
     * One soul kind as read back from NBT; entries always builds it with a non-null variant, and
     * nameJson is the raw Name string, empty when absent.
     */
    public record SoulEntry(String id, CompoundTag variant, String nameJson, int count) {
        /**
         * Matches the id, then compares variants with null treated as an empty compound, the same
         * rule add and take use against a stored Variant.
         */
        public boolean sameKind(String otherId, CompoundTag otherVariant) {
            if (!id.equals(otherId)) return false;
            CompoundTag a = variant == null ? new CompoundTag() : variant;
            CompoundTag b = otherVariant == null ? new CompoundTag() : otherVariant;
            return a.equals(b);
        }
    }

    // NBT type ids: 8 = string, 9 = list, 10 = compound
    private static ListTag soulsTag(Player player) {
        // Creates an empty souls list when the key is missing or not a list. add and take change
        // what this returns in place and never put it back, so they rely on it being the stored
        // list.
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_(KEY_SOULS, 9)) data.m_128365_(KEY_SOULS, new ListTag());
        return data.m_128437_(KEY_SOULS, 10);
    }

    /**
     * Builds a snapshot: entries with a non-positive count or an empty Id are skipped, and each
     * variant is copied so edits to the result do not reach stored NBT. A null player yields an
     * empty list.
     */
    public static List<SoulEntry> entries(Player player) {
        List<SoulEntry> out = new ArrayList<>();
        if (player == null) return out;
        ListTag list = soulsTag(player);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int count = tag.m_128451_("Count");
            String id = tag.m_128461_("Id");
            if (count <= 0 || id.isEmpty()) continue;
            CompoundTag variant = tag.m_128425_("Variant", 10)
                    ? tag.m_128469_("Variant").m_6426_() : new CompoundTag();
            out.add(new SoulEntry(id, variant, tag.m_128461_("Name"), count));
        }
        return out;
    }

    public static int total(Player player) {
        int sum = 0;
        for (SoulEntry e : entries(player)) sum += e.count();
        return sum;
    }

    /**
     * The configured cap, at least 1; any throwable while reading the config falls back to 10.
     */
    public static int cap() {
        try { return Math.max(1, Config.SOUL_CAP.get()); }
        catch (Throwable ignored) { return 10; }
    }

    public static boolean full(Player player) { return total(player) >= cap(); }

    /**
     * Adds up to amount souls within the cap and returns how many were stored, which may be 0.
     */
    public static int add(Player player, String id, CompoundTag variant, String nameJson, int amount) {
        return add(player, id, variant, nameJson, amount, true);
    }

    /** Same storage semantics, but ignores the soul cap. */
    public static int addReturning(Player player, String id, CompoundTag variant, String nameJson, int amount) {
        return add(player, id, variant, nameJson, amount, false);
    }

    /**
     * Returns 0 for a null player, a null or empty id or a non-positive amount. The amount is
     * clamped to 64, then, when respectCap is set, to the room left: with cap 10, 8 stored and
     * amount 5, room is 2 and 2 are added; with 10 stored, nothing is added.
     */
    private static int add(Player player, String id, CompoundTag variant, String nameJson, int amount, boolean respectCap) {
        if (player == null || id == null || id.isEmpty() || amount <= 0) return 0;
        int add = Math.min(amount, MAX_ADD);
        if (respectCap) {
            int room = cap() - total(player);
            if (room <= 0) return 0;
            add = Math.min(add, room);
        }

        ListTag list = soulsTag(player);
        // The variant is copied so later edits by the caller do not change stored NBT; a null
        // variant means an empty one.
        CompoundTag clean = variant == null ? new CompoundTag() : variant.m_6426_();
        // Adding souls of an id lifts its depleted mark; this runs only after the early returns,
        // so a rejected add keeps the mark.
        clearDepleted(player, id);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            if (!id.equals(tag.m_128461_("Id"))) continue;
            CompoundTag existing = tag.m_128425_("Variant", 10)
                    ? tag.m_128469_("Variant") : new CompoundTag();
            // The first entry with the same id and an equal variant (a missing Variant counts as
            // empty) absorbs the count; its Name is left unchanged.
            if (existing.equals(clean)) {
                tag.m_128405_("Count", tag.m_128451_("Count") + add);
                return add;
            }
        }

        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", id);
        tag.m_128405_("Count", add);
        // Empty variants and empty names are not written, which the readers treat the same as
        // empty values.
        if (!clean.m_128456_()) tag.m_128365_("Variant", clean);
        if (nameJson != null && !nameJson.isEmpty()) tag.m_128359_("Name", nameJson);
        list.add(tag);
        return add;
    }

    /**
     * Takes one soul of exactly this variant; true if one was removed.
     */
    public static boolean take(Player player, String id, CompoundTag variant) {
        return take(player, id, variant, 1) > 0;
    }

    /**
     * Removes up to count souls whose id and variant match exactly, draining matching entries in
     * list order, and returns how many were removed. E.g. with one matching entry of 3 and count
     * 5, the entry is removed and 3 is returned.
     */
    public static int take(Player player, String id, CompoundTag variant, int count) {
        if (player == null || id == null || count <= 0) return 0;
        CompoundTag clean = variant == null ? new CompoundTag() : variant;
        ListTag list = soulsTag(player);
        int taken = 0;
        for (int i = 0; i < list.size() && taken < count; i++) {
            CompoundTag tag = list.m_128728_(i);
            if (!id.equals(tag.m_128461_("Id"))) continue;
            CompoundTag existing = tag.m_128425_("Variant", 10)
                    ? tag.m_128469_("Variant") : new CompoundTag();
            if (!existing.equals(clean)) continue;

            int have = tag.m_128451_("Count");
            int take = Math.min(have, count - taken);
            if (take <= 0) continue;
            taken += take;
            int left = have - take;
            if (left <= 0) {
                // Removal shifts later entries down, so the index steps back to visit the entry
                // that moved into this slot.
                list.remove(i);
                i--;
            } else {
                tag.m_128405_("Count", left);
            }
        }
        // The id is marked depleted only when this call removed something and no souls of the id
        // remain in any variant.
        if (taken > 0 && totalOfId(player, id) <= 0) markDepleted(player, id);
        return taken;
    }

    /**
     * Sums across all variants; goes through entries, so zero-count or id-less entries add
     * nothing.
     */
    public static int totalOfId(Player player, String id) {
        int sum = 0;
        for (SoulEntry entry : entries(player)) if (entry.id().equals(id)) sum += entry.count();
        return sum;
    }

    /**
     * Takes one soul of the id, preferring an entry whose variant equals preferred (null means the
     * empty variant) and otherwise the first entry of that id. Returns a copy of the taken
     * variant, or null when none exists or the take removes nothing.
     */
    @Nullable
    public static CompoundTag takeOneAny(Player player, String id,
                                         @Nullable CompoundTag preferred) {
        if (player == null || id == null || id.isEmpty()) return null;
        CompoundTag want = preferred == null ? new CompoundTag() : preferred;
        SoulEntry chosen = null;

        for (SoulEntry entry : entries(player)) {
            if (!entry.id().equals(id)) continue;
            if (entry.sameKind(id, want)) {
                chosen = entry;
                break;
            }
            if (chosen == null) chosen = entry;
        }
        if (chosen == null) return null;
        // chosen.variant() is a copy from entries, so take finds the stored entry by equality, not
        // identity.
        if (take(player, id, chosen.variant(), 1) <= 0) return null;
        return chosen.variant().m_6426_();
    }

    /**
     * Marks the id depleted without removing souls or checking any count.
     */
    public static void markDepletedForWorn(Player player, String id) {
        if (player == null || id == null || id.isEmpty()) return;
        markDepleted(player, id);
    }

    public static boolean depleted(Player player, String id) {
        return player != null && id != null && !id.isEmpty()
                && depletedIds(player).contains(id);
    }

    /**
     * Read-only: a missing key returns an empty list without creating it.
     */
    public static List<String> depletedIds(Player player) {
        List<String> out = new ArrayList<>();
        if (player == null) return out;
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_(KEY_DEPLETED, 9)) return out;
        ListTag list = data.m_128437_(KEY_DEPLETED, 8);
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    /**
     * A new list is built when none is stored, which is why the list is put back at the end; an id
     * already present is not added twice.
     */
    private static void markDepleted(Player player, String id) {
        CompoundTag data = player.getPersistentData();
        ListTag list = data.m_128425_(KEY_DEPLETED, 9)
                ? data.m_128437_(KEY_DEPLETED, 8) : new ListTag();
        if (listContains(list, id)) return;
        list.add(StringTag.m_129297_(id));
        data.m_128365_(KEY_DEPLETED, list);
    }

    /**
     * Walks backwards so a removal does not skip the next element; every copy of the id is
     * removed, and the list is put back only when something changed.
     */
    private static void clearDepleted(Player player, String id) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_(KEY_DEPLETED, 9)) return;
        ListTag list = data.m_128437_(KEY_DEPLETED, 8);
        boolean changed = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (id.equals(list.m_128778_(i))) {
                list.remove(i);
                changed = true;
            }
        }
        if (changed) data.m_128365_(KEY_DEPLETED, list);
    }

    public static boolean banned(Player player, String id) {
        return player != null && id != null && bans(player).contains(id);
    }

    public static List<String> bans(Player player) {
        List<String> out = new ArrayList<>();
        if (player == null) return out;
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_(KEY_BANNED, 9)) return out;
        ListTag list = data.m_128437_(KEY_BANNED, 8);
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    /**
     * Flips the id's ban and returns the new state: true when it was added, false when every copy
     * was removed. A null player or a null or empty id returns false with no change.
     */
    public static boolean toggleBan(Player player, String id) {
        if (player == null || id == null || id.isEmpty()) return false;
        CompoundTag data = player.getPersistentData();
        ListTag list = data.m_128425_(KEY_BANNED, 9)
                ? data.m_128437_(KEY_BANNED, 8) : new ListTag();
        boolean nowBanned;
        if (listContains(list, id)) {
            for (int i = list.size() - 1; i >= 0; i--)
                if (id.equals(list.m_128778_(i))) list.remove(i);
            nowBanned = false;
        } else {
            list.add(StringTag.m_129297_(id));
            nowBanned = true;
        }
        data.m_128365_(KEY_BANNED, list);
        return nowBanned;
    }

    /**
     * Bans or unbans each non-empty id in ids, skipping ids already in the wanted state, then
     * stores the list and returns a fresh read of it. The key is written even when ids is null,
     * leaving an empty list if none existed.
     */
    public static List<String> setBans(Player player, List<String> ids, boolean banned) {
        if (player == null) return List.of();
        CompoundTag data = player.getPersistentData();
        ListTag list = data.m_128425_(KEY_BANNED, 9)
                ? data.m_128437_(KEY_BANNED, 8) : new ListTag();
        if (ids != null) {
            for (String id : ids) {
                if (id == null || id.isEmpty()) continue;
                boolean has = listContains(list, id);
                if (banned && !has) list.add(StringTag.m_129297_(id));
                else if (!banned && has) {
                    for (int i = list.size() - 1; i >= 0; i--)
                        if (id.equals(list.m_128778_(i))) list.remove(i);
                }
            }
        }
        data.m_128365_(KEY_BANNED, list);
        return bans(player);
    }

    /**
     * Linear scan; the writers call it so each id is stored at most once.
     */
    private static boolean listContains(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) if (value.equals(list.m_128778_(i))) return true;
        return false;
    }
}
