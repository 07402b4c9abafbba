package morph;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.ParametersAreNonnullByDefault;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    // Recently used morphs, newest first. Holds MorphVariants, EntityTypes or PlayerMorphData.
    // Static so it outlives screen open/close.
    private static final List<Object> RECENT_ENTRIES = new ArrayList<>();
    private static final int RECENT_MAX = 8;
    private static boolean recentLoaded = false;
    private static int sortMode = 0;
    /**
     * Seeded from Config per screen instance, while sortMode, pageIndex, searchText and themeIndex
     * are static and carry over between openings.
     */
    private boolean recentStripVisible = Config.RECENT_STRIP_VISIBLE.get();
    private Object sidePanelEntry;
    private boolean sidePanelMemoryApplied = false;

    // Identity key of a recent entry, used to de-duplicate the list.
    private static String recentKey(Object e) {
        if (e instanceof MorphVariant v) {
            ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(v.getType());
            return "v:" + (k == null ? "?" : k) + ":" + v.getVariantKey();
        }
        if (e instanceof EntityType<?> t) {
            ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(t);
            return "m:" + (k == null ? "?" : k);
        }
        if (e instanceof PlayerMorphData d) return "p:" + d.getPlayerUUID();
        return String.valueOf(e);
    }
    /**
     * Moves an entry to the front, removing any older entry with the same key first. The list
     * holds at most 8 entries, and the oldest falls off the end. Pushing an entry already at index
     * 5 of a full list keeps the size at 8. A new entry makes 9, and the last is dropped.
     */
    private static void pushRecent(Object entry) {
        if (entry == null) return;
        String k = recentKey(entry);
        RECENT_ENTRIES.removeIf(e -> recentKey(e).equals(k));
        RECENT_ENTRIES.add(0, entry);
        while (RECENT_ENTRIES.size() > RECENT_MAX) RECENT_ENTRIES.remove(RECENT_ENTRIES.size() - 1);
        // The whole list is rewritten on every push.
        saveRecent();
    }

    // Drops every recent entry with the same key as the given one and persists the list.
    static void removeRecent(Object entry) {
        if (entry == null) return;
        String k = recentKey(entry);
        RECENT_ENTRIES.removeIf(e -> recentKey(e).equals(k));
        saveRecent();
    }

    // Every swallowed throwable is reported through MorphDiag.
    private static void swallow(String site, Object about, Throwable t) {
        MorphDiag.swallow(site, about, t);
    }

    // Persist the whole list in one pass.
    private static void saveRecent() {
        try {
            List<String> lines = new ArrayList<>(RECENT_ENTRIES.size());
            for (Object e : RECENT_ENTRIES) {
                String line = null;
                if (e instanceof MorphVariant v) {
                    ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(v.getType());
                    line = MorphRecentStore.lineForVariant(k, v.getNbtData());
                } else if (e instanceof EntityType<?> t) {
                    line = MorphRecentStore.lineForMorph(ForgeRegistries.ENTITY_TYPES.getKey(t));
                } else if (e instanceof PlayerMorphData d) {
                    line = MorphRecentStore.lineForPlayer(d.getPlayerUUID(), d.getPlayerName());
                }
                if (line != null) lines.add(line);
            }
            MorphRecentStore.write(lines);
        } catch (Throwable ignored) { swallow("recent-yaz", "serit", ignored); }
    }

    // One-shot, once a morph capability exists. Saved entries that are no longer unlocked are skipped.
    private void loadRecentOnce() {
        if (recentLoaded) return;
        IMorphCapability cap = menuCapability();
        if (cap == null) return;
        // Set before the try, so a failed read is not retried. If no capability exists yet, the
        // flag stays false and the next init tries again.
        recentLoaded = true;
        try {
            // Resolve saved lines into live entries in saved order, then merge with anything
            // already pushed this session.
            List<Object> restored = new ArrayList<>();
            for (MorphRecentStore.Stored s : MorphRecentStore.read()) {
                Object entry = null;
                try {
                    if (s.kind == 'm') {
                        EntityType<?> t = s.resolveType();
                        if (t != null && cap.hasUnlocked(t)) entry = t;
                    } else if (s.kind == 'v') {
                        EntityType<?> t = s.resolveType();
                        if (t != null) {
                            MorphVariant v = new MorphVariant(t, s.nbt);
                            if (cap.hasUnlockedVariant(v)
                                    || MorphVariant.isAuthorizedColorFlavor(v, cap.getUnlockedVariants())) {
                                entry = v;
                            }
                        }
                    } else if (s.kind == 'p') {
                        // A saved player entry is only restored if a player morph with the same
                        // UUID is still unlocked. Otherwise the entry stays null and is skipped.
                        for (PlayerMorphData d : cap.getUnlockedPlayerMorphs()) {
                            if (d != null && s.playerId != null && s.playerId.equals(d.getPlayerUUID())) { entry = d; break; }
                        }
                    }
                } catch (Throwable ignored) { swallow("recent-oku", s.kind, ignored); }
                if (entry == null) continue;
                String k = recentKey(entry);
                boolean dup = false;
                for (Object have : restored) if (recentKey(have).equals(k)) { dup = true; break; }
                if (!dup && restored.size() < RECENT_MAX) restored.add(entry);
            }
            // Overlay this session's pushes in front of the restored entries.
            for (int i = RECENT_ENTRIES.size() - 1; i >= 0; i--) { // pushed oldest->newest, each to the front
                Object e = RECENT_ENTRIES.get(i);
                String k = recentKey(e);
                restored.removeIf(existing -> recentKey(existing).equals(k));
                restored.add(0, e);
            }
            // The overlay can grow the list past RECENT_MAX (8 restored plus session pushes), so
            // only the first eight are copied back.
            RECENT_ENTRIES.clear();
            for (int i = 0; i < restored.size() && i < RECENT_MAX; i++) RECENT_ENTRIES.add(restored.get(i));
        } catch (Throwable ignored) { swallow("recent-oku", "serit", ignored); }
    }

    private static final int ITEM_SIZE = 44;
    private static final int ITEM_SPACING = 6;
    private static final int MIN_COLS = 8;
    private static final int MAX_COLS = 16;
    private static final int PADDING = 16;

    // Cache for rendered entities to avoid recreating them every frame
    private final Map<EntityType<?>, LivingEntity> entityCache = new ConcurrentHashMap<>();
    private final Map<MorphVariant, LivingEntity> variantEntityCache = new ConcurrentHashMap<>();
    private final Map<PlayerMorphData, FakePlayerEntry> playerCache = new ConcurrentHashMap<>();

    // Filtered entry lists, recomputed when the filter revision changes.
    private int frameStamp = 0;
    private MorphMenuFrameCache<java.util.List<Object>> mobEntriesFrameCache;
    private MorphMenuFrameCache<java.util.List<PlayerMorphData>> playerEntriesFrameCache;
    // Revision key for the frame caches above.
    private int filterRevision = 0;

    private static final class FittedLabel {
        final String text;
        final int width;
        final float scale;

        FittedLabel(String text, int width, float scale) {
            this.text = text;
            this.width = width;
            this.scale = scale;
        }
    }

    private String pendingSearchText = null;
    private long searchApplyAt = 0L;
    private static final long SEARCH_DEBOUNCE_MS = 120L;

    private final MorphIconCache iconCache = new MorphIconCache();

    private final Map<String, FittedLabel> fittedLabelCache = new HashMap<>();

    // Per-species variant list memo.
    private final Map<EntityType<?>, java.util.List<MorphVariant>> variantEntriesMemo = new HashMap<>();
    private int variantMemoMorphs = -1, variantMemoVariants = -1;

    private PassiveEditBox searchBox;
    private static String searchText = "";
    private DarkButton clearButton;
    // Hover lighting uses a time constant so highlight speed is independent of frame rate.
    private final Map<String, Float> hoverGlow = new HashMap<>();
    private long lastFrameNanos = 0L;
    private static final float HOVER_TAU_SECONDS = 0.17f;
    // Drag-to-look yaw/pitch offset for grid models.
    private float lookYaw = 0f, lookPitch = 0f;
    private static final float LOOK_TAU_SECONDS = 0.16f;

    private static int pageIndex = 0;

    private static final int PAGE_ARROW_SIZE = 11;
    private static final int CELL_WARNING_W = 14;
    private static final int CELL_WARNING_H = 12;
    private static final int CELL_WARNING_LABEL_GAP = 3;

    // Warning and theme controls, persisted to Config.
    private boolean warningsEnabled = Config.MENU_WARNINGS_ENABLED.get();
    private static int themeIndex = MorphMenuPalette.clamp(Config.MENU_THEME.get());
    private boolean paletteOpen = false;
    private static final int PALETTE_ROW_HEIGHT = 20;

    private RecentIconButton recentToggle;
    private WarningIconButton warningToggle;
    private PaletteIconButton paletteButton;

    // Last-rendered warning-badge hit rects.
    private final List<int[]> warningHits = new ArrayList<>();

    // Gear button — opens TransformStyleScreen.
    private GearButton gearButton;

    // Active tab: 0 = mobs, 1 = players, 2 = favorites.
    private int activeTab = 0;
    private boolean suppressNextCharTyped = false;

    private DarkButton mobTabButton;
    private DarkButton favoriteTabButton;
    private DarkButton playerTabButton;
    private DarkButton sortButton;
    private boolean variantPopupOpen = false;
    private List<Component> favTooltipText = null; // Tooltip text to render

    private List<MorphVariant> popupVariants = new ArrayList<>();
    private int popupX = 0, popupY = 0;
    private int popupScrollOffset = 0;

    private boolean banMode = false;
    /**
     * Insertion-ordered and duplicate-free.
     */
    private final Set<String> banPending = new LinkedHashSet<>();

    private final Set<String> banRemove = new LinkedHashSet<>();
    private BanIconButton banButton;

    private boolean releasePanelOpen = false;
    private boolean releaseModeOpen = false;
    private String releaseId = "";
    private CompoundTag releaseVariant = new CompoundTag();
    private String releaseName = "";
    private int releaseAmount = 1;
    private int releaseMax = 1;
    private final java.util.List<SoulStore.SoulEntry> releaseChoices = new java.util.ArrayList<>();
    private int releaseChoiceIndex = 0;

    private static final int GRID_TOP = 76;
    private static final int BAN_ROW_Y = 54;
    private static final int BAN_GLYPH_W = 28;
    private static final int BAN_GLYPH_H = 20;

    private int getCols() {
        return MorphMenuLayout.columnsFor(this.f_96543_, MIN_COLS, MAX_COLS);
    }

    private void initFrameCaches() {
        mobEntriesFrameCache = new MorphMenuFrameCache<>(this::computeFilteredMorphEntries, () -> filterRevision);
        playerEntriesFrameCache = new MorphMenuFrameCache<>(this::computeFilteredPlayerMorphs, () -> filterRevision);
    }

    private String pageLabel(int pages) {
        return Component.m_237110_("morph.gui.page", new Object[]{String.valueOf(pageIndex + 1), String.valueOf(pages)})
                .getString();
    }

    // Handles clicks on the page bar: arrows and the bar halves left/right of the label.
    private boolean handlePageArrowClick(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        int startY = GRID_TOP + recentStripHeight();
        int pages = pageCountFor(getCols(), startY);
        if (pages <= 1) return false;
        int barTop = MorphMenuLayout.pageBarTop(this.f_96544_);
        int barBottom = MorphMenuLayout.pageBarBottom(this.f_96544_);
        if (mouseY < barTop - 2 || mouseY >= barBottom + 2) return false;
        int labelWidth = this.f_96547_.m_92895_(pageLabel(pages));
        MorphMenuLayout.PageLayout page = MorphMenuLayout.pageLayout(this.f_96543_, labelWidth);
        int arrowY = MorphMenuLayout.pageArrowTop(this.f_96544_);
        int arrowW = page.arrowSize;
        int arrowH = MorphMenuLayout.pageArrowHeight(page.arrowSize);
        if (page.hasArrow(false) && inside(mouseX, mouseY, page.leftArrowX, arrowY, arrowW, arrowH)) {
            pageIndex = Math.max(0, pageIndex - 1);
            return true;
        }
        if (page.hasArrow(true) && inside(mouseX, mouseY, page.rightArrowX, arrowY, arrowW, arrowH)) {
            pageIndex = Math.min(pages - 1, pageIndex + 1);
            return true;
        }
        if (mouseX < page.barLeft || mouseX >= page.barRight) return false;
        if (mouseX < page.labelLeft) {
            pageIndex = Math.max(0, pageIndex - 1);
        } else if (mouseX >= page.labelRight) {
            pageIndex = Math.min(pages - 1, pageIndex + 1);
        }
        return true;
    }

    public MorphMenuScreen() {
        super(Component.m_237115_("morph.gui.title"));
    }

    private static void drawIconButtonFrame(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean hovered,
            boolean lit) {
        // Hovered takes precedence over lit. Hovered mixes 14 % of the hover border into the fill,
        // lit mixes 7 %.
        int fill = hovered ? MorphMenuPalette.mix(MorphMenuTheme.BUTTON_FILL, MorphMenuTheme.BUTTON_BORDER_HOVER, 0.14f)
                : lit ? MorphMenuPalette.mix(MorphMenuTheme.BUTTON_FILL, MorphMenuTheme.BUTTON_BORDER_HOVER, 0.07f)
                : MorphMenuTheme.BUTTON_FILL;
        guiGraphics.m_280509_(x, y, x + w, y + h, fill);
        int border = !hovered && !lit ? MorphMenuTheme.BUTTON_BORDER : MorphMenuTheme.BUTTON_BORDER_HOVER;
        // The 1 px border is drawn as four strips inside the w×h box, so the frame never exceeds
        // its bounds.
        guiGraphics.m_280509_(x, y, x + w, y + 1, border);
        guiGraphics.m_280509_(x, y + h - 1, x + w, y + h, border);
        guiGraphics.m_280509_(x, y, x + 1, y + h, border);
        guiGraphics.m_280509_(x + w - 1, y, x + w, y + h, border);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The recent list is loaded before the frame caches are built.
        loadRecentOnce();
        initFrameCaches();
        int tabWidth = 100;
        int tabY = 20;
        // Three 100 px tabs plus two 10 px gaps take 320 px. On an 800 px wide screen they start
        // at x=240. The on-screen order is mobs, favorites, players, but their tab ids are 0, 2,
        // 1.
        int threeTabStart = (this.f_96543_ - (3 * tabWidth + 20)) / 2;
        mobTabButton = new DarkButton(threeTabStart, tabY, tabWidth, 20, Component.m_237115_("morph.gui.tabs.mobs"),
                button -> {
            activeTab = 0;
            pageIndex = 0;
            invalidateFilter();
        });
        favoriteTabButton = new DarkButton(threeTabStart + tabWidth + 10, tabY, tabWidth, 20,
                Component.m_237115_("morph.gui.tabs.favorites"), button -> {
            activeTab = 2;
            pageIndex = 0;
            invalidateFilter();
        });
        playerTabButton = new DarkButton(threeTabStart + 2 * (tabWidth + 10), tabY, tabWidth, 20,
                Component.m_237115_("morph.gui.tabs.players"), button -> {
            activeTab = 1;
            pageIndex = 0;
            invalidateFilter();
        });
        m_142416_(mobTabButton);
        m_142416_(favoriteTabButton);
        m_142416_(playerTabButton);
        getTotalGridWidth();
        // Search box and sort button share one strip above the grid.
        int stripLeft = getGridStartX();
        int sortWidth = 100;
        int stripGap = 8;
        int stripRightLimit = this.f_96543_ - 44;
        int stripAvailable = Math.max(0, stripRightLimit - stripLeft);
        // The search width is whatever the strip leaves after the sort button and gap, clamped to
        // 80..340. With stripLeft 100 on an 800 px screen: 756-100-108 = 548, clamped to 340.
        int searchWidth = Math.min(340, Math.max(80, stripAvailable - sortWidth - stripGap));
        searchBox = new PassiveEditBox(this.f_96547_, stripLeft, 48, searchWidth, 20,
                Component.m_237115_("morph.gui.search"));
        searchBox.m_94199_(32);
        searchBox.m_257771_(Component.m_237115_("morph.gui.search"));
        searchBox.m_94144_(searchText);
        // Search text is applied after a short debounce.
        searchBox.m_94151_(text -> {
            // Lowercased with Locale.ROOT so matching does not depend on the user's locale. The
            // text only takes effect once searchApplyAt passes, 120 ms after the last keystroke,
            // but the page resets at once.
            pendingSearchText = text == null ? "" : text.toLowerCase(Locale.ROOT);
            searchApplyAt = System.currentTimeMillis() + SEARCH_DEBOUNCE_MS;
            pageIndex = 0;
        });
        m_142416_(searchBox);
        sortButton = new DarkButton(stripLeft + searchWidth + stripGap, 48, sortWidth, 20,
                Component.m_237113_(sortLabel()), button -> {
            // Cycles through modes 0..4. sortMode is static, so the choice survives closing the
            // screen.
            sortMode = (sortMode + 1) % 5;
            invalidateFilter();
            if (sortButton != null) {
                sortButton.m_93666_(Component.m_237113_(sortLabel()));
            }
            pageIndex = 0;
        });
        m_142416_(sortButton);
        recentToggle = new RecentIconButton(this.f_96543_ - 36, 78, 30, 20,
                Component.m_237115_(recentStripVisible ? "morph.gui.recent_on" : "morph.gui.recent_off"), button -> {
            recentStripVisible = !recentStripVisible;
            // If the config write fails, it is only reported, and the toggle still flips for this
            // screen.
            try {
                Config.RECENT_STRIP_VISIBLE.set(recentStripVisible);
            } catch (Throwable ignored) {
                swallow("serit-ayar", recentStripVisible, ignored);
            }
            if (recentToggle != null) {
                recentToggle.setActive(recentStripVisible);
                recentToggle.m_93666_(Component.m_237115_(recentStripVisible ? "morph.gui.recent_on"
                        : "morph.gui.recent_off"));
            }
        });
        recentToggle.setActive(recentStripVisible);
        m_142416_(recentToggle);
        int buttonWidth = Math.min(140, this.f_96543_ - 32);
        int buttonX = (this.f_96543_ - buttonWidth) / 2;
        int buttonY = getClearButtonY();
        clearButton = new DarkButton(buttonX, buttonY, buttonWidth, 18, Component.m_237115_("morph.gui.clear_morph"),
                button -> {
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .ifPresent(cap -> _lambda$init$11((IMorphCapability) cap));
            }
            // The screen closes even when there is no player to clear.
            m_7379_();
        });
        m_142416_(clearButton);
        gearButton = new GearButton(this.f_96543_ - 36, 6, 30, 20, Component.m_237115_("morph.transform.title"),
                button -> {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new TransformStyleScreen());
            }
        });
        m_142416_(gearButton);
        m_142416_(new AbsorbIconButton(this.f_96543_ - 36, 30, 30, 20, Component.m_237115_("morph.absorbing.title"),
                button -> {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new AbsorbingScreen());
            }
        }));
        banButton = new BanIconButton(this.f_96543_ - 36, BAN_ROW_Y, 30, 20, Component.m_237115_("morph.souls.ban_mode"),
                button -> {
            banMode = !banMode;
            // Entering or leaving ban mode discards both pending sets.
            banPending.clear();
            banRemove.clear();
            if (banButton != null) {
                banButton.setArmed(banMode);
            }
        });
        m_142416_(banButton);
        preloadPlayerMorphs();
        warningToggle = new WarningIconButton(this.f_96543_ - 36, getClearButtonY(), 30, 18,
                Component.m_237115_(warningsEnabled ? "morph.gui.warn_on" : "morph.gui.warn_off"), button -> {
            warningsEnabled = !warningsEnabled;
            try {
                Config.MENU_WARNINGS_ENABLED.set(warningsEnabled);
            } catch (Throwable ignored) {
                swallow("uyari-ayar", warningsEnabled, ignored);
            }
            if (warningToggle != null) {
                warningToggle.setActive(warningsEnabled);
                warningToggle.m_93666_(Component.m_237115_(warningsEnabled ? "morph.gui.warn_on" : "morph.gui.warn_off"));
            }
        });
        warningToggle.setActive(warningsEnabled);
        m_142416_(warningToggle);
        paletteButton = new PaletteIconButton(this.f_96543_ - 108, getClearButtonY(), 30, 18,
                Component.m_237115_("morph.gui.theme_button"), button -> paletteOpen = !paletteOpen);
        m_142416_(paletteButton);
        MorphMenuPalette.apply(themeIndex);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Swallows exactly one character event and reports it handled. The search box gets
        // characters only while focused.
        if (suppressNextCharTyped) {
            suppressNextCharTyped = false;
            return true;
        }
        if (searchBox != null && searchBox.m_93696_()) {
            return searchBox.m_5534_(codePoint, modifiers);
        }
        return super.m_5534_(codePoint, modifiers);
    }

    // Toggles the favorite state of the grid cell under the mouse cursor.
    public void toggleHoveredFavorite() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        double mouseX = this.f_96541_.f_91067_.m_91589_() * this.f_96541_.m_91268_().m_85445_()
                / this.f_96541_.m_91268_().m_85443_();
        double mouseY = this.f_96541_.f_91067_.m_91594_() * this.f_96541_.m_91268_().m_85446_()
                / this.f_96541_.m_91268_().m_85444_();
        int gridWidth = getTotalGridWidth();
        int startX = getGridStartX();
        int endX = startX + gridWidth;
        int startY = GRID_TOP + recentStripHeight();
        int endY = getContentBottom();
        boolean isInsideGridBounds = mouseX >= startX && mouseX < endX && mouseY >= startY && mouseY < endY;
        if (!isInsideGridBounds) return;
        int cols = getCols();
        if (activeTab == 0) {
            List<Object> entries = entriesForPage(getFilteredMorphEntries(), cols, startY);
            for (int i = 0; i < entries.size(); i++) {
                Object entry = entries.get(i);
                // Cells sit on a 50 px pitch (44 px cell plus 6 px gap). With 8 columns, entry 10
                // is row 1, col 2, at startX+100, startY+50. Clicks in the gaps hit no cell.
                int row = i / cols;
                int col = i % cols;
                int x = startX + col * (ITEM_SIZE + ITEM_SPACING);
                int y = startY + row * (ITEM_SIZE + ITEM_SPACING);
                // Rows starting at or below the content bottom are skipped even if the entry is on
                // this page.
                if (y >= startY && y < endY && mouseX >= x && mouseX < x + ITEM_SIZE && mouseY >= y && mouseY < y + ITEM_SIZE) {
                    toggleFavoriteForEntry(entry);
                    return;
                }
            }
            return;
        }
        // Only the mobs and players tabs are handled, so on the favorites tab (2) nothing is
        // toggled.
        if (activeTab == 1) {
            List<PlayerMorphData> playerMorphs = entriesForPage(getFilteredPlayerMorphs(), cols, startY);
            for (int i = 0; i < playerMorphs.size(); i++) {
                PlayerMorphData playerData = playerMorphs.get(i);
                int row = i / cols;
                int col = i % cols;
                int x = startX + col * (ITEM_SIZE + ITEM_SPACING);
                int y = startY + row * (ITEM_SIZE + ITEM_SPACING);
                if (y >= startY && y < endY && mouseX >= x && mouseX < x + ITEM_SIZE && mouseY >= y && mouseY < y + ITEM_SIZE) {
                    toggleFavoriteForEntry(playerData);
                    return;
                }
            }
        }
    }

    /**
     * Pairs a player morph with the client-side player built to render it.
     */
    public static class FakePlayerEntry {
        public final PlayerMorphData data;
        public final AbstractClientPlayer fakePlayer;

        public FakePlayerEntry(PlayerMorphData data, AbstractClientPlayer fakePlayer) {
            this.data = data;
            this.fakePlayer = fakePlayer;
        }
    }
}
