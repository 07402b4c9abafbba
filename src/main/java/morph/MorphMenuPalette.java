package morph;

/**
 * Accent palettes for the morph menu. Each entry is a {@link #keyOf key} plus
 * an {@link #accentOf accent}; {@link #apply(int)} derives the themed chrome
 * values from the picked accent and writes them into {@link MorphMenuTheme}'s
 * fields.
 */
public final class MorphMenuPalette {

    /**
     * The active fill keeps 55% of the accent's RGB; ember 0xFFFF7A3D becomes 0xFF8C4321.
     */
    private static final float ACTIVE_FILL_DARKEN = 0.45f;
    /** Backdrop/header tint fraction toward the accent (low = subtle wash). */
    private static final float BACKDROP_TINT = 0.22f;
    /**
     * Card inner and field fill move 10% toward the accent; the hover inner moves 16%.
     */
    private static final float INNER_TINT = 0.10f;

    /**
     * Palette keys and their accents, by index.
     */
    private static final String[] KEYS = {
            "ice", "ember", "toxic", "violet", "gold", "blood", "mono", "ocean"
    };
    /**
     * Parallel to KEYS: entry i is the accent for KEYS[i]. Both arrays must hold COUNT entries,
     * since clamp checks COUNT rather than their length.
     */
    private static final int[] ACCENTS = {
            0xFF62C8F0,   // ice — cyan
            0xFFFF7A3D,   // ember — orange
            0xFF5BE08A,   // toxic — green
            0xFFB07CFF,   // violet — purple
            0xFFFFD24A,   // gold — amber
            0xFFFF4B6E,   // blood — crimson
            0xFFD8DEE6,   // mono — pale grey
            0xFF3DD6C4    // ocean — teal
    };

    private MorphMenuPalette() {}

    /** Clamp a (possibly corrupt) saved index into [0, {@link #COUNT}). */
    public static int clamp(int idx) {
        // Out-of-range values fall back to 0, not to the nearest edge, so a corrupt index shows
        // the first palette.
        return (idx < 0 || idx >= COUNT) ? 0 : idx;
    }

    public static String keyOf(int idx) { return KEYS[clamp(idx)]; }
    public static int accentOf(int idx) { return ACCENTS[clamp(idx)]; }

    /** Per-channel linear blend of two ARGB colors, alpha included. */
    public static int mix(int a, int b, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        int aa = (a >>> 24) & 0xFF;
        int ar = (a >>> 16) & 0xFF;
        int ag = (a >>> 8) & 0xFF;
        int ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF;
        int br = (b >>> 16) & 0xFF;
        int bg = (b >>> 8) & 0xFF;
        int bb = b & 0xFF;
        // The cast truncates, and with k in [0, 1] each channel stays within 0..255.
        int alpha = (int) (aa + (ba - aa) * k);
        int red = (int) (ar + (br - ar) * k);
        int green = (int) (ag + (bg - ag) * k);
        int blue = (int) (ab + (bb - ab) * k);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /** Scale the RGB channels of a color by (1 - amount), keep α. */
    public static int darken(int color, float amount) {
        float k = 1f - Math.max(0f, Math.min(1f, amount));
        int a = (color >>> 24) & 0xFF;
        int r = (int) (((color >>> 16) & 0xFF) * k);
        int g = (int) (((color >>> 8) & 0xFF) * k);
        int b = (int) ((color & 0xFF) * k);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Brighten toward white by amount (0 = same, 1 = white). */
    public static int lighten(int color, float amount) {
        // White is opaque, so this also moves alpha toward 0xFF.
        return mix(color, 0xFFFFFFFF, amount);
    }

    /**
     * Write the accent-derived chrome into {@link MorphMenuTheme}'s
     * mutable fields, keyed off {@link #accentOf}.
     *
     * @param paletteIndex the picked palette (0..{@link #COUNT} - 1).
     */
    public static void apply(int paletteIndex) {
        int accent = accentOf(paletteIndex);

        // Index 0 uses fixed default chrome values and returns before the
        // derived writes below.
        if (clamp(paletteIndex) == 0) {
            MorphMenuTheme.CARD_BORDER_HOVER = accent;
            MorphMenuTheme.BUTTON_BORDER_HOVER = accent;
            MorphMenuTheme.FIELD_BORDER_FOCUS = accent;
            MorphMenuTheme.SCROLL_THUMB_HOVER = accent;
            MorphMenuTheme.HEADER_RULE = 0x662E7FB8;
            MorphMenuTheme.BUTTON_FILL_ACTIVE = 0xFF1F6E96;
            MorphMenuTheme.BUTTON_BORDER_ACTIVE = 0xFF7FD9F5;
            // Same base RGB and alphas that the derived path tints below: 0x060810 at 0xE6, and
            // 0x0C1018 at 0xC8 for the header.
            MorphMenuTheme.BACKDROP = 0xE6060810;
            MorphMenuTheme.HEADER_FILL = 0xC80C1018;
            MorphMenuTheme.CARD_INNER = 0xFF0A0E14;
            MorphMenuTheme.FIELD_FILL = 0xFF0A0E14;
            MorphMenuTheme.CARD_INNER_HOVER = 0xFF121A26;
            MorphMenuTheme.TITLE_TEXT = 0xFFF2F7FF;
            MorphMenuTheme.ROLE_TEXT = 0xFF9AD1FF;
            MorphMenuTheme.LABEL_TEXT_HOVER = 0xFFFFFFFF;
            MorphMenuTheme.DOTS = 0xFF8FB4E8;
            return;
        }

        MorphMenuTheme.CARD_BORDER_HOVER = accent;
        MorphMenuTheme.BUTTON_BORDER_HOVER = accent;
        MorphMenuTheme.FIELD_BORDER_FOCUS = accent;
        MorphMenuTheme.SCROLL_THUMB_HOVER = accent;

        int backdropBase = 0xFF060810;
        int headerBase = 0xFF0C1018;
        int cardInnerBase = 0xFF0A0E14;

        // The header rule is the accent at alpha 0x66, the same alpha palette 0 uses.
        MorphMenuTheme.HEADER_RULE = withAlpha(accent, 0x66);
        MorphMenuTheme.BUTTON_FILL_ACTIVE = darken(accent, ACTIVE_FILL_DARKEN);
        MorphMenuTheme.BUTTON_BORDER_ACTIVE = lighten(accent, 0.35f);

        // Dark base fills washed slightly toward the accent.
        MorphMenuTheme.BACKDROP = withAlpha(mix(backdropBase, accent, BACKDROP_TINT), 0xE6);
        MorphMenuTheme.HEADER_FILL = withAlpha(mix(headerBase, accent, BACKDROP_TINT), 0xC8);
        MorphMenuTheme.CARD_INNER = mix(cardInnerBase, accent, INNER_TINT);
        // The field fill always equals the card inner.
        MorphMenuTheme.FIELD_FILL = mix(cardInnerBase, accent, INNER_TINT);
        MorphMenuTheme.CARD_INNER_HOVER = mix(0xFF121A26, accent, 0.16000001f);
        // Text colors are the accent lightened toward white.
        MorphMenuTheme.TITLE_TEXT = lighten(accent, 0.78f);
        MorphMenuTheme.ROLE_TEXT = lighten(accent, 0.55f);
        // Hover label text stays white for every palette.
        MorphMenuTheme.LABEL_TEXT_HOVER = 0xFFFFFFFF;
        MorphMenuTheme.DOTS = lighten(accent, 0.35f);
    }

    /** Re-alpha a color (alpha 0..255). */
    public static int withAlpha(int color, int alpha) {
        // Only the low 8 bits of alpha are used, so 256 wraps to 0.
        return ((alpha & 0xFF) << 24) | (color & 0xFFFFFF);
    }

    /**
     * Must equal the length of KEYS and ACCENTS; clamp uses it as the bound for both.
     */
    public static final int COUNT = 8;
}
