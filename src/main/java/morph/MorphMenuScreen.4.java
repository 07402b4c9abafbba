package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {
    /**
     * Static, so recent entries, the page number and the theme survive closing and reopening the
     * screen.
     */
    private static final List<Object> RECENT_ENTRIES = new ArrayList<>();
    private boolean recentStripVisible = Config.RECENT_STRIP_VISIBLE.get();
    private Object sidePanelEntry;
    private boolean sidePanelMemoryApplied = false;
    private final Map<EntityType<?>, LivingEntity> entityCache = new ConcurrentHashMap<>();
    private final Map<MorphVariant, LivingEntity> variantEntityCache = new ConcurrentHashMap<>();
    private final Map<PlayerMorphData, FakePlayerEntry> playerCache = new ConcurrentHashMap<>();
    private int frameStamp = 0;
    private static int pageIndex = 0;
    private boolean warningsEnabled = Config.MENU_WARNINGS_ENABLED.get();
    /**
     * Clamped once at class load, so an out-of-range config value cannot index the palette.
     */
    private static int themeIndex = MorphMenuPalette.clamp(Config.MENU_THEME.get());
    private boolean paletteOpen = false;
    private WarningIconButton warningToggle;
    private PaletteIconButton paletteButton;
    private final List<int[]> warningHits = new ArrayList<>();
    private GearButton gearButton;
    private int activeTab = 0;
    private DarkButton mobTabButton;
    private DarkButton favoriteTabButton;
    private DarkButton playerTabButton;
    private boolean variantPopupOpen = false;
    private List<Component> favTooltipText = null;
    private boolean banMode = false;
    private boolean releasePanelOpen = false;

    public static class FakePlayerEntry {
        public final PlayerMorphData data;
        public final AbstractClientPlayer fakePlayer;

        public FakePlayerEntry(PlayerMorphData data, AbstractClientPlayer fakePlayer) {
            this.data = data;
            this.fakePlayer = fakePlayer;
        }
    }

    /**
     * A click is consumed only inside the morph button. The bounds are half-open, so the pixel at
     * innerX + innerW is outside.
     */
    private boolean handleSidePanelClick(double mouseX, double mouseY, int button) {
        if (button == 0 && sidePanelEntry != null) {
            int panelX = MorphMenuLayout.sidePanelX(this.f_96543_);
            // A negative X means no side panel is placed at this width, so there is nothing to
            // click.
            if (panelX < 0) {
                return false;
            }
            int panelW = 124;
            int panelTop = MorphMenuLayout.sidePanelTop(this.recentStripHeight());
            int panelBottom = MorphMenuLayout.sidePanelBottom(this.f_96544_);
            // A panel shorter than 60 pixels draws no button, so clicks pass through.
            if (panelBottom - panelTop < 60) {
                return false;
            }
            int pad = 6;
            int innerX = panelX + pad;
            int innerW = panelW - 2 * pad;
            int btnH = 20;
            // With panelBottom 300, the button covers y 274 to 293, from panelX + 6 for 112
            // pixels.
            int btnY = panelBottom - pad - btnH;
            // The morph button sits at the bottom of the side panel
            if (!(mouseX < innerX) && !(mouseX >= innerX + innerW) && !(mouseY < btnY) && !(mouseY >= btnY + btnH)) {
                Object entry = this.sidePanelEntry;
                try {
                    if (entry instanceof MorphVariant) {
                        MorphVariant variant = (MorphVariant) entry;
                        this.selectVariantMorph(variant);
                    } else if (entry instanceof PlayerMorphData) {
                        PlayerMorphData data = (PlayerMorphData) entry;
                        this.selectPlayerMorph(data);
                    } else if (entry instanceof EntityType) {
                        EntityType<?> type = (EntityType<?>) entry;
                        this.selectMobMorph(type);
                    }
                } catch (Throwable ignored) {
                    MorphMenuScreen.swallow("panel-donus", entry, ignored);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Empty or null text takes no vertical space; otherwise the next line is 10 pixels down.
     */
    private int drawSidePanelLine(GuiGraphics guiGraphics, String text, int x, int width, int y, int color) {
        if (text == null || text.isEmpty()) {
            return y;
        }
        this.drawFittedLabel(guiGraphics, text, x + width / 2, y, width, color);
        return y + 10;
    }

    private void drawSidePanelHint(GuiGraphics guiGraphics, int x, int width, int y, int bottom) {
        String[] lines = new String[]{Component.m_237115_("morph.gui.side_empty").getString(), Component.m_237115_("morph.gui.side_empty2").getString()};
        int ly = y + 4;
        for (String line : lines) {
            // Stops before any line whose 10-pixel height would pass the bottom; lines are spaced
            // 11 apart.
            if (ly + 10 > bottom) {
                return;
            }
            this.drawFittedLabel(guiGraphics, line, x + width / 2, ly, width, MorphMenuTheme.FOOTER_TEXT);
            ly += 11;
        }
    }

    /**
     * A hovered grid cell takes precedence over the pinned entry.
     */
    private Object sidePanelSelection() {
        Object hovered = this.sidePanelHoveredEntry();
        if (hovered != null) {
            return hovered;
        }
        return this.sidePanelEntry;
    }

    /**
     * The cursor is read from the window because no mouse position is passed in here. The grid
     * origin and page size must stay the same as in m_88315_, or the hovered cell will not match
     * the drawn one.
     */
    private Object sidePanelHoveredEntry() {
        if (this.f_96541_ == null) {
            return null;
        }
        // Convert the raw window cursor position into GUI-scaled coordinates
        double mouseX = this.f_96541_.f_91067_.m_91589_() * this.f_96541_.m_91268_().m_85445_() / this.f_96541_.m_91268_().m_85443_();
        double mouseY = this.f_96541_.f_91067_.m_91594_() * this.f_96541_.m_91268_().m_85446_() / this.f_96541_.m_91268_().m_85444_();
        int startX = this.getGridStartX();
        int startY = 76 + this.recentStripHeight();
        int cols = this.getCols();
        // Page start is the page number times the cells per page; with 3 rows of 5 columns, page 2
        // starts at entry 30 and covers 30 to 44. The max(1, ...) keeps the product non-zero when
        // no row fits, and then the loop bound equals pageStart, so no cell is hit.
        int pageStart = pageIndex * Math.max(1, this.rowsPerPage(startY) * cols);
        List<?> all = this.activeTab == 1 ? this.getFilteredPlayerMorphs() : this.getFilteredMorphEntries();
        for (int i = pageStart; i < all.size() && i < pageStart + this.rowsPerPage(startY) * cols; ++i) {
            int rel = i - pageStart;
            // Cells step 50 pixels but the hit box is only 44, so the 6-pixel gaps between cells
            // select nothing; with 5 columns, rel 7 lands at startX + 100, startY + 50.
            int x = startX + rel % cols * 50;
            int y = startY + rel / cols * 50;
            if (mouseX < x || mouseX >= x + 44 || mouseY < y || mouseY >= y + 44) continue;
            return all.get(i);
        }
        return null;
    }

    /**
     * Only looks in the caches and never creates an entity. An entry not yet cached gives null.
     */
    private LivingEntity sidePanelEntity(Object entry) {
        try {
            if (entry instanceof MorphVariant) {
                MorphVariant v = (MorphVariant) entry;
                return this.variantEntityCache.get(v);
            }
            if (entry instanceof EntityType) {
                EntityType<?> t = (EntityType<?>) entry;
                return this.entityCache.get(t);
            }
            if (!(entry instanceof PlayerMorphData)) {
                return null;
            }
            PlayerMorphData d = (PlayerMorphData) entry;
            FakePlayerEntry fe = this.playerCache.get(d);
            return fe != null ? fe.fakePlayer : null;
        } catch (Throwable ignored) {
            MorphMenuScreen.swallow("panel-onizleme", entry, ignored);
            return null;
        }
    }

    private String sidePanelName(Object entry) {
        try {
            if (entry instanceof MorphVariant) {
                MorphVariant v = (MorphVariant) entry;
                return v.getDisplayName();
            }
            if (entry instanceof EntityType) {
                EntityType<?> t = (EntityType<?>) entry;
                return t.m_20676_().getString();
            }
            if (!(entry instanceof PlayerMorphData)) {
                return "";
            }
            PlayerMorphData d = (PlayerMorphData) entry;
            return d.getPlayerName();
        } catch (Throwable ignored) {
            MorphMenuScreen.swallow("panel-ad", entry, ignored);
            return "";
        }
    }

    private String sidePanelKindLabel(Object entry) {
        // Entity types and anything unrecognised share the generic morph label.
        String key = entry instanceof MorphVariant ? "morph.gui.side_kind_variant" : (entry instanceof PlayerMorphData ? "morph.gui.side_kind_player" : "morph.gui.side_kind_morph");
        return Component.m_237115_(key).getString();
    }

    /**
     * -1 means no morph id or a failed lookup. Negative counts are raised to -1 too.
     */
    private int sidePanelSouls(Object entry) {
        try {
            String id = MorphMenuScreen.morphIdOf(entry);
            if (id == null) {
                return -1;
            }
            return Math.max(-1, SoulClient.countFor(id));
        } catch (Throwable ignored) {
            MorphMenuScreen.swallow("panel-ruh", entry, ignored);
            return -1;
        }
    }

    private String displayNameForEntry(Object entry) {
        if (entry instanceof MorphVariant) {
            MorphVariant variant = (MorphVariant) entry;
            return variant.getDisplayName();
        }
        if (entry instanceof EntityType) {
            EntityType<?> type = (EntityType<?>) entry;
            return type.m_20676_().getString();
        }
        if (entry instanceof PlayerMorphData) {
            PlayerMorphData data = (PlayerMorphData) entry;
            return data.getPlayerName();
        }
        return "";
    }

    /**
     * Restores only when nothing is selected yet and a kind is remembered. Kinds "m" and "v" both
     * search mobEntries and "p" searches the player list. The first match wins.
     */
    private void restoreSidePanelEntry(List<Object> mobEntries, List<PlayerMorphData> playerEntries) {
        if (this.sidePanelEntry != null || SidePanelMemory.kind == null) {
            return;
        }
        if (mobEntries != null && "m".equals(SidePanelMemory.kind)) {
            for (Object e : mobEntries) {
                if (!SidePanelMemory.matches(e)) continue;
                this.sidePanelEntry = e;
                return;
            }
        }
        if (mobEntries != null && "v".equals(SidePanelMemory.kind)) {
            for (Object e : mobEntries) {
                if (!SidePanelMemory.matches(e)) continue;
                this.sidePanelEntry = e;
                return;
            }
        }
        if (playerEntries != null && "p".equals(SidePanelMemory.kind)) {
            for (PlayerMorphData e : playerEntries) {
                if (!SidePanelMemory.matches(e)) continue;
                this.sidePanelEntry = e;
                return;
            }
        }
    }

    /**
     * Tab indices are 0 for mobs, 1 for players and 2 for favourites. Every tab except 1 lists mob
     * entries.
     */
    private void syncTabLook() {
        if (this.mobTabButton != null) {
            this.mobTabButton.setActiveLook(this.activeTab == 0);
        }
        if (this.favoriteTabButton != null) {
            this.favoriteTabButton.setActiveLook(this.activeTab == 2);
        }
        if (this.playerTabButton != null) {
            this.playerTabButton.setActiveLook(this.activeTab == 1);
        }
    }

    private void drawHeaderBand(GuiGraphics guiGraphics) {
        int bottom = 42;
        guiGraphics.m_280509_(0, 0, this.f_96543_, bottom, MorphMenuTheme.HEADER_FILL);
        guiGraphics.m_280509_(0, bottom - 1, this.f_96543_, bottom, MorphMenuTheme.HEADER_RULE);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        ++this.frameStamp;
        // The remembered side panel selection is applied once per screen instance, on its first
        // frame.
        if (!this.sidePanelMemoryApplied) {
            this.sidePanelMemoryApplied = true;
            this.applySidePanelMemory();
        }
        // Warning hit areas are rebuilt during each frame's drawing.
        this.warningHits.clear();
        float dt = this.frameDeltaSeconds();
        this.m_280273_(guiGraphics);
        this.drawHeaderBand(guiGraphics);
        this.updateMenuLook(mouseX, mouseY, dt);
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("morph.gui.role", new Object[]{Component.m_237115_(ShifterGate.roleKey(this.f_96541_.f_91074_))}), 8, 6, MorphMenuTheme.ROLE_TEXT, false);
        }
        // While the variant popup is open, it is the only thing drawn besides the background,
        // header and role.
        if (this.variantPopupOpen) {
            this.renderVariantPopup(guiGraphics, mouseX, mouseY);
            guiGraphics.m_280262_();
            return;
        }
        this.syncTabLook();
        int gridWidth = this.getTotalGridWidth();
        int recentH = this.recentStripHeight();
        int startX = this.getGridStartX();
        int startY = 76 + recentH;
        int scissorTop = 72 + recentH;
        // The clip stops at the last row's bottom edge rather than its trailing gap; 3 rows from
        // startY 76 give 76 + 150 - 6 = 220, capped at the content bottom.
        int scissorBottom = Math.min(this.getContentBottom(), startY + this.rowsPerPage(startY) * 50 - 6);
        boolean gridEmpty = this.activeTab == 1 ? this.getFilteredPlayerMorphs().isEmpty() : this.getFilteredMorphEntries().isEmpty();
        // Strip of recently used morphs above the grid
        if (this.recentStripVisible && !RECENT_ENTRIES.isEmpty()) {
            int stripY = 72;
            int cell = 24;
            int gap = 4;
            // Strip width is cells plus the gaps between them; 5 entries give 5 * 28 - 4 = 136,
            // centred over the grid width.
            int totalW = RECENT_ENTRIES.size() * (cell + gap) - gap;
            int rx = startX + (gridWidth - totalW) / 2;
            guiGraphics.m_280509_(rx - 4, stripY - 2, rx + totalW + 4, stripY + cell + 2, 1612718112);
            for (int i = 0; i < RECENT_ENTRIES.size(); ++i) {
                Object e = RECENT_ENTRIES.get(i);
                int cx = rx + i * (cell + gap);
                int cy = stripY;
                guiGraphics.m_280509_(cx, cy, cx + cell, cy + cell, 1882206256);
                guiGraphics.m_280509_(cx + 1, cy + 1, cx + cell - 1, cy + cell - 1, Integer.MIN_VALUE);
                try {
                    LivingEntity ent = null;
                    if (e instanceof MorphVariant) {
                        MorphVariant v = (MorphVariant) e;
                        ent = this.variantEntityCache.get(v);
                    } else if (e instanceof EntityType) {
                        EntityType<?> t = (EntityType<?>) e;
                        ent = this.entityCache.get(t);
                    }
                    // Plain entity types missing from the cache are created here and cached;
                    // variants are only drawn once some other path has cached them.
                    // ConcurrentHashMap rejects null values, so only a created entity is stored.
                    if (ent == null && e instanceof EntityType) {
                        EntityType<?> t = (EntityType<?>) e;
                        ent = (LivingEntity) t.m_20615_(this.f_96541_.f_91073_);
                        if (ent != null) {
                            MorphRenderScaleFix.applyTo(ent);
                            this.setupMenuEntity(ent, t);
                            BookDragonGenotype.ensure(ent);
                            this.entityCache.put(t, ent);
                        }
                    }
                    if (ent != null) {
                        LivingEntity fin = ent;
                        if (e instanceof MorphVariant) {
                            MorphVariant v1 = (MorphVariant) e;
                            try {
                                // Variant data is applied to the cached entity on every frame
                                // before drawing. A failure is logged and the entity is drawn as
                                // it is.
                                MorphVariantHandler.applyVariantToEntity(fin, v1.getType(), v1.getNbtData());
                            } catch (Throwable ignored) {
                                MorphMenuScreen.swallow("varyant-uygula", fin, ignored);
                            }
                        } else if (e instanceof EntityType) {
                            EntityType<?> t = (EntityType<?>) e;
                            if (McaSupport.isMcaVillagerType(t) && this.f_96541_.f_91074_ != null) {
                                try {
                                    this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(capability -> MorphMenuScreen._lambda$render$28(t, fin, capability));
                                } catch (Throwable ignored) {
                                    MorphMenuScreen.swallow("mca-varyant", t, ignored);
                                }
                            }
                        }
                        McaSupport.ensureDefaultLook(fin);
                        LivingEntity ff = fin;
                        AzureLibAnimationBridge.posePreviewIdle(ff);
                        RenderHandler.renderEntityInInventory(guiGraphics, cx, cy, cell, ff, mouseX, mouseY);
                    }
                } catch (Throwable ignored) {
                    MorphMenuScreen.swallow("favori-serit", e, ignored);
                }
                // The tooltip is set even if drawing the cell threw. When cells overlap the
                // cursor, the last one in the list wins.
                if (mouseX < cx || mouseX >= cx + cell || mouseY < cy || mouseY >= cy + cell) continue;
                String kind = e instanceof MorphVariant ? ((MorphVariant) e).getDisplayName() : (e instanceof EntityType ? ((EntityType<?>) e).m_20676_().getString() : (e instanceof PlayerMorphData ? ((PlayerMorphData) e).getPlayerName() : ""));
                this.favTooltipText = List.of(Component.m_237113_(kind).m_130940_(ChatFormatting.WHITE));
            }
        }
        // Grid cells are clipped to the grid area. The side panel and page bar are drawn after the
        // clip ends, so they are not clipped.
        guiGraphics.m_280588_(startX, scissorTop, startX + gridWidth, scissorBottom);
        if (this.activeTab == 1) {
            this.renderPlayerMorphs(guiGraphics, startX, startY, mouseX, mouseY);
        } else {
            this.renderMobMorphs(guiGraphics, startX, startY, mouseX, mouseY);
        }
        guiGraphics.m_280618_();
        this.drawSidePanel(guiGraphics, startX, startY, mouseX, mouseY);
        int pagesTotal = this.pageCountFor(this.getCols(), startY);
        if (pagesTotal > 1) {
            this.drawPageIndicator(guiGraphics, null, this.getCols(), startY);
        }
        if (gridEmpty) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_(this.activeTab == 1 ? "morph.gui.empty_players" : "morph.gui.empty_mobs"), this.f_96543_ / 2, startY + 24, -7303024);
        }
        // The pending tooltip is taken and cleared each frame, so it shows only while a strip cell
        // is hovered. It is hidden while the release panel is open.
        if (this.favTooltipText != null) {
            List<Component> tip = this.favTooltipText;
            this.favTooltipText = null;
            if (!this.releasePanelOpen) {
                guiGraphics.m_280677_(this.f_96547_, tip, Optional.empty(), mouseX, this.clampTooltipAnchorY(mouseY, tip.size()));
            }
        }
        Component footer = Component.m_237110_("morph.gui.footer", new Object[]{KeyBindings.MORPH_KEY.m_90863_(), KeyBindings.DEMORPH_KEY.m_90863_(), KeyBindings.NEXT_MORPH_KEY.m_90863_(), KeyBindings.PREV_MORPH_KEY.m_90863_(), KeyBindings.ABILITY_KEY.m_90863_(), KeyBindings.FAVORITE_KEY.m_90863_()});
        // Uses the same grid top as the page indicator, so the footer leaves room for the same
        // page bar.
        int footerPages = Math.max(1, this.pageCountFor(this.getCols(), 76 + this.recentStripHeight()));
        int footerLeft = footerPages > 1 ? MorphMenuLayout.pageBarRight(this.f_96543_, this.f_96547_.m_92895_(this.pageLabel(footerPages))) + 6 : 16;
        // Right limit is the left edge of the centre buttons, whose width is at most 140. A
        // 400-wide screen gives (400 + 140) / 2 - 6 = 264.
        int footerRight = (this.f_96543_ + Math.min(140, this.f_96543_ - 32)) / 2 - 6;
        // Footer is only drawn when it fits between the page bar and the centre buttons
        if (footerLeft + this.f_96547_.m_92852_(footer) <= footerRight) {
            guiGraphics.m_280614_(this.f_96547_, footer, footerLeft, MorphMenuLayout.footerTextTop(this.f_96544_), MorphMenuTheme.FOOTER_TEXT, false);
        }
        // Widgets are drawn after the grid and footer, so they sit on top; tooltips and the
        // palette come after them.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, MorphMenuTheme.TITLE_TEXT);
        if (this.banMode) {
            this.drawBanRow(guiGraphics);
        }
        if (this.releasePanelOpen) {
            this.drawReleasePanel(guiGraphics);
        }
        if (this.gearButton != null && this.gearButton.m_198029_()) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("morph.transform.title"), mouseX, this.clampTooltipAnchorY(mouseY, 1));
        }
        if (this.warningToggle != null && this.warningToggle.m_198029_()) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_(this.warningsEnabled ? "morph.gui.warn_on" : "morph.gui.warn_off"), mouseX, this.clampTooltipAnchorY(mouseY, 1));
        }
        // The theme tooltip is hidden while the palette is open.
        if (this.paletteButton != null && this.paletteButton.m_198029_() && !this.paletteOpen) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("morph.gui.theme_button"), mouseX, this.clampTooltipAnchorY(mouseY, 1));
        }
        if (this.paletteOpen) {
            this.drawPaletteMenu(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Returns null for no warning. The checks run in a fixed order: banned, then depleted, then
     * the Cobblemon species check. Only the first that applies is reported.
     */
    private String cellWarning(Object entry) {
        if (!this.warningsEnabled || entry == null) {
            return null;
        }
        try {
            String id = MorphMenuScreen.morphIdOf(entry);
            if (id != null) {
                if (SoulClient.banned(id)) {
                    return Component.m_237115_("morph.gui.warn.banned").getString();
                }
                if (SoulClient.depleted(id)) {
                    return Component.m_237115_("morph.gui.warn.depleted").getString();
                }
            }
            EntityType<?> type = entry instanceof MorphVariant ? ((MorphVariant) entry).getType() : (entry instanceof EntityType ? (EntityType<?>) entry : null);
            MorphVariant mv = entry instanceof MorphVariant ? (MorphVariant) entry : null;
            // Only variants of a Cobblemon type can get the species warning; a bare entity type
            // never does.
            if (type == null || mv == null || !CobblemonSupport.isCobblemonType(type)) {
                return null;
            }
            String sp = CobblemonSupport.speciesIdFromEntityNbt(mv.getNbtData());
            // A variant whose species id is empty or not known gets the warning.
            if (!sp.isEmpty() && CobblemonSupport.isKnownSpecies(sp)) {
                return null;
            }
            return Component.m_237115_("morph.gui.warn.cobblemon").getString();
        }
        catch (Throwable ignored) {
            MorphMenuScreen.swallow("uyari-metni", entry, ignored);
            return null;
        }
    }

    /**
     * With four columns of 16 and gaps of 8 the box is 8 + 64 + 24 + 8 = 104 wide and 8 + 40 + 10
     * + 8 = 66 high. It sits 8 from the right edge and 4 above the clear button, never below the
     * screen and never closer than 4 to the top-left.
     */
    private int[] paletteBox() {
        int size = 16;
        int gap = 8;
        int pad = 8;
        int cols = 4;
        int rows = 2;
        int w = pad * 2 + cols * size + (cols - 1) * gap;
        int h = pad * 2 + rows * 20 + 10;
        int x = Math.max(4, this.f_96543_ - w - 8);
        int y = Math.max(4, Math.min(this.getClearButtonY() - h - 4, this.f_96544_ - h - 4));
        return new int[]{x, y, w, h};
    }

    /**
     * Index 5 is column 1, row 1: centre at box x + 40, box y + 48. The extra 12 leaves room for
     * the title.
     */
    private int[] paletteCircle(int index, int[] box) {
        int size = 16;
        int gap = 8;
        int pad = 8;
        int cols = 4;
        int col = index % cols;
        int row = index / cols;
        int cx = box[0] + pad + col * (size + gap) + size / 2;
        int cy = box[1] + pad + 12 + row * 20 + size / 2;
        return new int[]{cx, cy};
    }

    private void drawPaletteMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int[] box = this.paletteBox();
        guiGraphics.m_280509_(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1] + box[3] + 1, MorphMenuTheme.CARD_BORDER_HOVER);
        guiGraphics.m_280509_(box[0], box[1], box[0] + box[2], box[1] + box[3], -267776492);
        guiGraphics.m_280056_(this.f_96547_, Component.m_237115_("morph.gui.theme_title").getString(), box[0] + 8, box[1] + 5, MorphMenuTheme.TITLE_TEXT, false);
        // Eight swatches fill the fixed 4 by 2 grid of paletteCircle.
        for (int i = 0; i < 8; ++i) {
            int[] c = this.paletteCircle(i, box);
            int color = MorphMenuPalette.accentOf(i);
            // Hover uses the full radius of 8, squared to 64.
            boolean hovered = (mouseX - c[0]) * (mouseX - c[0]) + (mouseY - c[1]) * (mouseY - c[1]) <= 64;
            // Filled circle drawn pixel by pixel, with an outer ring
            for (int dy = -8; dy <= 8; ++dy) {
                for (int dx = -8; dx <= 8; ++dx) {
                    int d2 = dx * dx + dy * dy;
                    if (d2 > 64) continue;
                    int px = c[0] + dx;
                    int py = c[1] + dy;
                    // Pixels with squared distance 49 to 64 form the outline: white for the chosen
                    // theme, light grey when hovered, dark otherwise.
                    int pxColor = d2 >= 49 ? (i == themeIndex ? -1 : (hovered ? -2236963 : -14670289)) : color;
                    guiGraphics.m_280509_(px, py, px + 1, py + 1, pxColor);
                }
            }
            if (i == themeIndex) {
                if (hovered) {
                    // A chosen swatch under the cursor gets an extra white ring, squared radius 84
                    // to 100.
                    for (int dy = -10; dy <= 10; ++dy) {
                        for (int dx = -10; dx <= 10; ++dx) {
                            int d2 = dx * dx + dy * dy;
                            if (d2 > 100 || d2 < 84) continue;
                            guiGraphics.m_280509_(c[0] + dx, c[1] + dy, c[0] + dx + 1, c[1] + dy + 1, -1);
                        }
                    }
                }
                // The chosen swatch always has a white ring just outside its outline, squared
                // radius 70 to 81.
                for (int dy = -9; dy <= 9; ++dy) {
                    for (int dx = -9; dx <= 9; ++dx) {
                        int d2 = dx * dx + dy * dy;
                        if (d2 > 81 || d2 < 70) continue;
                        guiGraphics.m_280509_(c[0] + dx, c[1] + dy, c[0] + dx + 1, c[1] + dy + 1, -1);
                    }
                }
                this.drawPaletteCheck(guiGraphics, c[0], c[1]);
            }
            if (!hovered) continue;
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("morph.gui.theme." + MorphMenuPalette.keyOf(i)), mouseX, mouseY);
        }
    }
}
