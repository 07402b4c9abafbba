package morph;

import java.util.List;

/**
 * İstemcide saklanan efektif el-kuralı kümesi.
 *
 * <p>{@link #apply} kuralları olduğu gibi yazar, {@link #clear} boşaltır.
 * {@link #handVisible} istemcinin tek sorgu noktasıdır; küme yoksa
 * {@code MorphRuleStore.configHand()} kullanılır.
 */
public final class MorphClientRules {
    /**
     * Volatile, so a snapshot written by apply or clear is seen by any thread calling handVisible.
     */
    private static volatile MorphHandRules.Settings cur;

    private MorphClientRules() {}

    /** Efektif küme snapshot'ını kurar. */
    public static void apply(boolean globalVisible, List<String> perMobHidden) {
        cur = MorphHandRules.fromEffective(globalVisible, perMobHidden);
    }

    /** Efektif kümeyi boşaltır. */
    public static void clear() {
        cur = null;
    }

    /**
     * Kendi eli bu mob tarafından görünür mü? Kümede kayıt varsa o kural uygulanır;
     * kayıt yoksa ve mob el-gizleyici ise görünmez kabul edilir.
     */
    public static boolean handVisible(String mobId) {
        // Read once into a local so a concurrent clear cannot null it between the checks below.
        MorphHandRules.Settings s = cur;
        if (s == null) {
            s = MorphRuleStore.configHand();
        }
        // An explicit entry always wins. The hand-hiding profile applies only to mobs that have no
        // entry.
        if (!s.hasEntry(mobId) && MorphArmProfiles.hidesHand(mobId)) {
            return false;
        }
        return s.visibleFor(mobId);
    }
}
