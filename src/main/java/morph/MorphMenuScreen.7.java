package morph;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {

    // Variant selection popup
    private boolean variantPopupOpen = false;
    private List<MorphVariant> popupVariants = new ArrayList<>();
    private int popupX = 0;
    private int popupY = 0;
    private int popupScrollOffset = 0;

    // Ban mode (multi-select; see BanIconButton)
    private boolean banMode = false;
    /**
     * Insertion order is kept, so ids reach the packet in the order they were clicked.
     */
    private final Set<String> banPending = new LinkedHashSet<>(); /// new bans to apply on check
    private final Set<String> banRemove = new LinkedHashSet<>(); /// existing bans to unban on check
    private BanIconButton banButton;

    // Release panel
    private boolean releasePanelOpen = false;
    private boolean releaseModeOpen = false;
    private String releaseId = "";
    private CompoundTag releaseVariant = new CompoundTag();
    private String releaseName = "";
    private int releaseAmount = 1;
    private int releaseMax = 1;
    private final List<SoulStore.SoulEntry> releaseChoices =
            new ArrayList<>();
    private int releaseChoiceIndex = 0;

    private void drawReleasePanel(GuiGraphics g) {
        // The mode picker replaces the amount panel while open; the click handler routes the same
        // way.
        if (releaseModeOpen) { drawReleaseModePanel(g); return; }
        int[] b = releasePanelBox();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.m_280509_(x, y, x + w, y + h, 0xF5121018);
        g.m_280509_(x, y, x + w, y + 1, 0xFFB388FF);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFFB388FF);
        g.m_280509_(x, y, x + 1, y + h, 0xFFB388FF);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFFB388FF);
        g.m_280653_(f_96547_, Component.m_237113_(releaseName),
            x + w / 2, y + 7, 0xFFFFFF);

        g.m_280653_(f_96547_,
            Component.m_237110_("morph.souls.you_have", releaseMax),
            x + w / 2, y + 20, 0xFFD166);

        /// < > cycles the release choices; the header name shows the current one
        if (releaseHasChoices()) {
            drawStepper(g, x + 8, y + 33, "<");
            drawStepper(g, x + w - 34, y + 33, ">");
            // Reads as a 1-based position, e.g. "2/5  name", cut to the panel width minus 70 px.
            String label = (releaseChoiceIndex + 1) + "/" + releaseChoices.size() + "  " + releaseName;
            g.m_280653_(f_96547_, Component.m_237113_(f_96547_.m_92834_(label, w - 70)),
                    x + w / 2, y + 39, 0x9BE7FF);
        }
        /// amount selector
        int ay = releaseAmountY(y);
        drawStepper(g, x + 26, ay, "-");
        drawStepper(g, x + w - 52, ay, "+");
        g.m_280653_(f_96547_, Component.m_237113_(String.valueOf(releaseAmount)),
            x + w / 2, ay + 6, 0x9BE7FF);
        int by = releaseButtonsY(y);
        drawPanelButton(g, x + 12, by, 46, 20,
                Component.m_237115_("morph.souls.release_all"), false);
        drawPanelButton(g, x + 66, by, 106, 20,
            Component.m_237115_("morph.souls.release"), true);
        drawPanelButton(g, x + 178, by, 54, 20,
            Component.m_237115_("morph.souls.cancel"), false);
    }

    /// Free/bound release mode picker drawn over a dimmed screen.
    private void drawReleaseModePanel(GuiGraphics g) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        int[] b = releaseModeBox();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.m_280509_(x, y, x + w, y + h, 0xFA121018);
        g.m_280509_(x, y, x + w, y + 1, 0xFFFFD166);
        g.m_280509_(x, y + h - 1, x + w, y + h, 0xFFFFD166);
        g.m_280509_(x, y, x + 1, y + h, 0xFFFFD166);
        g.m_280509_(x + w - 1, y, x + w, y + h, 0xFFFFD166);
        g.m_280653_(f_96547_,
            Component.m_237115_("morph.souls.release_choose"), x + w / 2, y + 7, 0xFFD166);
        drawPanelButton(g, x + 12, y + 23, w - 24, 22,
            Component.m_237115_("morph.souls.release_free"), false);
        drawPanelButton(g, x + 12, y + 49, w - 24, 22,
            Component.m_237115_("morph.souls.release_bound"), true);
        drawPanelButton(g, x + 12, y + 77, w - 24, 20,
            Component.m_237115_("morph.souls.cancel"), false);
    }

    /**
     * Centred on screen: at width 400, x = (400 - 244) / 2 = 78.
     */
    private int[] releaseModeBox() {
        int w = 244, h = 106;
        return new int[]{ (f_96543_ - w) / 2, (f_96544_ - h) / 2, w, h };
    }

    private void drawStepper(GuiGraphics g, int x, int y, String label) {
        g.m_280509_(x, y, x + 26, y + 20, 0xCC2A2438);
        g.m_280509_(x, y, x + 26, y + 1, 0xFF6E5A9E);
        g.m_280509_(x, y + 19, x + 26, y + 20, 0xFF6E5A9E);
        g.m_280509_(x, y, x + 1, y + 20, 0xFF6E5A9E);
        g.m_280509_(x + 25, y, x + 26, y + 20, 0xFF6E5A9E);
        g.m_280653_(f_96547_, Component.m_237113_(label), x + 13, y + 6, 0xFFFFFF);
    }

    private void drawPanelButton(GuiGraphics g, int x, int y, int w, int h,
                                  Component label, boolean primary) {
        g.m_280509_(x, y, x + w, y + h, primary ? 0xCC5A2A78 : 0xCC262030);
        int border = primary ? 0xFFB388FF : 0xFF6E5A9E;
        g.m_280509_(x, y, x + w, y + 1, border);
        g.m_280509_(x, y + h - 1, x + w, y + h, border);
        g.m_280509_(x, y, x + 1, y + h, border);
        g.m_280509_(x + w - 1, y, x + w, y + h, border);
        g.m_280653_(f_96547_, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFF);
    }

    private void handleReleasePanelClick(double mx, double my) {
        if (releaseModeOpen) { handleReleaseModeClick(mx, my); return; }
        int[] b = releasePanelBox();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        // The bounds are inclusive and allow 2 px of vertical slack, so clicks on the border don't
        // close the panel; anything farther out closes it.
        if (mx < x || mx > x + w || my < y - 2 || my > y + h + 2) {
            releasePanelOpen = false;
            return;
        }
        if (releaseHasChoices()) {
            if (inside(mx, my, x + 8, y + 33, 26, 20)) {
                // Adding the size before taking the remainder keeps the index non-negative, since
                // Java's % keeps the sign of the dividend; with three choices, index 0 steps back
                // to (0 - 1 + 3) % 3 = 2.
                releaseChoiceIndex = (releaseChoiceIndex - 1 + releaseChoices.size()) % releaseChoices.size();
                applyReleaseChoice(); return;
            }
            if (inside(mx, my, x + w - 34, y + 33, 26, 20)) {
                releaseChoiceIndex = (releaseChoiceIndex + 1) % releaseChoices.size();
                applyReleaseChoice(); return;
            }
        }
        int ay = releaseAmountY(y);
        if (inside(mx, my, x + 26, ay, 26, 20)) {
            // The amount never goes below 1 here, and "+" never takes it above releaseMax.
            releaseAmount = Math.max(1, releaseAmount - 1);
            return;
        }
        if (inside(mx, my, x + w - 52, ay, 26, 20)) {
            releaseAmount = Math.min(releaseMax, releaseAmount + 1);
            return;
        }
        int by = releaseButtonsY(y);
        if (inside(mx, my, x + 12, by, 46, 20)) {
            // Sets the amount to the maximum but sends nothing; the player still confirms with
            // Release.
            releaseAmount = releaseMax;
            return;
        }
        if (inside(mx, my, x + 66, by, 106, 20)) {
            // Release only opens the free/bound picker; the packet is sent from there.
            releaseModeOpen = true;
            return;
        }
        if (inside(mx, my, x + 178, by, 54, 20)) releasePanelOpen = false;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open on the right and bottom, unlike the inclusive outer-bounds checks.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void handleReleaseModeClick(double mx, double my) {
        int[] b = releaseModeBox();
        int x = b[0], y = b[1], w = b[2];
        // Clicking outside the picker closes only the picker; releasePanelOpen stays true, so the
        // amount panel shows again.
        if (mx < x || mx > x + w || my < y || my > y + b[3]) {
            releaseModeOpen = false;
            return;
        }
        if (inside(mx, my, x + 12, y + 23, w - 24, 22)) {
            sendRelease(false);
            return;
        }
        if (inside(mx, my, x + 12, y + 49, w - 24, 22)) {
            sendRelease(true);
            return;
        }
        if (inside(mx, my, x + 12, y + 77, w - 24, 20)) releaseModeOpen = false;
    }

    private void sendRelease(boolean bound) {
        NetworkHandler.CHANNEL.sendToServer(
            new SoulActionPacket(0, releaseId, releaseVariant,
                releaseAmount, bound));
        // Both panels close after sending, so a single confirm sends exactly one release.
        releaseModeOpen = false;
        releasePanelOpen = false;
    }

    /// Confirm (check) / discard (cross) buttons shown while ban mode is armed.
    private int banCheckX() { return f_96543_ - 104; }
    /**
     * 32 px right of the check button, leaving a 4 px gap after its 28 px width.
     */
    private int banCrossX() { return f_96543_ - 72; }

    private void drawBanRow(GuiGraphics g) {
        int y = 54;
        // The count covers both new bans and unbans.
        int n = banPending.size() + banRemove.size();
        Component txt = Component.m_237110_("morph.souls.ban_confirm", n);
        int tw = f_96547_.m_92852_(txt);
        int tx = f_96543_ - 110 - tw;
        // The label is drawn only when it starts right of the centre plus 118 px; on narrow
        // screens just the buttons show.
        if (tx > f_96543_ / 2 + 118) g.m_280614_(f_96547_, txt, tx, y + 6, 0xFFFF8A8A, true);
        drawGlyphButton(g, banCheckX(), y, true);
        drawGlyphButton(g, banCrossX(), y, false);
    }

    private void drawGlyphButton(GuiGraphics g, int x, int y, boolean check) {
        g.m_280509_(x, y, x + 28, y + 20, 0xCC1A1A1A);
        int border = check ? 0xFF3DDC84 : 0xFFFF4B4B;
        g.m_280509_(x, y, x + 28, y + 1, border);
        g.m_280509_(x, y + 20 - 1, x + 28, y + 20, border);
        g.m_280509_(x, y, x + 1, y + 20, border);
        g.m_280509_(x + 28 - 1, y, x + 28, y + 20, border);
        if (check) {
            drawPixelLine(g, x + 7, y + 10, x + 11, y + 14, 0xFF3DDC84);
            drawPixelLine(g, x + 12, y + 14, x + 20, y + 6, 0xFF3DDC84);
        } else {
            drawPixelLine(g, x + 8, y + 6, x + 19, y + 15, 0xFFFF4B4B);
            drawPixelLine(g, x + 19, y + 6, x + 8, y + 15, 0xFFFF4B4B);
        }
    }

    /// 2px-thick line drawn by sampling points along its length.
    private static void drawPixelLine(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        // One 2x2 square is drawn per step along the longer axis, so steps + 1 squares cover the
        // line; the check's first stroke from (7,10) to (11,14) gives 4 steps and 5 squares. A
        // zero-length line still draws one square.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) { g.m_280509_(x1, y1, x1 + 2, y1 + 2, c); return; }
        for (int i = 0; i <= steps; i++) {
            // The cast to float before multiplying keeps the fractional position, so the rounding
            // spreads the shorter axis evenly instead of truncating.
            int px = x1 + Math.round((float) (x2 - x1) * i / steps);
            int py = y1 + Math.round((float) (y2 - y1) * i / steps);
            g.m_280509_(px, py, px + 2, py + 2, c);
        }
    }

    private boolean handleBanRowClick(double mx, double my) {
        int y = 54;
        // The y of 54 and the 28x20 size must match drawBanRow, or clicks miss the drawn buttons.
        if (inside(mx, my, banCheckX(), y, 28, 20)) { confirmBans(); return true; }
        if (inside(mx, my, banCrossX(), y, 28, 20)) {
            banPending.clear();
            banRemove.clear();
            banMode = false;
            if (banButton != null) banButton.setArmed(false);
            return true;
        }
        return false;
    }

    private void toggleBanSelection(Object entry) {
        String id = morphIdOf(entry);
        if (id == null) return;
        if (SoulClient.banned(id)) {
            // Set.remove returns false when the id was absent, so one call toggles it. Ids already
            // banned go to banRemove, all others to banPending.
            if (!banRemove.remove(id)) banRemove.add(id);
            return;
        }
        if (!banPending.remove(id)) banPending.add(id);
    }

    /**
     * At most two packets are sent, one adding bans and one removing them; an empty set sends
     * nothing. Both sets are copied before the clear below.
     */
    private void confirmBans() {
        if (!banPending.isEmpty()) {
            NetworkHandler.CHANNEL.sendToServer(
                    new SetMorphBansPacket(new ArrayList<>(banPending), true));
        }
        if (!banRemove.isEmpty()) {
            NetworkHandler.CHANNEL.sendToServer(
                    new SetMorphBansPacket(new ArrayList<>(banRemove), false));
        }
        banPending.clear();
        banRemove.clear();
        banMode = false;
        if (banButton != null) banButton.setArmed(false);
    }

    private void openVariantSelectionPopup(List<MorphVariant> variants, int x, int y) {
        variantPopupOpen = true;
        // The list is copied, so the clear in closeVariantPopup never empties the caller's list.
        popupVariants = new ArrayList<>(variants);
        popupX = x;
        popupY = y;
        popupScrollOffset = 0;
    }

    /**
     * Popup geometry shared by rendering, hit-testing and the scroll limit.
     */
    private VariantPopupLayout.Box popupBox() {
        int wdt = 0;
        for (MorphVariant v : popupVariants) {
            if (v == null) continue;
            // Widths are measured with the "> " marker so the current variant's label fits too;
            // null entries are skipped.
            wdt = Math.max(wdt, f_96547_.m_92895_("> " + v.getDisplayName()));
        }
        return VariantPopupLayout.compute(f_96543_, f_96544_, popupVariants.size(), wdt);
    }

    private int getPopupMaxScroll() {
        // An empty list has no layout to compute, so nothing can scroll.
        if (popupVariants.isEmpty()) return 0;
        return popupBox().maxScroll();
    }

    private void closeVariantPopup() {
        variantPopupOpen = false;
        popupVariants.clear();
    }

    private void renderVariantPopup(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!variantPopupOpen || popupVariants.isEmpty()) return;
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF000000);
        VariantPopupLayout.Box box = popupBox();
        int popupWidth = box.width();
        int itemHeight = box.itemHeight();
        int headerHeight = box.headerHeight();
        int popupHeight = box.height();
        // These locals shadow the fields; the drawn position comes from the layout, not from the
        // point the popup was opened at.
        int popupX = box.x();
        int popupY = box.y();
        guiGraphics.m_280509_(popupX, popupY, popupX + popupWidth, popupY + popupHeight, 0xFF202020);
        guiGraphics.m_280509_(popupX, popupY, popupX + popupWidth, popupY + 1, 0xFF555555);
        guiGraphics.m_280509_(popupX, popupY, popupX + 1, popupY + popupHeight, 0xFF555555);
        guiGraphics.m_280509_(popupX + popupWidth - 1, popupY, popupX + popupWidth, popupY + popupHeight, 0xFF555555);
        guiGraphics.m_280509_(popupX, popupY + popupHeight - 1, popupX + popupWidth, popupY + popupHeight, 0xFF555555);
        guiGraphics.m_280509_(popupX + 1, popupY + 1, popupX + popupWidth - 1, popupY + headerHeight, 0xFF303030);
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("morph.gui.variants_title"), popupX + popupWidth / 2, popupY + 6, 0xFFFFFF);
        boolean scrollableCount = box.maxScroll() > 0;
        guiGraphics.m_280137_(f_96547_,
            VariantPopupLayout.countLabel(popupVariants.size(), scrollableCount,
                        Component.m_237115_(VariantPopupLayout.countKey(scrollableCount)).getString()),
            popupX + popupWidth / 2, popupY + 18, 0xAAAAAA);
        int yOffset = box.listTop();
        int listBottom = box.listBottom();
        int visibleHeight = box.visibleHeight();
        int maxScroll = getPopupMaxScroll();
        // The offset is re-clamped every frame because the list size or the screen size can shrink
        // maxScroll below the stored offset.
        popupScrollOffset = Math.max(0, Math.min(popupScrollOffset, maxScroll));
        guiGraphics.m_280588_(popupX + 2, yOffset - 1, popupX + popupWidth - 2, listBottom + 1);
        MorphVariant currentSelectedVariant = null;
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            currentSelectedVariant = f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .filter(cap -> cap != null && cap.getCurrentVariant() != null)
                .map(cap -> cap.getCurrentVariant())
                .orElse(null);
        }
        for (int i = 0; i < popupVariants.size(); i++) {
            MorphVariant variant = popupVariants.get(i);
            int itemY = yOffset + i * itemHeight - popupScrollOffset;
            // Only rows lying fully outside the list area are skipped; partly visible rows are
            // still drawn.
            if (itemY + itemHeight < yOffset || itemY > listBottom) continue;
            boolean isHovered = mouseX >= popupX && mouseX < popupX + popupWidth && mouseY >= itemY && mouseY < itemY + itemHeight;
            boolean isCurrent = currentSelectedVariant != null && currentSelectedVariant.equals(variant);
            if (isHovered) {
                guiGraphics.m_280509_(popupX + 2, itemY, popupX + popupWidth - 2, itemY + itemHeight, 0x80555555);
            }
            if (isCurrent) {
                // Drawn after the hover fill, so the current-variant highlight sits over the hover
                // shade.
                guiGraphics.m_280509_(popupX + 2, itemY, popupX + popupWidth - 2, itemY + itemHeight, 0xA01E7A1E);
                guiGraphics.m_280509_(popupX + 2, itemY, popupX + 3, itemY + itemHeight, 0xFFFFFFFF);
            }
            String displayName = (isCurrent ? "> " : "") + variant.getDisplayName();
            // The label budget never drops below 24 px, whatever the popup width.
            int labelMax = Math.max(24, popupWidth - 16);
            if (f_96547_.m_92895_(displayName) > labelMax) {
                // trim characters until the name plus an ellipsis fits
                String cut = displayName;
                // At least one character is kept, so a very narrow popup still shows one character
                // and the ellipsis.
                while (cut.length() > 1 && f_96547_.m_92895_(cut + "\u2026") > labelMax) {
                    cut = cut.substring(0, cut.length() - 1);
                }
                displayName = cut + "\u2026";
            }
            guiGraphics.m_280488_(f_96547_, displayName, popupX + 8, itemY + 10, isCurrent ? 0xFFFF55 : 0xFFFFFF);
        }
        guiGraphics.m_280618_();
        if (maxScroll > 0) {
            int barX = popupX + popupWidth - 6;
            // The thumb height is scaled by the visible share of the list, with a 14 px floor; a
            // 100 px view over 10 rows of 20 px gives 100 * 100 / 200 = 50.
            float thumbHeight = Math.max(14.0f, visibleHeight * ((float) visibleHeight / (popupVariants.size() * itemHeight)));
            // Maps the offset range 0..maxScroll onto the track minus the thumb, so at maxScroll
            // the thumb's bottom meets the list bottom.
            float thumbY = yOffset + (float) popupScrollOffset / maxScroll * (visibleHeight - thumbHeight);
            guiGraphics.m_280509_(barX, yOffset, barX + 3, listBottom, 0xFF111111);
            guiGraphics.m_280509_(barX, (int) thumbY, barX + 3, (int) (thumbY + thumbHeight), MorphMenuTheme.LABEL_TEXT_DISABLED);
        }
    }

    private boolean handleVariantPopupClick(double mouseX, double mouseY) {
        if (!variantPopupOpen || popupVariants.isEmpty()) return false;
        VariantPopupLayout.Box box = popupBox();
        if (!box.contains(mouseX, mouseY)) {
            closeVariantPopup();
            return true;
        }
        // Clamped again here so the hit-test uses the same offset that was last drawn, even if the
        // layout changed since the last render.
        popupScrollOffset = Math.max(0, Math.min(popupScrollOffset, box.maxScroll()));
        int index = box.indexAt(mouseX, mouseY, popupScrollOffset);
        if (index >= 0 && index < popupVariants.size()) {
            selectVariantMorph(popupVariants.get(index));
            closeVariantPopup();
        }
        // Every click while the popup is open is consumed, including clicks on no row, so nothing
        // behind the popup reacts.
        return true;
    }

    /**
     * Only the first variant of the matching type is applied; with no match the entity is left
     * unchanged.
     */
    private static void applyMatchingVariant(EntityType t, LivingEntity fin, IMorphCapability cap) {
        for (MorphVariant vv : variantEntriesFor(cap, t)) {
            if (vv != null && vv.getType() == t) {
                MorphVariantHandler.applyVariantToEntity(fin, t, vv.getNbtData());
                return;
            }
        }
    }

    /// Opens the variant popup for an entry whose type has more than one variant.
    private void openPopupForEntry(Object slot, int sx, int sy,
                                   IMorphCapability cap) {
        EntityType<?> entityType = null;
        if (slot instanceof MorphVariant vv) entityType = vv.getType();
        else if (slot instanceof EntityType<?> et) entityType = et;
        // Untyped slots and types rejected by the support check never open a popup.
        if (entityType == null || CobblemonSupport.isCobblemonType(entityType)) return;
        List<MorphVariant> variants = variantEntriesFor(cap, entityType);
        // A type with one variant or none has nothing to choose from, so no popup opens.
        if (variants.size() > 1) {
            openVariantSelectionPopup(variants, sx, sy);
        }
    }

    /**
     * Slots that are neither a variant nor an entity type count as not favourite.
     */
    private static Boolean isFavoriteEntry(Object slot, IMorphCapability cap) {
        if (slot instanceof MorphVariant vv) return cap.isFavorite(vv.getType());
        if (slot instanceof EntityType<?> et) return cap.isFavorite(et);
        return false;
    }

    /// Starts the transition animation, then switches to the given player morph.
    private void startPlayerMorphSwitch(PlayerMorphData data, IMorphCapability cap) {
        EntityType<?> currentMob = cap.getCurrentMorph();
        PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
        // Assumes the client player exists; it is dereferenced without a check.
        UUID pid = f_96541_.f_91074_.m_20148_();
        // The transition starts from the current state, so it must run before
        // setCurrentPlayerMorph replaces it. Switching to the same player morph starts no
        // transition.
        if (currentMob != null) {
            MorphTransition.start(pid, currentMob, cap.getCurrentVariant());
        } else if (currentPlayer != null && !currentPlayer.equals(data)) {
            MorphTransition.start(pid, currentPlayer);
        } else if (currentPlayer == null) {
            // With no morph active, the transition starts from the player's own profile name.
            MorphTransition.start(pid, new PlayerMorphData(pid,
                    f_96541_.f_91074_.m_36316_().getName()));
        }
        cap.setCurrentPlayerMorph(data);
        // Cleared after the new morph is set so the next frame renders it.
        RenderHandler.resetCache();
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(
                f_96541_.f_91074_.m_19879_(), f_96541_.f_91074_.m_20148_(), data));
        f_96541_.f_91074_.m_5661_(
                Component.m_237110_("morph.message.morphed_into", data.getPlayerName()), true);
    }

}
