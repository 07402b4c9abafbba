package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Emilen özel yetenekler (Ruh Kemeri). Her yetenek bir mask bitine karşılık gelir.
 * Potion gerektiren yetenekler eşya + potion kimliğine göre ayrılır.
 */
public enum AbsorbedAbility {
    /**
     * The ordinal is both the mask bit index and the packet value. Inserting or reordering entries
     * shifts the meaning of any mask or ordinal made with the old order.
     */
    HEART_OF_THE_SEA("heart_of_the_sea", "minecraft:heart_of_the_sea", null, Scope.WATER),           // 0
    ELYTRA("elytra", "minecraft:elytra", null, Scope.FLIGHT),                   // 1
    TURTLE_HELMET("turtle_helmet", "minecraft:turtle_helmet", null, Scope.NONE),          // 2
    PHANTOM_MEMBRANE("phantom_membrane", "minecraft:phantom_membrane", null, Scope.NONE),     // 3
    NAUTILUS_SHELL("nautilus_shell", "minecraft:nautilus_shell", null, Scope.NONE),        // 4
    RABBIT_FOOT("rabbit_foot", "minecraft:rabbit_foot", null, Scope.NONE),           // 5
    FEATHER("feather", "minecraft:feather", null, Scope.NONE),               // 6
    ECHO_SHARD("echo_shard", "minecraft:echo_shard", null, Scope.NONE),         // 7
    NETHER_STAR("nether_star", "minecraft:nether_star", null, Scope.ABILITY),          // 8
    CAMPFIRE("campfire", "minecraft:campfire", null, Scope.FIRE),               // 9
    AWKWARD_POTION("awkward_potion", "minecraft:potion", "minecraft:awkward", Scope.ABILITY), // 10
    DRAGON_BREATH("dragon_breath", "minecraft:dragon_breath", null, Scope.ALL),          // 11
    /** Ice and Fire: Lich Staff (harici). */
    ICEANDFIRE_LICH_STAFF("iceandfire_lich_staff", "iceandfire:lich_staff", null, Scope.ALL),        // 12
    /** Alex's Mobs: Void Worm Eye (harici). */
    ALEXSMOBS_VOID_WORM_EYE("alexsmobs_void_worm_eye", "alexsmobs:void_worm_eye", null, Scope.ALL),    // 13
    /** Twilight Forest: Naga Chestplate (harici). */
    TWILIGHT_NAGA_CHESTPLATE("twilight_naga_chestplate", "twilightforest:naga_chestplate", null, Scope.ALL), // 14
    /** Mowzie's Mobs: Earthrend Gauntlet (harici). */
    MOWZIE_EARTHREND_GAUNTLET("mowzie_earthrend_gauntlet", "mowziesmobs:earthrend_gauntlet", null, Scope.ALL), // 15
    /** Mutant Monsters: Chemical X iksiri (harici). */
    MUTANT_CHEMICAL_X("mutant_chemical_x", "minecraft:potion", "mutantmonsters:chemical_x", Scope.ABILITY),    // 16
    /** MCA Staff of Life — yalnız MCA yüklüyse emilebilir (harici). */
    MCA_STAFF_OF_LIFE("mca_staff_of_life", "mca:staff_of_life", null, Scope.NONE);   // 17

    /** Toplam yetenek sayısı (mask bit genişliği). */
    public static final int COUNT = values().length;

    /** Çekirdek VANİLYA yetenek sayısı (ordinal 0-11). */
    public static final int CORE_VANILLA_SLOTS = 12;

    /** Yetenek etkisi neyi bastırır? */
    public enum Scope {
        NONE,        // hiçbir şeyi bastırmaz
        FLIGHT,      // yalnız uçuşu bastırır
        WATER,       // yalnız su yeteneklerini bastırır
        FIRE,        // yalnız ateş yeteneklerini bastırır
        ABILITY,     // yalnız ana yeteneği bastırır
        ALL;         // uçuş, su, ateş ve yeteneği bastırır

        public boolean blocksFlight() {
            return this == FLIGHT || this == ALL;
        }

        public boolean blocksWater() {
            return this == WATER || this == ALL;
        }

        public boolean blocksFire() {
            return this == FIRE || this == ALL;
        }

        /** NONE dışındaki her kapsam yeteneği bastırır. */
        public boolean blocksAbility() {
            return this != NONE;
        }
    }

    private final String path;       // yetenek anahtarı
    private final String itemId;     // envanterde aranan eşya
    private final String potionId;   // gereken potion id'si (null = potion değil)
    private final Scope scope;

    AbsorbedAbility(String path, String itemId, String potionId, Scope scope) {
        this.path = path;
        this.itemId = itemId;
        this.potionId = potionId;
        this.scope = scope;
    }

    public String path() { return path; }
    /** Kaydedilen eşya kimliği (ad çözümlemesi için). */
    public String itemId() { return itemId; }
    /** Potion tipini ayırt için kaydedilen potion kimliği (null = potion değil). */
    public String potionId() { return potionId; }
    /** Bu yetenek bir iksir mi? (potion türü gerektirir) */
    public boolean needsPotion() { return potionId != null && !potionId.isEmpty(); }

    /** Bu yetenek neyi bastırır? */
    public Scope scope() { return scope; }

    /** Mask bit değeri. */
    public int bit() { return 1 << this.ordinal(); }

    public boolean in(int mask) { return (mask & bit()) != 0; }

    /** mask içindeki tüm yetenekler. */
    public static List<AbsorbedAbility> fromMask(int mask) {
        List<AbsorbedAbility> out = new ArrayList<>();
        // The result is in ordinal order, and unknown bits are ignored.
        for (AbsorbedAbility a : values()) if (a.in(mask)) out.add(a);
        return out;
    }

    /**
     * Bir eşya ID'sinden potion OLMAYAN yetenek türet. Potion için
     * {@link #byItem} kullanılmalı (tür potion tipinden çözülür).
     */
    public static AbsorbedAbility byItemId(String itemId) {
        // Input is trimmed and lowercased; the stored ids are already lowercase.
        if (itemId == null) return null;
        String needle = itemId.trim().toLowerCase(Locale.ROOT);
        for (AbsorbedAbility a : values()) {
            // Potion entries are skipped, so "minecraft:potion" always returns null here.
            if (!a.needsPotion() && a.itemId.equals(needle)) return a;
        }
        return null;
    }

    /**
     * Tam çözümleme — eşya + (potion ise) potion ID'si.
     */
    public static AbsorbedAbility byItem(String itemId, String potionId) {
        if (itemId == null) return null;
        String item = itemId.trim().toLowerCase(Locale.ROOT);
        String potion = potionId == null ? "" : potionId.trim().toLowerCase(Locale.ROOT);
        if (item.isEmpty()) return null;
        for (AbsorbedAbility a : values()) {
            if (!a.itemId.equals(item)) continue;
            // A potion entry needs its exact potion id, and an empty potion matches none.
            if (a.needsPotion()) {
                if (a.potionId.equals(potion)) return a;
            } else if (potion.isEmpty()) {
                return a; // potiona muhtaç olmayan eşya (ör. ejderha_nefesi)
            }
        }
        return null;
    }

    /** Sıra indeksinden yetenek; geçersizse null. */
    public static AbsorbedAbility byOrdinal(int ordinal) {
        AbsorbedAbility[] all = values();
        // Returns null for negative or too-large values and never throws.
        return (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : null;
    }

    public static AbsorbedAbility byPath(String path) {
        if (path == null) return null;
        String needle = path.trim().toLowerCase(Locale.ROOT);
        for (AbsorbedAbility a : values()) if (a.path.equals(needle)) return a;
        return null;
    }

    /** Tüm yeteneklerin mask'i. */
    public static int fullMask() {
        int mask = 0;
        // With 18 entries this is (1 << 18) - 1 = 262143.
        for (AbsorbedAbility a : values()) mask |= a.bit();
        return mask;
    }

    /** Filtreden geçirilmiş mask (yalnız bilinen bitler). */
    public static int sanitize(int mask) { return mask & fullMask(); }
}
