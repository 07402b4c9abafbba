package morph;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {

    private Object sidePanelEntry;

    private PassiveEditBox searchBox;

private final Map<String, Float> hoverGlow = new HashMap<>();

private long lastFrameNanos = 0L;


private float lookYaw = 0F;
private float lookPitch = 0F;


private static int pageIndex = 0;

private boolean paletteOpen = false;

private int activeTab = 0;

private boolean variantPopupOpen = false;
private boolean banMode = false;
private boolean releasePanelOpen = false;

@Override
public boolean m_6375_(double mouseX, double mouseY, int button) {
    // A click outside a focused search box takes focus away from it, so later key presses go to
    // the screen.
    if (searchBox != null && searchBox.m_93696_() && !searchBox.m_5953_(mouseX, mouseY)) {
        searchBox.m_93692_(false);
        searchBox.m_94186_(false);
    }
    // While the palette is open, every click closes it and is consumed. Only a left click inside
    // the palette box acts on it first.
    if (paletteOpen) {
        int[] r = paletteBox();
        if (button == 0 && inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) handlePaletteClick(mouseX, mouseY);

        paletteOpen = false;
        return true;
    }
    if (handleSidePanelClick(mouseX, mouseY, button)) return true;
    // The popup's own result is returned, so a click it ignores still never falls through to the
    // grid.
    if (variantPopupOpen) return handleVariantPopupClick(mouseX, mouseY);
    // The release panel swallows every click, whether or not it hits anything.
    if (releasePanelOpen) { handleReleasePanelClick(mouseX, mouseY); return true; }
    if (banMode && handleBanRowClick(mouseX, mouseY)) return true;
    if (handlePageArrowClick(mouseX, mouseY, button)) return true;

    int gridW = getTotalGridWidth();
    int gridX = getGridStartX(); int gridXEnd = gridX + gridW;

    // The grid top is 76 plus the recent strip height. This must match the value used when
    // drawing, or clicks land on the wrong card.
    int gridY = 76 + recentStripHeight(); int gridYEnd = getContentBottom();

    // Fare grid alaninin disinda mi?
    boolean insideGrid = mouseX >= gridX && mouseX < gridXEnd && mouseY >= gridY && mouseY < gridYEnd;
    // A left click outside the grid goes to the base screen. A right click outside the grid also
    // reaches it, through the final return.
    if (!insideGrid && button == 0) return super.m_6375_(mouseX, mouseY, button);

    
    // A right click on a card toggles its favorite. Tab 1 lists player morphs; every other tab
    // lists morph entries.
    if (button == 1 && insideGrid) {
        if (activeTab != 1) {
            List<Object> allFiltered = getFilteredMorphEntries();
            List<Object> visible = entriesForPage(allFiltered, getCols(), gridY);
            for (int i = 0; i < visible.size(); i++) {
                Object e = visible.get(i);
                int row = i / getCols(), col = i % getCols();
                // Cards sit on a 50 px pitch and only the 44 px square is clickable. For example,
                // with 5 columns, index 7 is row 1, column 2, so the card is at gridX + 100, gridY
                // + 50.
                int cardX = gridX + col * 50, cardY = gridY + row * 50;
                if (mouseX >= cardX && mouseX < cardX + 44 && mouseY >= cardY && mouseY < cardY + 44) {
                    toggleFavoriteForEntry(e);
                    return true;
                }
            }
        }
        if (activeTab == 1) {
            List<PlayerMorphData> allP = getFilteredPlayerMorphs();
            List<PlayerMorphData> visibleP = entriesForPage(allP, getCols(), gridY);
            for (int i = 0; i < visibleP.size(); i++) {
                PlayerMorphData pmd = visibleP.get(i);
                int row = i / getCols(), col = i % getCols();
                int cardX = gridX + col * 50, cardY = gridY + row * 50;
                if (mouseX >= cardX && mouseX < cardX + 44 && mouseY >= cardY && mouseY < cardY + 44) {
                    toggleFavoriteForEntry(pmd);
                    return true;
                }
            }
        }
    }
    
if (button == 0 && insideGrid) {
        if (activeTab != 1) {
            List<Object> allFiltered = getFilteredMorphEntries();
            List<Object> visible = entriesForPage(allFiltered, getCols(), gridY);
            for (int i = 0; i < visible.size(); i++) {
                Object e = visible.get(i);
                int row = i / getCols(); int col = i % getCols();
                int cardX = gridX + col * 50; int cardY = gridY + row * 50;
                if (mouseX >= cardX && mouseX < cardX + 44 && mouseY >= cardY && mouseY < cardY + 44) {

                    // Toplu Yasaklama Modu acıksa; cift-tık yerine tek tık
                    // hücreyi secim listesine toggler.
                    if (banMode) {
                        toggleBanSelection(e);
                        return true;
                    }

                    // Clicking the soul counter on the card opens the release panel.
                    String cardId = morphIdOf(e);
                    // The soul counter's hit box is a 12x12 square at offset (1, 11) inside the
                    // card, and it is active only while the count is above 0. It is tested before
                    // the depleted and banned checks, so those cards can still open the release
                    // panel.
                    if (cardId != null && SoulClient.countFor(cardId) > 0 && mouseX >= cardX + 1 && mouseX < cardX + 13 && mouseY >= cardY + 11 && mouseY < cardY + 23) {
                        openReleasePanel(e, cardId);
                        return true;
                    }
                    if (cardId != null && SoulClient.depleted(cardId)) {
                         notifyAction(Component.m_237115_("morph.souls.depleted_msg"));
                         return true;
                    }
                    // Engellenmis bir morph'a gecis YOK.
                    if (cardId != null && SoulClient.banned(cardId)) {
                        notifyAction(Component.m_237115_("morph.souls.banned_morph"));
                        return true;
                    }

                    boolean hasMorphEntry = false;
                    if (f_96541_ != null && f_96541_.f_91074_ != null) {
                         hasMorphEntry = f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                                 .map(cap -> _lambda$mouseClicked$26(e, cap)).orElse(false);
                    }
                    int starW = 10, starH = 12; 
                    // The star moves 8 px further left when the card has a morph entry. Its hit
                    // box is 10x12.
                    int starX = hasMorphEntry ? cardX + 44 - 16 : cardX + 44 - 8; 
                    int starY = cardY + 2; 
                    if (mouseX >= starX && mouseX < starX + starW && mouseY >= starY && mouseY < starY + starH) {
                        if (f_96541_ != null && f_96541_.f_91074_ != null) {
                            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                                    .ifPresent(cap -> _lambda$mouseClicked$27(e, cardX, cardY, cap));
                        }
                        return true; 
                    }
                    // Selection takes two steps. The first click shows the entry in the side
                    // panel, and a second click on the same entry morphs. Any entry that is not a
                    // MorphVariant must be an EntityType, or the cast fails.
                    if (sidePanelEntry != null && sidePanelEntry.equals(e)) {
                        if (e instanceof MorphVariant v) selectVariantMorph(v);
                        else selectMobMorph((EntityType<?>) e);
                    } else {
                        sidePanelEntry = e;
                        SidePanelMemory.remember(e);
                        if (f_96541_ != null && f_96541_.f_91074_ != null) f_96541_.f_91074_.m_5661_(Component.m_237110_("morph.gui.pick_confirm", new Object[] { displayNameForEntry(e) }), true);
                    }
                    return true;
                }
            }
        } else {

            List<PlayerMorphData> allFiltered = getFilteredPlayerMorphs();
            List<PlayerMorphData> visible = entriesForPage(allFiltered, getCols(), gridY);
            for (int i = 0; i < visible.size(); i++) {
                PlayerMorphData pmd = visible.get(i);
                int row = i / getCols();
                int col = i % getCols();
                int cardX = gridX + col * 50;
                int cardY = gridY + row * 50;
                if (mouseX >= cardX && mouseX < cardX + 44 && mouseY >= cardY
                        && mouseY < cardY + 44) {
                    // Player morphs use the same two-click selection, without the soul or ban
                    // checks.
                    if (sidePanelEntry != null && sidePanelEntry.equals(pmd))
                        selectPlayerMorph(pmd);
                    else {
                        sidePanelEntry = pmd;
                        SidePanelMemory.remember(pmd);
                    }
                    return true;
                }
            }
        }
    }    return super.m_6375_(mouseX, mouseY, button);
}


private float frameDeltaSeconds() {
    long now = System.nanoTime();
    long last = lastFrameNanos;
    lastFrameNanos = now;
    // The first frame has no previous timestamp, so it assumes 60 fps.
    if (last == 0L) return 1F / 60F;
    float dt = (now - last) / 1e9F;
    // The step is clamped to [0, 0.1] s, so a stall of 250 ms advances the animation by only 0.1
    // s.
    return Math.max(0F, Math.min(0.1F, dt));
}

private void updateMenuLook(int mouseX, int mouseY, float dt) {
    int gw = Math.max(1, getTotalGridWidth());
    int gridXv = getGridStartX();
    int cx = gridXv + gw / 2;
    float cy = (scissorTopOfGrid() + getContentBottom()) / 2 - 30F;
    // atan saturates the result. An offset of 40 px gives atan(1) * 40 ≈ 31.4 for yaw, and yaw
    // never exceeds about ±62.8. Pitch is scaled by 20, so its limit is about ±31.4.
    float targetYaw = (float) Math.atan((cx - mouseX) / 40F) * 40F;
    float targetPitch = (float) Math.atan((cy - mouseY) / 40F) * 20F;
    lookYaw = MorphMenuTheme.approach(lookYaw, targetYaw, dt, 0.16F);
    lookPitch = MorphMenuTheme.approach(lookPitch, targetPitch, dt, 0.16F);
    RenderHandler.setMenuLookTarget(lookYaw, lookPitch);
}

private float hoverGlowFor(String key, boolean hovered, float dt) {
    Float stored = hoverGlow.get(key);
    float v = stored == null ? 0F : stored;
    float target = hovered ? 1F : 0F;
    // The value snaps to the target when within 0.002, so the easing does not creep toward it
    // forever.
    if (Math.abs(v - target) < 0.002F) {
        v = target;
    } else {
        v = MorphMenuTheme.approach(v, target, dt, 0.17F);
    }
    // Fully faded, unhovered keys are removed, so the map holds only cards that are glowing.
    if (v == 0F && !hovered) {

        hoverGlow.remove(key);
    } else {
        hoverGlow.put(key, v);
    }
    return v;
}


/**
 * This blends each ARGB channel linearly, with t clamped to [0, 1], and >>> keeps the alpha
 * channel from sign-extending. For example, 0xFF000000 mixed with 0xFFFFFFFF at 0.5 gives
 * 0xFF7F7F7F, because 127.5 truncates.
 */
private static int mixColor(int a, int b, float t) {
    float u = Math.max(0F, Math.min(1F, t));
    int aa = (int) (((a >>> 24) & 0xFF) + (((b >>> 24) & 0xFF) - ((a >>> 24) & 0xFF)) * u);
    int ra = (int) (((a >>> 16) & 0xFF) + (((b >>> 16) & 0xFF) - ((a >>> 16) & 0xFF)) * u);
    int ga = (int) (((a >>> 8) & 0xFF) + (((b >>> 8) & 0xFF) - ((a >>> 8) & 0xFF)) * u);
    int ba = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * u);
    return (aa << 24) | (ra << 16) | (ga << 8) | ba;
}

private void drawCardFrame(GuiGraphics g, int x, int y, int size, boolean hovered, boolean active, float hover, boolean disabled) {
    // The disabled state overrides the active and hover styling.
    int border = disabled ? MorphMenuTheme.CARD_BORDER
            : active ? MorphMenuTheme.CARD_BORDER_ACTIVE
            : hovered ? MorphMenuTheme.CARD_BORDER_HOVER
            : MorphMenuTheme.CARD_BORDER;
    int inner = disabled ? MorphMenuTheme.CARD_INNER
            : active ? MorphMenuTheme.CARD_INNER_ACTIVE
            : mixColor(MorphMenuTheme.CARD_INNER, MorphMenuTheme.CARD_INNER_HOVER, hover);
    g.m_280509_(x, y, x + size, y + size, border);
    g.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, inner);

    // Glow below 0.02 is skipped. The halo covers 1 px beyond the card with alpha up to 102, and
    // the eight corner bars, each 5 px long, use alpha up to 170.
    if (hover > 0.02F && !disabled) {
        int glowColor = mixColor(MorphMenuTheme.CARD_BORDER, MorphMenuTheme.CARD_BORDER_HOVER, hover);
        int outerA = (int) (102F * hover);
        int haloColor = (outerA << 24) | (glowColor & 0xFFFFFF);
        g.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, haloColor);
        int corner = ((int) (170F * hover) << 24) | (glowColor & 0xFFFFFF);
        g.m_280509_(x - 1, y - 1, x + 4, y, corner);
        g.m_280509_(x - 1, y - 1, x, y + 4, corner);
        g.m_280509_(x + size - 4, y - 1, x + size + 1, y, corner);
        g.m_280509_(x + size, y - 1, x + size + 1, y + 4, corner);
        g.m_280509_(x - 1, y + size, x + 4, y + size + 1, corner);
        g.m_280509_(x - 1, y + size - 4, x, y + size + 1, corner);
        g.m_280509_(x + size - 4, y + size, x + size + 1, y + size + 1, corner);
        g.m_280509_(x + size, y + size - 4, x + size + 1, y + size + 1, corner);
    }
}

private void drawLabelStrip(GuiGraphics g, int x, int y, int size, boolean hovered, boolean disabled) {
    int stripTop = y + size - 12;
    g.m_280509_(x + 1, stripTop, x + size - 1, y + size - 1, MorphMenuTheme.LABEL_STRIP);
    if (hovered && !disabled) g.m_280509_(x + 1, stripTop, x + size - 1, stripTop + 1, MorphMenuTheme.CARD_BORDER_HOVER);
}

private void drawDisabledVeil(GuiGraphics g, int x, int y, int size, float hover) {
    // The veil is dropped once the hover reaches 0.5, so a hovered disabled card shows clearly.
    if (hover >= 0.5F) return;
    g.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, MorphMenuTheme.CARD_DISABLED_VEIL);
}


private int rowsPerPage(int gridY) { return MorphMenuLayout.rowsPerPage(f_96544_, gridY); }

private int pageCountFor(int cols, int gridY) {
 return pageCountFor(cols, gridY, getTotalRows());
}
private int pageCountFor(int cols, int gridY, int totalRows) {
 return MorphMenuLayout.pageCount(f_96544_, gridY, totalRows);
}

private <T> List<T> entriesForPage(List<T> all, int cols, int gridY) {
    // perPage is at least 1, so an empty list still yields one page and the division is safe. For
    // example, 23 entries at 4 rows by 5 columns make 2 pages, and page 1 shows entries 20 to 22.
    int perPage = Math.max(1, rowsPerPage(gridY) * Math.max(1, cols));
    int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
    // This clamps the shared static page index as a side effect. The index persists across screen
    // instances, and a shrunken list pulls it back to the last page.
    if (pageIndex >= pages) pageIndex = pages - 1;
    if (pageIndex < 0) pageIndex = 0;
    int from = pageIndex * perPage;
    int to = Math.min(all.size(), from + perPage);
    if (from >= to) return new ArrayList<>();
    // The slice is copied, so callers do not hold a view into the source list.
    return new ArrayList<>(all.subList(from, to));
}

private void drawPageIndicator(GuiGraphics g, List<?> visible, int cols, int gridY) {
 int pages = pageCountFor(cols, gridY);
 // The bar and arrows are hidden when everything fits on one page.
 if (pages <= 1) return;
 int stripY = MorphMenuLayout.pageBarTop(f_96544_);
 int stripH = MorphMenuLayout.pageBarBottom(f_96544_);
 int textTop = MorphMenuLayout.pageIndicatorTextY(f_96544_);
 String indicator = pageLabel(pages);
 int txtW = f_96547_.m_92895_(indicator);
 MorphMenuLayout.PageLayout layout = MorphMenuLayout.pageLayout(f_96543_, txtW);
 int stripX0 = layout.barLeft;
 int stripX1 = layout.barRight;
 g.m_280509_(stripX0, stripY, stripX1, stripH, MorphMenuTheme.HEADER_FILL);
 g.m_280509_(stripX0, stripY, stripX1, stripY + 1, MorphMenuTheme.HEADER_RULE);
 g.m_280056_(f_96547_, indicator, layout.labelLeft, textTop, MorphMenuTheme.FOOTER_TEXT, false);

 drawPageArrow(g, layout, false, pageIndex > 0, textTop);
 drawPageArrow(g, layout, true, pageIndex < pages - 1, textTop);
}

private void drawPageArrow(GuiGraphics g, MorphMenuLayout.PageLayout layout, boolean right, boolean enabled, int textTop) {
 if (!layout.hasArrow(right)) return;
 int x = layout.arrowX(right);
 int y = MorphMenuLayout.pageArrowTop(f_96544_);
 int size = layout.arrowSize;
 int h = MorphMenuLayout.pageArrowHeight(layout.arrowSize);
 int fill = enabled ? MorphMenuTheme.BUTTON_FILL_HOVER : MorphMenuTheme.BUTTON_FILL;
 int border = enabled ? MorphMenuTheme.BUTTON_BORDER_HOVER : MorphMenuTheme.BUTTON_BORDER;
 int chev = enabled ? MorphMenuTheme.BUTTON_TEXT : MorphMenuTheme.LABEL_TEXT_DISABLED;
 g.m_280509_(x, y, x + size, y + h, border);
 g.m_280509_(x + 1, y + 1, x + size - 1, y + h - 1, fill);
 drawArrowChevron(g, x + size / 2, y + h / 2, right, chev, h - 4);
}

private void drawArrowChevron(GuiGraphics g, int cx, int cy, boolean right, int color) {
 drawArrowChevron(g, cx, cy, right, color, 5);
}

private void drawArrowChevron(GuiGraphics g, int cx, int cy, boolean right, int color, int maxHeight) {

 int spread = right ? 1 : -1;
 // The chevron is three 1 px columns whose half-heights decrease from at most 2. For example, a
 // maxHeight of 5 gives heights 5, 3 and 1, with the tip at cx + spread.
 int maxHalf = Math.min(2, Math.max(0, maxHeight) / 2);
 for (int i = 0; i < 3; i++) {
 int x = cx + spread * (i - 1);

 int half = maxHalf - i;
 if (half >= 0) {
 g.m_280509_(x, cy - half, x + 1, cy + half + 1, color);
 }
 }
}

private void drawSidePanel(GuiGraphics g, int gridX, int gridY, int mouseX, int mouseY) {
 int panelW = 124;
 int panelX = MorphMenuLayout.sidePanelX(f_96543_);
 // A negative x means there is no room for the panel at this width.
 if (panelX < 0) return;
 int panelY = MorphMenuLayout.sidePanelTop(recentStripHeight());
 int panelYEnd = MorphMenuLayout.sidePanelBottom(f_96544_);
 // The panel is skipped when it is shorter than 60 px.
 if (panelYEnd - panelY < 60) return;
 final int panelXEnd = panelX + panelW;
 boolean active = sidePanelHoveredEntry() != null;
 int brd = active ? MorphMenuTheme.CARD_BORDER_HOVER : MorphMenuTheme.CARD_BORDER;
 g.m_280509_(panelX, panelY, panelXEnd, panelYEnd, MorphMenuTheme.CARD_FILL);
 g.m_280509_(panelX, panelY, panelX + 1, panelYEnd, brd);
 g.m_280509_(panelXEnd - 1, panelY, panelXEnd, panelYEnd, brd);
 g.m_280509_(panelX, panelY, panelXEnd, panelY + 1, brd);
 g.m_280509_(panelX, panelYEnd - 1, panelXEnd, panelYEnd, brd);
 
 int pad = 6;
 int contentX = panelX + pad;
 int contentW = panelW - pad * 2;
 int contentY = panelY + 6;
 drawFittedLabel(g, Component.m_237115_("morph.gui.side_title").getString(), panelX + panelW / 2, contentY, contentW, MorphMenuTheme.ROLE_TEXT);
 g.m_280509_(contentX, contentY + 12, contentX + contentW, contentY + 13, MorphMenuTheme.HEADER_RULE);
 Object entry = sidePanelSelection();
 if (entry == null) {
 int hintY = contentY + 20;
 drawSidePanelHint(g, contentX, contentW, hintY, panelYEnd);
 return;
 }

 int prevSize = 64;
 int prevX = panelX + (panelW - prevSize) / 2;
 int prevY = contentY + 20;
 LivingEntity preview = sidePanelEntity(entry);
 if (preview != null) {
 int prevSizeF = prevSize, prevXF = prevX, prevYF = prevY;
 try {
 g.m_280618_();
 LivingEntity previewF = preview;
 McaSupport.ensureDefaultLook(previewF);

 AzureLibAnimationBridge.posePreviewIdle(previewF);
 RenderHandler.renderEntityInInventory(g, prevXF, prevYF, prevSizeF, previewF, mouseX, mouseY);
 g.m_280262_();
 // The depth buffer is cleared after the entity preview, so its depth does not hide GUI elements
 // drawn later.
 RenderSystem.clear(
 com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT,
 Minecraft.f_91002_);
 } 
 catch (Throwable t) {
 // panel preview is cosmetic; failure is not an error
 swallow("panel-onizleme", entry, t);
 }
 }
 
 int y = prevY + prevSize + 6;
 y = drawSidePanelLine(g, sidePanelName(entry), contentX, contentW, y, MorphMenuTheme.LABEL_TEXT);
 y = drawSidePanelLine(g, sidePanelKindLabel(entry), contentX, contentW, y, MorphMenuTheme.FOOTER_TEXT);
 int souls = sidePanelSouls(entry);
 // A negative soul count means the entry has no soul line.
 if (souls >= 0) {
 y = drawSidePanelLine(g, Component.m_237110_("morph.gui.side_souls", new Object[] { souls }).getString(), contentX, contentW, y, MorphMenuTheme.FOOTER_TEXT);
 }
 
 int btnH = 20;
 int btnY = panelYEnd - pad - btnH;
 // The transform button is drawn only when it clears the text lines by more than 4 px.
 if (btnY > y + 4) {
 boolean hot = mouseX >= contentX && mouseX < contentX + contentW && mouseY >= btnY && mouseY < btnY + btnH;
 int fill = hot ? MorphMenuTheme.CARD_INNER_HOVER : MorphMenuTheme.CARD_INNER;
 int bd = hot ? MorphMenuTheme.CARD_BORDER_HOVER : MorphMenuTheme.CARD_BORDER;
 g.m_280509_(contentX, btnY, contentX + contentW, btnY + btnH, fill);
 g.m_280509_(contentX, btnY, contentX + contentW, btnY + 1, bd);
 g.m_280509_(contentX, btnY + btnH - 1, contentX + contentW, btnY + btnH, bd);
 drawFittedLabel(g, Component.m_237115_("morph.gui.side_transform").getString(), contentX + contentW / 2, btnY + 6, contentW - 4, hot ? MorphMenuTheme.TITLE_TEXT : MorphMenuTheme.LABEL_TEXT);
 }
}
}
