package morph;

/**
 * Saf, Minecraft'tan bagimsiz morph reach mantigi.
 *
 * Oyuncu boyundan (1.8) buyuk morphlarda vanilla entity/blok menzili, fazladan
 * her blok boy icin sabit bir miktar artirilir. Kendi menzili daha buyukse o korunur.
 */
public final class MorphReach {

    /** Referans oyuncu boyu. */
    public static final double PLAYER_REFERENCE_SIZE = 1.8;

    /** Vanilla oyuncu entity menzili. */
    public static final double VANILLA_ENTITY_REACH = 3.0;
    /** Vanilla oyuncu blok menzili. */
    public static final double VANILLA_BLOCK_REACH = 4.5;

    /** Referans boyun ustundeki her blok icin eklenen entity menzili. */
    public static final double ENTITY_REACH_PER_BLOCK = 0.45;
    /** Referans boyun ustundeki her blok icin eklenen blok menzili. */
    public static final double BLOCK_REACH_PER_BLOCK = 0.5;
    /** Vanilla oyuncu goz yuksekligi. */
    public static final double VANILLA_EYE = 1.62;

    /**
     * Goz yuksekligi vanilla gozun ustundeyse aradaki farki menzile ekler;
     * altindaysa menzil degismez.
     */
    public static double feetReach(double vanillaReach, double eyeHeight) {
        // Example: an eye height of 2.62 adds 1.0, so a reach of 3.0 becomes 4.0. An eye height of
        // 1.0 leaves it at 3.0.
        return vanillaReach + Math.max(0.0, eyeHeight - VANILLA_EYE);
    }

    private MorphReach() {
    }

    /**
     * Morph boyutu {@code max(width, height)}; negatif degerler 0 sayilir.
     */
    public static double morphSize(double width, double height) {
        // Zero is the floor: (-1, -2) gives 0, and (0.6, 1.8) gives 1.8.
        return Math.max(Math.max((double) 0, width), height);
    }

    /**
     * {@code max(ownReach, 3.0 + max(0, size - 1.8) * 0.45)}.
     * {@code enabled == false} -> {@code ownReach} (uzatma yok).
     */
    public static double entityReach(double ownReach, double size, boolean enabled) {
        // When disabled, the derived value is -1, so the result is ownReach whenever ownReach is
        // at least -1.
        double derived = enabled ? derivedReach(size, VANILLA_ENTITY_REACH, ENTITY_REACH_PER_BLOCK) : -1.0D;
        return Math.max(ownReach, derived);
    }

    /** Tipki {@link #entityReach} ama 4.5 taban + blok-olcek. */
    public static double blockReach(double ownReach, double size, boolean enabled) {
        double derived = enabled ? derivedReach(size, VANILLA_BLOCK_REACH, BLOCK_REACH_PER_BLOCK) : -1.0D;
        return Math.max(ownReach, derived);
    }

    /** {@code base + max(0, size - 1.8) * perBlock}. */
    private static double derivedReach(double size, double base, double perBlock) {
        // Example: size 3.8 is 2.0 above 1.8. This gives an entity reach of 3.0 + 0.9 = 3.9 and a
        // block reach of 4.5 + 1.0 = 5.5. Sizes up to 1.8 give the base.
        return base + Math.max(0.0D, size - PLAYER_REFERENCE_SIZE) * perBlock;
    }
}
