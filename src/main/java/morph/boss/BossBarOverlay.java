/*
 * Client-only singleton that replaces the default drawing of one particular boss bar with a custom
 * bar. The server pushes boss id, progress, color ordinal and stage through `applySync` into
 * volatile fields. `onBossBar` recognizes the bar by synced UUID or by name, cancels the default
 * drawing, reserves `BAR_STEP` of vertical space, and draws each title at most once per frame.
 * `renderBar` uses the synced values when the event's UUID matches the synced id; otherwise it
 * falls back to the event's own color and progress with stage -1.
 */
package morph.boss;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class BossBarOverlay extends BossBarRenderer {
    /**
     * `applySync` writes into the instance returned by `getInstance`, so synced values reach
     * `onBossBar` only if that same instance is the one registered for events.
     */
    private static BossBarOverlay instance;

    private BossBarOverlay() {}

    public static BossBarOverlay getInstance() {
        if (instance == null) {
            instance = new BossBarOverlay();
        }
        return instance;
    }

    private static final String BOSS_NAME_KEY = "entity.morphsofpkg.transforming_villager";
    /**
     * Caches the translated boss name. `null` means either not yet resolved or no translation
     * exists; `initBossName` clears it so the next lookup translates again.
     */
    private static volatile String BOSS_NAME = null;

    /** Sunucudan senkronlanan doluluk; null = senkron yok. */
    private volatile Float syncedProgress = null;
    private volatile Integer syncedColorOrdinal = null;
    private volatile java.util.UUID syncedBossId = null;
    /** Senkronlanan evre; -1 = bilinmiyor. */
    private volatile Integer syncedStage = null;

    public static void initBossName() {
        BOSS_NAME = null;
    }

    /**
     * Boss adını dil dosyasından çözer. Çeviri eksikse (getString anahtarı aynen
     * döndürürse) null döner; anahtar isim olarak kullanılmaz.
     */
    private static String resolvedBossName() {
        String cached = BOSS_NAME;
        if (cached != null) {
            return cached;
        }
        String t = Component.m_237115_(BOSS_NAME_KEY).getString();
        // A missing translation returns the key itself. That case is not cached, so every later
        // call tries the lookup again.
        if (t == null || t.isEmpty() || BOSS_NAME_KEY.equals(t)) {
            return null; // çeviri yok
        }
        BOSS_NAME = t;
        return t;
    }

    /* ---------------------------- senkron ---------------------------- */

    @SubscribeEvent
    public void onRenderGuiPre(RenderGuiEvent.Pre event) {
        // Calls the inherited `resetFrame` before each GUI render pass, ahead of any boss bar
        // events in that frame.
        resetFrame();
    }

    @Override
    public void resetTracking() {
        super.resetTracking();
        syncedProgress = null;
        syncedColorOrdinal = null;
        syncedBossId = null;
        syncedStage = null;
    }

    /** Evre bilgisi olmadan senkron; evre -1 olarak kaydedilir. */
    public static void applySync(java.util.UUID bossId, float progress, int colorOrdinal) {
        // Stage -1 is passed on to `bodyOf` as "unknown" when `renderBar` uses synced values.
        applySync(bossId, progress, colorOrdinal, -1);
    }

    public static void applySync(java.util.UUID bossId, float progress, int colorOrdinal, int stage) {
        BossBarOverlay self = BossBarOverlay.getInstance();
        self.syncedBossId = bossId;
        self.syncedProgress = progress;
        self.syncedColorOrdinal = colorOrdinal;
        self.syncedStage = stage;
    }

    /* ------------------------------- boss bar ------------------------------- */

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent bossEvent = event.getBossEvent();
        if (bossEvent == null) {
            return;
        }
        // Bars with no title or an empty title are left to default rendering, even if their UUID
        // matches the synced id.
        final String bossEventName = bossEvent.m_18861_() == null ? null : bossEvent.m_18861_().getString();
        if (bossEventName == null || bossEventName.isEmpty()) {
            return;
        }

        String resolvedName = BossBarOverlay.resolvedBossName();
        java.util.UUID syncedId = syncedBossId;
        java.util.UUID eventId = bossEvent.m_18860_();
        // Any one of three tests is enough. Example: with no sync and no translation, a title
        // showing the raw key `entity.morphsofpkg.transforming_villager` still matches through the
        // second test.
        boolean isUs = (syncedId != null && eventId != null && syncedId.equals(eventId))
                || bossEventName.contains(BOSS_NAME_KEY)
                || (resolvedName != null && bossEventName.contains(resolvedName));
        if (!isUs) {
            return;
        }

        // Sinematik sırasında bar çizilmez; yalnız yeri ayrılır.
        if (morph.boss.BossCinematic.isActive()) {
            event.setCanceled(true);
            event.setIncrement(BossBarConfig.BAR_STEP);
            return;
        }
        // Aynı karede aynı isimli bar ikinci kez çizilmez.
        // A name already drawn this frame makes add return false. The bar still reserves its row.
        if (!drawnThisFrame.add(bossEventName)) {
            event.setCanceled(true);
            event.setIncrement(BossBarConfig.BAR_STEP);
            return;
        }
        // Cancelling stops the default bar from drawing. The increment moves later bars down by
        // `BAR_STEP`.
        event.setCanceled(true);
        event.setIncrement(BossBarConfig.BAR_STEP);

        renderBar(event, bossEvent);
    }

    @Override
    protected void renderBar(CustomizeGuiOverlayEvent.BossEventProgress event, LerpingBossEvent bossEvent) {
        GuiGraphics graphics = event.getGuiGraphics();
        int barW = BossBarConfig.BAR_WIDTH;
        // Centers the bar and clamps it to the left edge: a 180-wide screen with a 200-wide bar
        // gives (180-200)/2 = -10, clamped to 0.
        final int barX = Math.max(0, (graphics.m_280182_() - barW) / 2);
        int y = event.getY();

        final float perRaw;
        BossEvent.BossBarColor color;
        int stage;
        java.util.UUID eventId = bossEvent.m_18860_();

        // Synced values are used only when the ids match and both progress and color ordinal are
        // set. Otherwise the event's own data is used.
        if (syncedBossId != null && eventId != null && syncedBossId.equals(eventId)
                && syncedProgress != null && syncedColorOrdinal != null) {
            perRaw = Mth.m_14036_(syncedProgress, 0.0f, 1.0f);
            BossEvent.BossBarColor[] bcvals = BossEvent.BossBarColor.values();
            // Clamps out-of-range ordinals to the last or first color instead of throwing an index
            // error.
            int ord = Math.max(0, Math.min((int) syncedColorOrdinal, bcvals.length - 1));
            color = bcvals[ord];
            stage = syncedStage == null ? -1 : syncedStage;
        } else {
            color = bossEvent.m_18862_();
            if (color == null) {
                color = BossEvent.BossBarColor.RED;
            }
            perRaw = Mth.m_14036_(bossEvent.m_142717_(), 0.0f, 1.0f);
            stage = -1;
        }
        // The body value derived from stage and color picks the palette, the material and the
        // beads drawn below.
        int body = bodyOf(stage, color);

        Pal pal = paletteFor(body);

        final int barY = y + BAR_BOX_Y;

        BossBarRenderer.Mat mat = matFor(body);

        drawBeads(graphics, barX, barY, body);
        drawBar(graphics, barX, barY, barW, BAR_BOX_H, mat, pal, perRaw);

        // Başlık bar genişliğine sığacak şekilde küçültülür; yüzde yalnız
        // başlıkla çakışmıyorsa aynı satıra çizilir.
        Component title = bossEvent.m_18861_();
        String titleText = title == null ? "" : title.getString();
        final int titleY = y + 3;
        int tw = mc.f_91062_.m_92895_(titleText);
        // Worked example: a 250-px title on a 200-px bar gives scale 0.8, `rw` 200 and `titleX` =
        // `barX`. A 100-px title keeps scale 1 and starts at `barX` + 50.
        float ts = (tw > barW && tw > 0) ? (float) barW / tw : 1f;
        int rw = Math.round(tw * ts);
        int titleX = barX + (barW - rw) / 2;
        if (title != null && !titleText.isEmpty()) {
            // The push/pop pair keeps the translate and scale from leaking into later drawing.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(titleX, titleY, 0f);
            graphics.m_280168_().m_85841_(ts, ts, 1f);
            graphics.m_280614_(mc.f_91062_, title, 0, 0, 0xFFF6F2FF, true);
            graphics.m_280168_().m_85849_();
        }
        // Truncates rather than rounds, so a progress of 0.999 shows as 99%.
        String percent = (int) (perRaw * 100.0f) + "%";
        int pcx = barX + barW - mc.f_91062_.m_92895_(percent);
        // The percentage appears only if its left edge is more than 8 px past the title's right
        // edge. A title scaled to full width therefore always hides it.
        if (pcx > titleX + rw + 8) {
            // Forces full alpha onto the palette's light color.
            graphics.m_280056_(mc.f_91062_, percent, pcx, titleY, 0xFF000000 | pal.light, true);
        }
    }
}
