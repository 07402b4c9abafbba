package morph;

/**
 * Seçim menüsü paneli ve kart çizimi için paylaşılan renk paleti ile ortak
 * geometri/harmanlama yardımcıları.
 *
 * <p>{@code net.minecraft} referansı <strong>yoktur</strong>.</p>
 */
public final class MorphMenuTheme {

    private MorphMenuTheme() {}

    // Panel kromu
    public static int BACKDROP              = 0xE6060810;
    public static int HEADER_FILL           = 0xC80C1018;
    public static int HEADER_RULE           = 0x662E7FB8;

    // Kartlar
    public static int CARD_FILL             = 0xFF141922;
    public static int CARD_INNER            = 0xFF0A0E14;
    public static int CARD_BORDER           = 0xFF2A3340;   // inaktif
    public static int CARD_BORDER_HOVER     = 0xFF62C8F0;
    public static int CARD_INNER_HOVER      = 0xFF121A26;
    public static int CARD_BORDER_ACTIVE    = 0xFFFFD24A;
    public static int CARD_INNER_ACTIVE     = 0xFF1E1A0E;
    public static int ACTIVE_BADGE_FILL     = 0xFF2A2410;
    public static int ACTIVE_BADGE_TEXT     = 0xFFFFD24A;
    public static int CARD_DISABLED_VEIL      = 0x8C101418;   // kullanılamaz karanlık bindirme
    public static int LABEL_TEXT_DISABLED     = 0xFF8A94A2;
    public static int PALETTE_CHECK_TEXT      = 0xFF0A0E14;

    // Etiket (şerit)
    public static int LABEL_STRIP           = 0xC4000000;
    public static int LABEL_TEXT            = 0xFFEAF2FF;
    public static int LABEL_TEXT_HOVER      = 0xFFFFFFFF;
    public static int STAR                  = 0xFFFFD24A;

    // Önizleme parıltıları
    public static int DOTS                  = 0xFF8FB4E8;
    public static int SOUL                  = 0xFF9BE7FF;

    // Düğmeler
    public static int BUTTON_FILL           = 0xFF1A202B;
    public static int BUTTON_BORDER         = 0xFF38424F;
    public static int BUTTON_FILL_HOVER     = 0xFF243040;
    public static int BUTTON_BORDER_HOVER   = 0xFF62C8F0;
    public static int BUTTON_FILL_DOWN      = 0xFF16202B;
    public static int BUTTON_TEXT           = 0xFFDCE6F2;
    public static int BUTTON_FILL_ACTIVE    = 0xFF1F6E96;
    public static int BUTTON_BORDER_ACTIVE  = 0xFF7FD9F5;

    // Arama çubuğu
    public static int FIELD_FILL            = 0xFF0A0E14;
    public static int FIELD_BORDER          = 0xFF2A3340;
    public static int FIELD_BORDER_FOCUS    = 0xFF62C8F0;

    // Kaydırıcı
    public static int SCROLL_TRACK          = 0x80202028;
    public static int SCROLL_THUMB          = 0xFF3C4A5A;
    public static int SCROLL_THUMB_HOVER    = 0xFF62C8F0;

    // Alt bilgi + başlık metni
    public static int FOOTER_TEXT           = 0xFF8C9AAD;
    public static int TITLE_TEXT            = 0xFFF2F7FF;
    public static int ROLE_TEXT             = 0xFF9AD1FF;

    /** Kart kenar çizgisinin kalınlığı; vurgulandığında (hover/aktif) kalın olanı kullanılır. */
    public static final int CARD_BORDER_THICKNESS          = 1;
    public static final int CARD_BORDER_THICKNESS_EMPHASIS = 2;

    /** Kartın alt etiket şeridinin yüksekliği (piksel). */
    public static final int LABEL_STRIP_HEIGHT = 12;

    /** Aktif morf rozetinin yüksekliği (piksel). */
    public static final int ACTIVE_BADGE_HEIGHT = 9;
    /** Aktif morf rozetinin en fazla genişliği (piksel). */
    public static final int ACTIVE_BADGE_MAX_WIDTH = 42;

    /** Kart başına model önizleme bandının en fazla yüksekliği (piksel). */
    public static final int CARD_PREVIEW_HEIGHT = 32;

    /** Hover'da kart kaldırma ve ölçekleme kapalıdır. */
    public static final int   CARD_HOVER_LIFT  = 0;
    public static final float CARD_HOVER_SCALE = 1.0F;

    /**
     * {@code true} yalnızca renk "etkin morf" kenarlığına karşılık geldiğinde.
     */
    public static boolean isActiveBorder(int color) {
        // Compares by value against the current CARD_BORDER_ACTIVE. The palette fields are not
        // final, so changing the active colour changes what matches, and any other colour with the
        // same value also matches.
        return color == CARD_BORDER_ACTIVE;
    }

    // Geometri / harmanlama

    /** Hover oranına (0..1) göre kartın kaldırılma miktarı. */
    public static int hoverLift(float glow) {
        float g = Math.max(0.0F, Math.min(1.0F, glow));
        // The multiplier is 0, so the lift is 0 for every glow. previewBandBottom and
        // previewHeight subtract it and are therefore unaffected by hover.
        return Math.round(0.0F * g);
    }

    /** Hover oranına (0..1) göre kart ölçeği. */
    public static float hoverScale(float glow) {
        float g = Math.max(0.0F, Math.min(1.0F, glow));
        // The multiplier is 0, so the scale stays 1.0 for every glow.
        return 1.0F + 0.0F * g;
    }

    /**
     * Hover ölçeklemesinin dikey pivotu: hover yokken kart ortası, tam hover'da
     * etiket şeridi dışındaki alanın üst çeyreği.
     */
    public static float hoverPivotY(int cardH, float glow) {
        float g = Math.max(0.0F, Math.min(1.0F, glow));
        // Clamped to 0 so a card shorter than the label strip cannot give a negative pivot.
        // Example: cardH=60 gives safeH=48 and topRelY=12. The pivot is then 30 at g=0, 21 at
        // g=0.5 and 12 at g=1.
        float safeH   = Math.max(0, cardH - LABEL_STRIP_HEIGHT);
        float topRelY = safeH * 0.25F;
        return (cardH / 2.0F) * (1.0F - g) + topRelY * g;
    }

    /**
     * Kartın alt bandının yüksekliği: etiket şeridi, gösteriliyorsa aktif rozet ve
     * bir piksel boşluk.
     */
    public static int cardBottomBand(boolean showActiveRibbon) {
        // Example: 12+9+1=22 with the ribbon, 12 without. activeBadgeY uses the same one-pixel
        // gap.
        return LABEL_STRIP_HEIGHT + (showActiveRibbon ? (ACTIVE_BADGE_HEIGHT + 1) : 0);
    }

    /** Alt banttan geriye kalan önizleme yüksekliği, 8..{@link #CARD_PREVIEW_HEIGHT} aralığında. */
    public static int cardPreviewHeight(int cardH, boolean showActiveRibbon) {
        int b = cardH - cardBottomBand(showActiveRibbon);
        // The floor of 8 is applied last, so the result can exceed the space left on short cards.
        // Example with the ribbon: cardH=70 leaves 48, giving 32. cardH=25 leaves 3, giving 8.
        return Math.max(8, Math.min(CARD_PREVIEW_HEIGHT, b));
    }

    /** Önizleme bandının alt kenarı (kart içi y), en az 1. */
    public static int previewBandBottom(int cardH, boolean showActiveRibbon, float glow) {
        // The floor of 1 keeps the band bottom inside the card when the bottom band is as tall as
        // or taller than cardH.
        return Math.max(1, cardH - cardBottomBand(showActiveRibbon) - hoverLift(glow));
    }

    /** Metin genişliğine 8 piksel pay eklenmiş, {@link #ACTIVE_BADGE_MAX_WIDTH} ile sınırlı rozet genişliği. */
    public static int activeBadgeWidth(int textWidth) {
        // Negative widths count as 0. Example: textWidth=20 gives 28, and textWidth=40 gives 48,
        // capped to 42.
        int base = Math.max(0, textWidth) + 8;
        return Math.min(ACTIVE_BADGE_MAX_WIDTH, base);
    }

    /** Rozeti kart içinde yatayda ortalar. */
    public static int activeBadgeX(int cardX, int cardW, int textWidth) {
        // The width is also capped to cardW-2, and the offset is at least 1, leaving a one-pixel
        // margin. Example: cardX=100, cardW=60, textWidth=20 gives w=28 and x=116.
        int w = Math.min(activeBadgeWidth(textWidth), Math.max(0, cardW - 2));
        return cardX + Math.max(1, (cardW - w) / 2);
    }

    /** Rozetin üst y'si: etiket şeridinin hemen üstü. */
    public static int activeBadgeY(int cardY, int cardH) {
        // Example: cardY=0, cardH=60 gives 60-12-9-1=38.
        return cardY + cardH - LABEL_STRIP_HEIGHT - ACTIVE_BADGE_HEIGHT - 1;
    }

    /** Hover kaldırması düşülmüş önizleme yüksekliği, en az 8. */
    public static int previewHeight(int cardH, float glow) {
        // Only the label strip is subtracted here, not the active ribbon. The result stays in
        // 8..32.
        int full = Math.min(CARD_PREVIEW_HEIGHT, Math.max(8, cardH - LABEL_STRIP_HEIGHT));
        return Math.max(8, full - hoverLift(glow));
    }

    /**
     * Kare hızından bağımsız üstel yumuşatma katsayısı: {@code 1 - e^(-dt/tau)}, 0..1 aralığında.
     */
    public static float smoothingFactor(float dt, float tauSeconds) {
        // Zero or negative dt gives no movement, and a tau of 0.0001 or less snaps straight to the
        // target.
        if (dt <= 0.0F) return 0.0F;
        if (tauSeconds <= 0.0001F) return 1.0F;
        // Example: dt=0.05, tau=0.1 gives 1-e^-0.5, about 0.39, independent of how that time is
        // split into frames.
        float t = 1.0F - (float) Math.exp(-dt / tauSeconds);
        return Math.max(0.0F, Math.min(1.0F, t));
    }

    /**
     * Değeri {@link #smoothingFactor} oranında hedefe yaklaştırır.
     */
    public static float approach(float v, float to, float dt, float tauSeconds) {
        float k = smoothingFactor(dt, tauSeconds);

        // k is in 0..1, so the result lies between v and to and never overshoots.
        return v + (to - v) * k;
    }
}
