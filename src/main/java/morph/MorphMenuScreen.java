/*
 * Shows the local player's unlocked morphs in a paged grid with mob, favorite and player tabs,
 * plus a search box, sort cycling, a recent-picks strip, a side panel, a variant popup, a soul
 * release dialog and a ban multi-select mode. Clicks and keys pass through m_6375_ and m_7933_ to
 * selectMobMorph, selectVariantMorph or selectPlayerMorph; these update the morph capability, send
 * a SyncMorphPacket, push the entry to the recent list and close the screen. Filtered lists come
 * from MorphMenuFilter through frame caches keyed on filterRevision, so tab, sort, search,
 * ban-mode and favorite changes all go through invalidateFilter. Preview entities are built lazily
 * into per-instance caches and discarded in m_7861_, while the recent list, page index, search
 * text, sort mode and theme are static and outlive the screen.
 */
package morph;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.ParametersAreNonnullByDefault;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /**
     * Recently used morphs, newest first. Holds MorphVariants, EntityTypes or PlayerMorphData.
     * Static so it outlives screen open/close.
     * Shared by every instance of the screen and handed to the filter query as is. When it is
     * empty the recent strip takes no height.
     */
    private static final List<Object> RECENT_ENTRIES = new ArrayList<>();
    /**
     * Upper bound for RECENT_ENTRIES: pushRecent trims the tail past it, and loadRecentOnce stops
     * restoring saved lines once this many entries are held.
     */
    private static final int RECENT_MAX = 8;
    /**
     * Static one-shot flag for reading the saved recent list. It is only set once a capability
     * exists, so opening the menu before the player has one leaves it false and a later open reads
     * the store.
     */
    private static boolean recentLoaded = false;
    /**
     * Static sort selector from 0 to 4, cycled by the sort button. sortLabel maps each value to
     * button text and filterQuery passes it to MorphMenuFilter; any value outside 1 to 4 labels as
     * A-Z.
     */
    private static int sortMode = 0;
    /**
     * Starts from Config on every construction; the recent toggle flips it and writes it back.
     * When false, recentStripHeight returns 0 and the grid moves up to GRID_TOP.
     */
    private boolean recentStripVisible = Config.RECENT_STRIP_VISIBLE.get();
    /**
     * Entry pinned by a first left click on a card; a second click on an equal entry morphs into
     * it. Compared with equals, so a rebuilt but equal entry still counts as the same pin.
     */
    private Object sidePanelEntry;
    /**
     * Makes the first render pass restore the remembered side-panel entry exactly once, after
     * m_7856_ has built the frame caches that the restore reads.
     */
    private boolean sidePanelMemoryApplied = false;

    // Identity key of a recent entry, used to de-duplicate the list.
    private static String recentKey(Object e) {
        // Variant keys join the registry id and the variant key, so two variants of one type stay
        // distinct while a re-pick of the same variant matches. A type with no registry key
        // collapses to "?", so all such types share one key.
        if (e instanceof MorphVariant v) {
            ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(v.getType());
            return "v:" + (k == null ? "?" : k) + ":" + v.getVariantKey();
        }
        if (e instanceof EntityType<?> t) {
            ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(t);
            return "m:" + (k == null ? "?" : k);
        }
        // Player entries are keyed by UUID alone, so the same player under a changed name still
        // de-duplicates.
        if (e instanceof PlayerMorphData d) return "p:" + d.getPlayerUUID();
        // Any other class falls back to its string form; these entries are never written by
        // saveRecent.
        return String.valueOf(e);
    }
    /**
     * Moves an entry to the front of the shared recent list. Any entry with an equal key is
     * removed first, so re-picking promotes instead of duplicating: [A, B, C] plus B gives [B, A,
     * C]. A ninth distinct entry pushes the oldest off the end, and every call rewrites the store.
     * Null is ignored.
     */
    private static void pushRecent(Object entry) {
        if (entry == null) return;
        String k = recentKey(entry);
        RECENT_ENTRIES.removeIf(e -> recentKey(e).equals(k));
        RECENT_ENTRIES.add(0, entry);
        while (RECENT_ENTRIES.size() > RECENT_MAX) RECENT_ENTRIES.remove(RECENT_ENTRIES.size() - 1);
        // Saved on every push, so the store always mirrors the in-memory order.
        saveRecent();
    }

    // Drops every recent entry with the same key as the given one and persists the list.
    static void removeRecent(Object entry) {
        // Null is ignored, matching pushRecent; otherwise every key-equal entry is removed, not
        // just the first.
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
                // Entries of other classes get no line, so they are left out of the saved copy
                // while staying in the in-memory list.
                String line = null;
                if (e instanceof MorphVariant v) {
                    ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(v.getType());
                    // A variant is saved with its registry key and its NBT, which loadRecentOnce
                    // later feeds back to new MorphVariant(type, nbt).
                    line = MorphRecentStore.lineForVariant(k, v.getNbtData());
                } else if (e instanceof EntityType<?> t) {
                    line = MorphRecentStore.lineForMorph(ForgeRegistries.ENTITY_TYPES.getKey(t));
                } else if (e instanceof PlayerMorphData d) {
                    line = MorphRecentStore.lineForPlayer(d.getPlayerUUID(), d.getPlayerName());
                }
                if (line != null) lines.add(line);
            }
            // The whole list is written at once, replacing the previous contents in
            // MorphRecentStore.
            MorphRecentStore.write(lines);
        } catch (Throwable ignored) { swallow("recent-yaz", "serit", ignored); }
    }

    // One-shot, once a morph capability exists. Saved entries that are no longer unlocked are skipped.
    private void loadRecentOnce() {
        // Returns at once after the first successful attempt. The flag is set after the capability
        // check but before reading, so a read that throws is not retried during this class
        // lifetime.
        if (recentLoaded) return;
        IMorphCapability cap = menuCapability();
        if (cap == null) return;
        recentLoaded = true;
        try {
            // Resolve saved lines into live entries in saved order, then merge with anything
            // already pushed this session.
            List<Object> restored = new ArrayList<>();
            for (MorphRecentStore.Stored s : MorphRecentStore.read()) {
                Object entry = null;
                try {
                    // Plain morph lines are kept only while their type resolves and is still
                    // unlocked; anything no longer unlocked is silently dropped.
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
                        // Player lines are matched against the unlocked player morphs by UUID, and
                        // the live PlayerMorphData is used, not one rebuilt from the saved name.
                        for (PlayerMorphData d : cap.getUnlockedPlayerMorphs()) {
                            if (d != null && s.playerId != null && s.playerId.equals(d.getPlayerUUID())) { entry = d; break; }
                        }
                    }
                } catch (Throwable ignored) { swallow("recent-oku", s.kind, ignored); }
                if (entry == null) continue;
                String k = recentKey(entry);
                boolean dup = false;
                for (Object have : restored) if (recentKey(have).equals(k)) { dup = true; break; }
                // Duplicates by key and anything past RECENT_MAX are dropped, keeping the first
                // occurrence in saved order.
                if (!dup && restored.size() < RECENT_MAX) restored.add(entry);
            }
            // Overlay this session's pushes in front of the restored entries.
            for (int i = RECENT_ENTRIES.size() - 1; i >= 0; i--) { // pushed oldest->newest, each to the front
                Object e = RECENT_ENTRIES.get(i);
                String k = recentKey(e);
                restored.removeIf(existing -> recentKey(existing).equals(k));
                restored.add(0, e);
            }
            // The merged list replaces the shared list in place, so the same list object stays
            // referenced by any filter query already built.
            RECENT_ENTRIES.clear();
            // Capped again because the overlay step can grow the list past RECENT_MAX.
            for (int i = 0; i < restored.size() && i < RECENT_MAX; i++) RECENT_ENTRIES.add(restored.get(i));
        } catch (Throwable ignored) { swallow("recent-oku", "serit", ignored); }
    }

    /**
     * Card side in pixels. With ITEM_SPACING the row and column step is 50; the click, hover and
     * side-panel tests below use the literals 44 and 50, which equal these values.
     */
    private static final int ITEM_SIZE = 44;
    private static final int ITEM_SPACING = 6;
    /**
     * MIN_COLS and MAX_COLS are passed to MorphMenuLayout.columnsFor together with f_96543_ by
     * getCols.
     */
    private static final int MIN_COLS = 8;
    private static final int MAX_COLS = 16;
    private static final int PADDING = 16;

    // Cache for rendered entities to avoid recreating them every frame
    private final Map<EntityType<?>, LivingEntity> entityCache = new ConcurrentHashMap<>();
    // Entity cache tied to variants; multiple shapes for the same EntityType
    private final Map<MorphVariant, LivingEntity> variantEntityCache = new ConcurrentHashMap<>();
    /**
     * Fake players for player cards, keyed by PlayerMorphData. Filled by buildPlayerScene, read by
     * the grid and side panel, and each entry has m_146870_ called on its fake player in m_7861_.
     */
    private final Map<PlayerMorphData, FakePlayerEntry> playerCache = new ConcurrentHashMap<>();

    // Filtered entry lists, recomputed when the filter revision changes.
    private int frameStamp = 0;
    /**
     * Created by initFrameCaches in m_7856_. The filtered-list getters dereference these fields,
     * so they must not be used before m_7856_ has run.
     */
    private MorphMenuFrameCache<java.util.List<Object>> mobEntriesFrameCache;
    private MorphMenuFrameCache<java.util.List<PlayerMorphData>> playerEntriesFrameCache;
    // Revision key for the frame caches above.
    private int filterRevision = 0;

    /**
     * Result of measuring one label in drawFittedLabel: the text to draw, possibly cut and ending
     * in an ellipsis, its unscaled pixel width, and the scale at most 1 that fits it into the
     * requested width.
     */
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

    // Debounced search text
    private String pendingSearchText = null;
    /**
     * Wall-clock deadline in milliseconds. Each keystroke pushes it 120 ms past that keystroke, so
     * a burst of typing causes one filter recompute after the last key.
     */
    private long searchApplyAt = 0L;
    private static final long SEARCH_DEBOUNCE_MS = 120L;

    // Icon cache
    private final MorphIconCache iconCache = new MorphIconCache();

    /**
     * Keyed by "maxWidth|text"; the whole map is dropped once it passes 2048 entries and again in
     * m_7861_.
     */
    private final Map<String, FittedLabel> fittedLabelCache = new HashMap<>();

    // Per-species variant list memo.
    private final Map<EntityType<?>, java.util.List<MorphVariant>> variantEntriesMemo = new HashMap<>();
    /**
     * Sizes of the unlocked morph and variant sets when the memo was last filled; a change in
     * either size empties the memo on the next lookup.
     */
    private int variantMemoMorphs = -1, variantMemoVariants = -1;

    private PassiveEditBox searchBox;
    /**
     * Applied, lower-cased query. Static so it survives reopening; m_7856_ hands it to the new
     * search box through m_94144_.
     */
    private static String searchText = "";
    private DarkButton clearButton;
    // Hover lighting uses a time constant so highlight speed is independent of frame rate.
    private final Map<String, Float> hoverGlow = new HashMap<>();
    /**
     * Zero means no frame has been timed yet, which makes frameDeltaSeconds return 1/60 for the
     * first pass.
     */
    private long lastFrameNanos = 0L;
    // Frame step measured once at the start of each render pass.
    private float menuFrameDt = 1F / 60F;
    private static final float HOVER_TAU_SECONDS = 0.17f;
    // Drag-to-look yaw/pitch offset for grid models.
    private float lookYaw = 0f, lookPitch = 0f;
    private static final float LOOK_TAU_SECONDS = 0.16f;

    /**
     * Zero-based current page, static so it survives reopening. entriesForPage clamps it whenever
     * a page is sliced, and tab, sort and search changes reset it to 0.
     */
    private static int pageIndex = 0;

    private static final int PAGE_ARROW_SIZE = 11;
    private static final int CELL_WARNING_W = 14;
    private static final int CELL_WARNING_H = 12;
    private static final int CELL_WARNING_LABEL_GAP = 3;

    // Warning and theme controls, persisted to Config.
    private boolean warningsEnabled = Config.MENU_WARNINGS_ENABLED.get();
    /**
     * Clamped once at class load through MorphMenuPalette.clamp; handlePaletteClick later sets it
     * to 0 to 7 and stores it in Config.
     */
    private static int themeIndex = MorphMenuPalette.clamp(Config.MENU_THEME.get());
    /**
     * While true, the next click anywhere closes the palette (after applying a theme if a swatch
     * was hit) and scroll input is swallowed.
     */
    private boolean paletteOpen = false;
    private static final int PALETTE_ROW_HEIGHT = 20;

    private RecentIconButton recentToggle;
    private WarningIconButton warningToggle;
    private PaletteIconButton paletteButton;

    /**
     * Rectangles {x, y, w, h} of the warning badges drawn this frame, each padded by 2 px; cleared
     * at the start of each render pass and filled by drawCellWarning.
     */
    private final List<int[]> warningHits = new ArrayList<>();

    // Gear button — opens TransformStyleScreen.
    private GearButton gearButton;

    // Active tab: 0 = mobs, 1 = players, 2 = favorites.
    private int activeTab = 0;
    /**
     * Set when m_7933_ handles the favorite key, so the character event produced by that same key
     * press is eaten by m_5534_ instead of being typed.
     */
    private boolean suppressNextCharTyped = false;

    private DarkButton mobTabButton;
    private DarkButton favoriteTabButton;
    private DarkButton playerTabButton;
    private DarkButton sortButton;
    // Variant selection popup
    private boolean variantPopupOpen = false;
    /**
     * Written during a frame by the recent strip and the cell overlay passes, then drawn and reset
     * near the end of m_88315_; the last writer in a frame wins.
     */
    private List<Component> favTooltipText = null; // Tooltip text to render

    /**
     * Holds a copy of the list passed to openVariantSelectionPopup, so later changes to the source
     * list do not affect the open popup.
     */
    private List<MorphVariant> popupVariants = new ArrayList<>();
    private int popupX = 0, popupY = 0;
    /**
     * Pixel offset of the popup list. The wheel moves it 26 px per unit and it is clamped to the
     * box's maxScroll on every render and click.
     */
    private int popupScrollOffset = 0;

    // Ban mode (multi-select; see BanIconButton)
    private boolean banMode = false;
    /**
     * Insertion-ordered and free of duplicates. banPending holds ids not yet banned, banRemove
     * holds banned ids to unban.
     * Insertion order is kept, so ids reach the packet in the order they were clicked.
     */
    private final Set<String> banPending = new LinkedHashSet<>();

    private final Set<String> banRemove = new LinkedHashSet<>();    // banned entity ids marked for unbanning
    private BanIconButton banButton;

    // RELEASE: small dialog to pick a soul variant and an amount.
    private boolean releasePanelOpen = false;
    /**
     * Second step of the release flow, the free or bound picker. When true, both drawing and
     * clicks route to the picker instead of the amount dialog.
     */
    private boolean releaseModeOpen = false;
    /**
     * Soul ledger id of the opened card; sent with the chosen variant and amount in the
     * SoulActionPacket.
     */
    private String releaseId = "";
    private CompoundTag releaseVariant = new CompoundTag();
    private String releaseName = "";
    /**
     * Kept between 1 and releaseMax by the steppers and by applyReleaseChoice.
     */
    private int releaseAmount = 1;
    private int releaseMax = 1;
    /**
     * Stored souls whose id equals releaseId, in SoulClient order; the dialog cycles through them
     * with its arrow buttons.
     */
    private final java.util.List<SoulStore.SoulEntry> releaseChoices = new java.util.ArrayList<>();
    private int releaseChoiceIndex = 0;

    /**
     * Top of the first card row when the recent strip is hidden; recentStripHeight, 0 or 28, is
     * added to it everywhere the grid is placed. Several methods write the same value as the
     * literal 76.
     */
    private static final int GRID_TOP = 76;
    /**
     * Vertical position shared by the ban button and the ban confirm row; drawBanRow and
     * handleBanRowClick use the same value as the literal 54.
     */
    private static final int BAN_ROW_Y = 54;
    private static final int BAN_GLYPH_W = 28;
    private static final int BAN_GLYPH_H = 20;

    /**
     * Column count comes from MorphMenuLayout.columnsFor with f_96543_ and the MIN_COLS and
     * MAX_COLS bounds, so it follows the current screen size.
     */
    private int getCols() {
        return MorphMenuLayout.columnsFor(this.f_96543_, MIN_COLS, MAX_COLS);
    }

    /**
     * Both caches read filterRevision through a supplier at lookup time, so bumping the revision
     * in invalidateFilter is what makes the next get recompute. Each call builds new cache
     * objects.
     */
    private void initFrameCaches() {
        mobEntriesFrameCache = new MorphMenuFrameCache<>(this::computeFilteredMorphEntries, () -> filterRevision);
        playerEntriesFrameCache = new MorphMenuFrameCache<>(this::computeFilteredPlayerMorphs, () -> filterRevision);
    }

    /**
     * Page numbers are shown one-based: pageIndex 0 with 3 pages passes "1" and "3" to the
     * morph.gui.page translation.
     */
    private String pageLabel(int pages) {
        return Component.m_237110_("morph.gui.page", new Object[]{String.valueOf(pageIndex + 1), String.valueOf(pages)})
                .getString();
    }

    // Handles clicks on the page bar: arrows and the bar halves left/right of the label.
    private boolean handlePageArrowClick(double mouseX, double mouseY, int button) {
        // Only the left button pages; other buttons fall through to the grid handlers.
        if (button != 0) return false;
        int startY = GRID_TOP + recentStripHeight();
        int pages = pageCountFor(getCols(), startY);
        // With a single page no bar is drawn, so clicks here must not be consumed.
        if (pages <= 1) return false;
        int barTop = MorphMenuLayout.pageBarTop(this.f_96544_);
        int barBottom = MorphMenuLayout.pageBarBottom(this.f_96544_);
        // Accepts clicks up to 2 px above the bar top and 2 px below its bottom, forgiving near
        // misses on a thin bar.
        if (mouseY < barTop - 2 || mouseY >= barBottom + 2) return false;
        int labelWidth = this.f_96547_.m_92895_(pageLabel(pages));
        MorphMenuLayout.PageLayout page = MorphMenuLayout.pageLayout(this.f_96543_, labelWidth);
        int arrowY = MorphMenuLayout.pageArrowTop(this.f_96544_);
        int arrowW = page.arrowSize;
        int arrowH = MorphMenuLayout.pageArrowHeight(page.arrowSize);
        // Arrows are tested before the bar halves because the arrow rectangles lie inside the bar
        // area.
        if (page.hasArrow(false) && inside(mouseX, mouseY, page.leftArrowX, arrowY, arrowW, arrowH)) {
            pageIndex = Math.max(0, pageIndex - 1);
            return true;
        }
        if (page.hasArrow(true) && inside(mouseX, mouseY, page.rightArrowX, arrowY, arrowW, arrowH)) {
            pageIndex = Math.min(pages - 1, pageIndex + 1);
            return true;
        }
        // Past the arrows, the bar left of the label goes back a page and the bar right of it goes
        // forward; a click on the label itself is consumed without changing the page. Math.max and
        // Math.min keep the index in 0 to pages - 1.
        if (mouseX < page.barLeft || mouseX >= page.barRight) return false;
        if (mouseX < page.labelLeft) {
            pageIndex = Math.max(0, pageIndex - 1);
        } else if (mouseX >= page.labelRight) {
            pageIndex = Math.min(pages - 1, pageIndex + 1);
        }
        return true;
    }

    public MorphMenuScreen() {
        // The title comes from the morph.gui.title translation key and is drawn centred at the top
        // of each render pass.
        super(Component.m_237115_("morph.gui.title"));
    }

    /**
     * Shared frame for the square icon buttons. The fill is mixed toward the hover border color by
     * 14% when hovered and 7% when lit, with hovered winning over lit, and the border is drawn as
     * four 1-px edges.
     */
    private static void drawIconButtonFrame(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean hovered,
            boolean lit) {
        int fill = hovered ? MorphMenuPalette.mix(MorphMenuTheme.BUTTON_FILL, MorphMenuTheme.BUTTON_BORDER_HOVER, 0.14f)
                : lit ? MorphMenuPalette.mix(MorphMenuTheme.BUTTON_FILL, MorphMenuTheme.BUTTON_BORDER_HOVER, 0.07f)
                : MorphMenuTheme.BUTTON_FILL;
        guiGraphics.m_280509_(x, y, x + w, y + h, fill);
        int border = !hovered && !lit ? MorphMenuTheme.BUTTON_BORDER : MorphMenuTheme.BUTTON_BORDER_HOVER;
        guiGraphics.m_280509_(x, y, x + w, y + 1, border);
        guiGraphics.m_280509_(x, y + h - 1, x + w, y + h, border);
        guiGraphics.m_280509_(x, y, x + 1, y + h, border);
        guiGraphics.m_280509_(x + w - 1, y, x + w, y + h, border);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        loadRecentOnce();
        initFrameCaches();
        int tabWidth = 100;
        int tabY = 20;
        // Three 100-px tabs with two 10-px gaps span 320 px and are centred; an f_96543_ of 480
        // gives a start of (480 - 320) / 2 = 80.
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
        // Leaves 44 px on the right for the icon column, whose buttons sit at f_96543_ - 36 and
        // are 30 wide.
        int stripRightLimit = this.f_96543_ - 44;
        int stripAvailable = Math.max(0, stripRightLimit - stripLeft);
        // Search width is the space left after the sort button and gap, kept between 80 and 340.
        // With stripLeft 40 and an f_96543_ of 480 the limit is 436, 396 px are available and the
        // box gets 396 - 108 = 288.
        int searchWidth = Math.min(340, Math.max(80, stripAvailable - sortWidth - stripGap));
        searchBox = new PassiveEditBox(this.f_96547_, stripLeft, 48, searchWidth, 20,
                Component.m_237115_("morph.gui.search"));
        searchBox.m_94199_(32);
        searchBox.m_257771_(Component.m_237115_("morph.gui.search"));
        searchBox.m_94144_(searchText);
        // Search text is applied after a short debounce.
        searchBox.m_94151_(text -> {
            // Stored lower-cased with Locale.ROOT, so the applied query does not depend on the
            // user's locale; a null text becomes an empty query.
            pendingSearchText = text == null ? "" : text.toLowerCase(Locale.ROOT);
            searchApplyAt = System.currentTimeMillis() + SEARCH_DEBOUNCE_MS;
            // The page resets at once even though the filter waits for the debounce, so the first
            // recomputed result is shown from page 1.
            pageIndex = 0;
        });
        m_142416_(searchBox);
        sortButton = new DarkButton(stripLeft + searchWidth + stripGap, 48, sortWidth, 20,
                Component.m_237113_(sortLabel()), button -> {
            // Cycles 0 to 4 and wraps back to 0; the label is rebuilt after the invalidate so it
            // names the mode now active.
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
            try {
                // A failing Config write is only reported; the on-screen toggle stays flipped for
                // this session.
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
        // The clear button is at most 140 wide and 32 narrower than f_96543_ on small values,
        // centred horizontally.
        int buttonWidth = Math.min(140, this.f_96543_ - 32);
        int buttonX = (this.f_96543_ - buttonWidth) / 2;
        int buttonY = getClearButtonY();
        clearButton = new DarkButton(buttonX, buttonY, buttonWidth, 18, Component.m_237115_("morph.gui.clear_morph"),
                button -> {
            // Clearing needs a player and a capability, but the screen closes in every case.
            if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
                this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .ifPresent(cap -> clearCurrentMorph(cap));
            }
            m_7379_();
        });
        m_142416_(clearButton);
        gearButton = new GearButton(this.f_96543_ - 36, 6, 30, 20, Component.m_237115_("morph.transform.title"),
                button -> {
            if (this.f_96541_ != null) {
                // Replacing this screen runs m_7861_ on it, so all preview caches are released
                // before the transform screen opens.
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
            // Both selection sets are cleared whether ban mode is being armed or disarmed, so
            // leaving the mode without confirming discards the selection.
            banMode = !banMode;
            banPending.clear();
            banRemove.clear();
            invalidateFilter();
            if (banButton != null) {
                banButton.setArmed(banMode);
            }
        });
        m_142416_(banButton);
        // Player previews are built up front, as fake players take longer to set up than to look
        // up per frame.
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
        // Sits left of the warning toggle on the clear-button row; its click only toggles
        // paletteOpen, and the palette itself is drawn and handled by the screen.
        paletteButton = new PaletteIconButton(this.f_96543_ - 108, getClearButtonY(), 30, 18,
                Component.m_237115_("morph.gui.theme_button"), button -> paletteOpen = !paletteOpen);
        m_142416_(paletteButton);
        // Reapplied on every m_7856_ so the shared theme colors match themeIndex when the screen
        // is rebuilt.
        MorphMenuPalette.apply(themeIndex);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // One-shot: exactly one character event is eaten after the favorite key, then typing works
        // normally.
        if (suppressNextCharTyped) {
            suppressNextCharTyped = false;
            return true;
        }
        // A focused search box gets characters first; otherwise they go to the normal screen
        // handling.
        if (searchBox != null && searchBox.m_93696_()) {
            return searchBox.m_5534_(codePoint, modifiers);
        }
        return super.m_5534_(codePoint, modifiers);
    }

    // Toggles the favorite state of the grid cell under the mouse cursor.
    public void toggleHoveredFavorite() {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
        // Same raw-to-GUI conversion as sidePanelHoveredEntry, needed because this method is
        // driven by a key press and receives no mouse coordinates.
        double mouseX = this.f_96541_.f_91067_.m_91589_() * this.f_96541_.m_91268_().m_85445_()
                / this.f_96541_.m_91268_().m_85443_();
        double mouseY = this.f_96541_.f_91067_.m_91594_() * this.f_96541_.m_91268_().m_85446_()
                / this.f_96541_.m_91268_().m_85444_();
        int gridWidth = getTotalGridWidth();
        int startX = getGridStartX();
        int endX = startX + gridWidth;
        int startY = GRID_TOP + recentStripHeight();
        int endY = getContentBottom();
        // Checking the grid bounds first avoids scanning the page when the cursor is over the
        // header, side panel or footer.
        boolean isInsideGridBounds = mouseX >= startX && mouseX < endX && mouseY >= startY && mouseY < endY;
        if (!isInsideGridBounds) return;
        int cols = getCols();
        if (activeTab != 1) {
            // Only the current page is scanned, and index i maps to row i / cols and column i %
            // cols. With 8 columns, i = 10 gives row 1, column 2, so the card starts at startX +
            // 100 and startY + 50.
            List<Object> entries = entriesForPage(getFilteredMorphEntries(), cols, startY);
            for (int i = 0; i < entries.size(); i++) {
                Object entry = entries.get(i);
                int row = i / cols;
                int col = i % cols;
                int x = startX + col * (ITEM_SIZE + ITEM_SPACING);
                int y = startY + row * (ITEM_SIZE + ITEM_SPACING);
                if (y >= startY && y < endY && mouseX >= x && mouseX < x + ITEM_SIZE && mouseY >= y && mouseY < y + ITEM_SIZE) {
                    toggleFavoriteForEntry(entry);
                    return;
                }
            }
            // Mob and favorite tabs stop here even when no card was hit.
            return;
        }
        // Tab 1 lists player morphs; every other tab lists morph entries.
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
     * Pairs a player morph with the fake player built for its preview; the grid and side panel
     * draw fakePlayer, and m_7861_ calls m_146870_ on it.
     */
    public static class FakePlayerEntry {
        public final PlayerMorphData data;
        public final AbstractClientPlayer fakePlayer;

        public FakePlayerEntry(PlayerMorphData data, AbstractClientPlayer fakePlayer) {
            this.data = data;
            this.fakePlayer = fakePlayer;
        }
    }

    /**
     * Does nothing without a local player; with one, the capability decides the toggle through
     * applyFavoriteToggle.
     */
    private void toggleFavoriteForEntry(Object entry) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> applyFavoriteToggle(entry, cap));
    }

    /**
     * Toggles locally first so the action-bar message reflects the new state at once, then tells
     * the server by registry id. A type with no registry key is toggled locally only.
     */
    private void toggleFavorite(IMorphCapability cap, EntityType<?> type) {
        MorphFavorites.FavoriteResult result = cap.toggleFavorite(type);
        showFavoriteMessage(result);
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (rl != null) {
            NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(rl));
        }
    }

    /**
     * Shown on the action bar; the switch expression covers all three results, so adding a new
     * FavoriteResult value stops this from compiling until it is handled.
     */
    private void showFavoriteMessage(MorphFavorites.FavoriteResult result) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        Component msg = switch (result) {
            case ADDED -> Component.m_237115_("morph.gui.add_favorite");
            case REMOVED -> Component.m_237115_("morph.gui.del_favorite");
            case LIMIT_REACHED -> Component.m_237115_("morph.favorite.limit_reached");
        };
        f_96541_.f_91074_.m_5661_(msg, true);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A focused search box gets every key except Escape first, so Escape always reaches the
        // close logic below.
        if (searchBox != null && searchBox.m_93696_()) {
            if (keyCode != GLFW.GLFW_KEY_ESCAPE
                    && searchBox.m_7933_(keyCode, scanCode, modifiers)) return true;
        }
        // The favorite key is handled only with the popup closed and the search box unfocused, so
        // typing its letter into the search works.
        if (!variantPopupOpen && !searchBox.m_93696_()
                && keyCode == KeyBindings.FAVORITE_KEY.getKey().m_84873_()) {
            suppressNextCharTyped = true;
            toggleHoveredFavorite();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape closes the variant popup first and the screen only on a second press.
            if (variantPopupOpen) { closeVariantPopup(); return true; }
            m_7379_(); return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private List<Object> getFilteredMorphEntries() {
        // The cache may yield null; callers always receive a fresh list they can iterate and drop.
        List<Object> v = mobEntriesFrameCache.get(frameStamp);
        return v == null ? new ArrayList<>() : v;
    }

    private List<Object> computeFilteredMorphEntries() {
        // Supplier for the mob frame cache. Without a player or capability it yields an empty
        // list, which the render pass shows as the empty-grid message.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return new ArrayList<>();
        LocalPlayer player = f_96541_.f_91074_;
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return new ArrayList<>();
        return MorphMenuFilter.mobEntries(filterQuery(cap), ScreenRegistry.INSTANCE, favoritesOf(cap));
    }

    /**
     * Hands the unlocked player morphs to MorphPlayerSceneFactory.preload together with the cache
     * lookup and buildPlayerScene as the builder; any failure is reported and the grid builds
     * previews lazily instead.
     */
    private void preloadPlayerMorphs() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        try {
            LocalPlayer player = f_96541_.f_91074_;
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) return;
            MorphPlayerSceneFactory.preload(
                    cap.getUnlockedPlayerMorphs(), playerCache::get, this::buildPlayerScene);
        } catch (Throwable t) {
            swallow("oyuncu-onbellek", "liste", t);
        }
    }

    /**
     * Returns the cached entry when present. A build that yields something other than an
     * AbstractClientPlayer, or throws, returns null and caches nothing, so a later frame tries
     * again.
     */
    private FakePlayerEntry buildPlayerScene(PlayerMorphData data) {
        if (data == null) return null;
        FakePlayerEntry cached = playerCache.get(data);
        if (cached != null) return cached;
        try {
            Object fake = MorphPlayerSceneFactory.build(data, ScreenPlayerScene.INSTANCE);
            if (!(fake instanceof AbstractClientPlayer)) return null;
            FakePlayerEntry entry = new FakePlayerEntry(data, (AbstractClientPlayer) fake);
            playerCache.put(data, entry);
            return entry;
        } catch (Throwable t) {
            swallow("oyuncu-onizleme", data, t);
            return null;
        }
    }

    /**
     * Builds the variant list for one grid cell type: unlocked variants of that type, skipping
     * redundant plain ones; book or iaf dragon extras; unlocked morph types nested under this one;
     * then a name sort with a possible plain form put first. Static and capability-only, so the
     * popup, adult lookup and recent-strip code all call it directly.
     */
    public static List<MorphVariant> variantEntriesFor(IMorphCapability cap, EntityType<?> cellType) {
        List<MorphVariant> out = new ArrayList<>();
        // Counts this type's own variants; a zero count later lets a plain parent form be added
        // for cells that only hold nested children.
        int ownCount = 0;
        for (MorphVariant v : cap.getUnlockedVariants()) {
            if (v.getType() == cellType
                    && !MorphVariant.isRedundantPlainVariant(v.getNbtData())) {
                out.add(v);
                ownCount++;
            }
        }
        // A book dragon with no own variants but an unlocked type gets the bookDnaVariants set;
        // setting ownCount nonzero stops the childCount rule below from adding a plain form as
        // well.
        if (MorphVariant.isBookDragonType(cellType) && ownCount == 0 && cap.hasUnlocked(cellType)) {
            out.addAll(MorphVariant.bookDnaVariants(cellType));
            ownCount = 4;
        }
        // Merges by variant key with the first occurrence winning, in the order own variants,
        // their colour variants, then iafVariants; ownCount becomes the merged size.
        if (MorphVariant.iafDragonPath(cellType) != null && cap.hasUnlocked(cellType)) {
            Map<String, MorphVariant> byKey = new LinkedHashMap<>();
            for (MorphVariant v : out) {
                byKey.putIfAbsent(v.getVariantKey(), v);
            }
            // Iterates a copy because byKey gains entries inside the loop.
            for (MorphVariant grownAdult : new ArrayList<>(byKey.values())) {
                for (MorphVariant colored : MorphVariant.iafColorVariantsOf(grownAdult)) {
                    byKey.putIfAbsent(colored.getVariantKey(), colored);
                }
            }
            for (MorphVariant v : MorphVariant.iafVariants(cellType)) {
                byKey.putIfAbsent(v.getVariantKey(), v);
            }
            out = new ArrayList<>(byKey.values());
            ownCount = out.size();
        }
        // Each unlocked morph whose nested parent is this cell type adds its first unlocked
        // variant, or a plain variant of that child type when it has none.
        int childCount = 0;
        for (EntityType<?> morph : cap.getUnlockedMorphs()) {
            if (MorphVariant.nestedVariantParent(morph) == cellType) {
                childCount++;
                MorphVariant own = null;
                for (MorphVariant v : cap.getUnlockedVariants()) {
                    if (v.getType() == morph) {
                        own = v;
                        break;
                    }
                }
                out.add(own != null ? own : new MorphVariant(morph, new net.minecraft.nbt.CompoundTag()));
            }
        }
        // A cell holding only nested children still gets the parent's own plain form when the
        // parent type itself is unlocked.
        if (childCount > 0 && ownCount == 0 && cap.hasUnlocked(cellType)) {
            out.add(new MorphVariant(cellType, new net.minecraft.nbt.CompoundTag()));
        }
        // Sorted by display name in natural String order, so upper-case names come before
        // lower-case ones.
        out.sort(java.util.Comparator.comparing(MorphVariant::getDisplayName));
        if (!MorphVariant.isBookDragonType(cellType)) {
            if (plainFormMissing(cap, cellType)) {
                // Added after sorting so the plain form stays at index 0, which
                // findFirstVariantOfType and findFirstAdultVariant then pick first; book dragons
                // never get it.
                out.add(0, new MorphVariant(cellType, new net.minecraft.nbt.CompoundTag()));
            }
        }
        return out;
    }

    /**
     * Memo for variantEntriesFor per type. It is emptied whenever the size of the unlocked morph
     * set or the unlocked variant set differs from the recorded one, for example after a new
     * unlock.
     */
    private List<MorphVariant> variantEntriesMemo(IMorphCapability cap, EntityType<?> type) {
        int morphSize = cap.getUnlockedMorphs().size();
        int variantSize = cap.getUnlockedVariants().size();
        if (morphSize != variantMemoMorphs || variantSize != variantMemoVariants) {
            variantEntriesMemo.clear();
            variantMemoMorphs = morphSize;
            variantMemoVariants = variantSize;
        }
        return variantEntriesMemo.computeIfAbsent(type, t -> variantEntriesFor(cap, t));
    }

    private static boolean plainFormMissing(IMorphCapability cap, EntityType<?> type) {
        // Null input, a locked type or any thrown exception all answer false, so no plain form is
        // added in doubt.
        if (cap == null || type == null) return false;
        try {
            if (!cap.hasUnlocked(type)) return false;
            return MorphVariant.isPlainFormMissing(cap.getUnlockedVariants(), type);
        } catch (Throwable t) {
            swallow("sade-form", type, t);
            return false;
        }
    }

    /**
     * Favorites are stored per type, so every variant of a favorited type reports true; player
     * entries report false here and use cap.isFavorite on their own.
     */
    private boolean isEntryFavorite(IMorphCapability cap, Object entry) {
        if (entry instanceof MorphVariant) {
            return cap.isFavorite(((MorphVariant) entry).getType());
        } else if (entry instanceof EntityType) {
            return cap.isFavorite((EntityType<?>) entry);
        }
        return false;
    }

    private List<PlayerMorphData> computeFilteredPlayerMorphs() {
        List<PlayerMorphData> out = new ArrayList<>();
        if (f_96541_ == null || f_96541_.f_91074_ == null) return out;
        LocalPlayer player = f_96541_.f_91074_;
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return out;
        for (Object o : MorphMenuFilter.playerEntries(filterQuery(cap), ScreenRegistry.INSTANCE,
                favoritesOf(cap))) {
            // The filter returns plain objects; anything that is not a PlayerMorphData is skipped.
            if (o instanceof PlayerMorphData) out.add((PlayerMorphData) o);
        }
        return out;
    }

    /**
     * Copies the capability's unlocked sets into new HashSets for one filter run. A failure
     * partway is reported and the query is still built from whatever was copied, while
     * RECENT_ENTRIES is passed as the live shared list.
     */
    private MorphMenuFilter.Query filterQuery(IMorphCapability cap) {
        java.util.Set<Object> unlockedMobs = new HashSet<>();
        java.util.Set<Object> unlockedVariants = new HashSet<>();
        java.util.Set<Object> unlockedPlayers = new HashSet<>();
        Object currentVariant = null;
        try {
            java.util.Set<EntityType<?>> mobs = cap.getUnlockedMorphs();
            if (mobs != null) unlockedMobs.addAll(mobs);
            java.util.Set<MorphVariant> variants = cap.getUnlockedVariants();
            if (variants != null) unlockedVariants.addAll(variants);
            java.util.Set<PlayerMorphData> players = cap.getUnlockedPlayerMorphs();
            if (players != null) unlockedPlayers.addAll(players);
            currentVariant = cap.getCurrentVariant();
        } catch (Throwable t) {
            swallow("menu-filtre", "kayitlar", t);
        }
        return new MorphMenuFilter.Query(searchText, activeTab, sortMode, banMode,
                unlockedMobs, unlockedVariants, currentVariant, RECENT_ENTRIES,
                unlockedPlayers);
    }

    /**
     * Adapts the capability to MorphMenuFilter.Favorites; each check asks the live capability, and
     * a null capability gives the NONE instance.
     */
    private static MorphMenuFilter.Favorites favoritesOf(IMorphCapability cap) {
        if (cap == null) return MorphMenuFilter.Favorites.NONE;
        return new MorphMenuFilter.Favorites() {
            @Override public boolean isFavoriteType(Object type) {
                return type instanceof EntityType<?> && cap.isFavorite((EntityType<?>) type);
            }
            @Override public boolean isFavoritePlayer(Object data) {
                return data instanceof PlayerMorphData && cap.isFavorite((PlayerMorphData) data);
            }
        };
    }

    private void invalidateFilter() {
        // Bumping the revision is what makes the frame caches recompute. It then tries to restore
        // the remembered side-panel entry, which reads the lists and so recomputes them right
        // away.
        filterRevision++;
        applySidePanelMemory();
    }

    private void applySidePanelMemory() {
        // Skipped without a player or when nothing has been remembered; a failing restore is
        // reported and leaves the panel empty.
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        if (SidePanelMemory.kind == null) return;
        try {
            restoreSidePanelEntry(getFilteredMorphEntries(), getFilteredPlayerMorphs());
        } catch (Throwable t) {
            swallow("panel-hafiza", "liste", t);
        }
    }

    private List<PlayerMorphData> getFilteredPlayerMorphs() {
        List<PlayerMorphData> v = playerEntriesFrameCache.get(frameStamp);
        return v == null ? new ArrayList<>() : v;
    }

    private void selectMobMorph(EntityType<?> type) {
        // Ban and depletion are checked by soul ledger id before anything changes; an empty id
        // skips both checks.
        String selectionId = SoulLedger.idOf(type);
        if (!selectionId.isEmpty() && SoulClient.banned(selectionId)) {
            notifyAction(Component.m_237115_("morph.souls.banned_morph"));
            return;
        }
        if (!selectionId.isEmpty() && SoulClient.depleted(selectionId)) {
            notifyAction(Component.m_237115_("morph.souls.depleted_msg"));
            return;
        }
        // MCA villager types are routed to the first listed variant of that type, so the villager
        // keeps a variant look; the type itself is used only when no variant exists.
        if (McaSupport.isMcaVillagerType(type) && f_96541_ != null && f_96541_.f_91074_ != null) {
            MorphVariant[] varHolder = {null};
            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> findFirstVariantOfType(type, varHolder, cap));
            if (varHolder[0] != null) {
                selectVariantMorph(varHolder[0]);
                return;
            }
        }
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> morphIntoMob(type, cap));
        }
        // The entry is recorded and the screen closed even when no capability was present.
        pushRecent(type);
        m_7379_();
    }

    private void selectVariantMorph(MorphVariant variant) {
        String variantSid = variant == null ? "" : SoulLedger.idOf(variant.getType());
        if (!variantSid.isEmpty() && SoulClient.banned(variantSid)) {
            notifyAction(Component.m_237115_("morph.souls.banned_morph"));
            return;
        }
        if (!variantSid.isEmpty() && SoulClient.depleted(variantSid)) {
            notifyAction(Component.m_237115_("morph.souls.depleted_msg"));
            return;
        }
        try {
            // A baby variant may be swapped for another variant; select that one instead.
            if (variant != null && variant.getNbtData() != null
                    && variant.getNbtData().m_128471_("IsBaby")
                    && f_96541_ != null && f_96541_.f_91074_ != null) {
                MorphVariant[] sub = {variant};
                f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .ifPresent(cap -> findFirstAdultVariant(variant, sub, cap));
                if (sub[0] != variant) {
                    selectVariantMorph(sub[0]);
                    return;
                }
            }
        } catch (Throwable t) {
            swallow("varyant-secim", variant, t);
        }
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> morphIntoVariant(variant, cap));
        }
        pushRecent(variant);
        m_7379_();
    }

    private void selectPlayerMorph(PlayerMorphData data) {
        // Player morphs skip the ban and depletion checks, as morphIdOf gives no soul id for them.
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> startPlayerMorphSwitch(data, cap));
        }
        pushRecent(data);
        m_7379_();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollAmount) {
        // An open palette swallows scrolling entirely.
        if (paletteOpen) return true;
        if (variantPopupOpen) {
            int maxScroll = getPopupMaxScroll();
            // 26 px per scroll unit; a positive amount lowers the offset, moving the list toward
            // its top, and the result is clamped to 0 to maxScroll.
            popupScrollOffset = Math.max(0, Math.min(popupScrollOffset - (int) (scrollAmount * 26), maxScroll));
            return true;
        }
        // A zero amount is still consumed so nothing behind the screen reacts.
        if (scrollAmount == 0) return true;
        int cols = getCols();
        int startY = scrolledGridStartY();
        int rows = getTotalRows();
        int pages = pageCountFor(cols, startY, rows);
        // A positive amount goes forward one page and a negative one back, clamped to 0 to pages -
        // 1.
        pageIndex = Math.max(0, Math.min(pages - 1, pageIndex + (scrollAmount > 0 ? 1 : -1)));
        return true;
    }

    private int scrolledGridStartY() { return 76 + recentStripHeight(); }

    /**
     * Ceiling division: 17 entries over 8 columns give 3 rows, and an empty list gives 0.
     */
    private int getTotalRows() {
        if (activeTab != 1) {
            List<Object> l = getFilteredMorphEntries();
            return (l.size() + getCols() - 1) / getCols();
        } else {
            List<PlayerMorphData> l = getFilteredPlayerMorphs();
            return (l.size() + getCols() - 1) / getCols();
        }
    }

    private int getClearButtonY() { return MorphMenuLayout.clearButtonY(f_96544_); }

    private int getContentBottom() { return MorphMenuLayout.contentBottom(f_96544_); }

    /**
     * 28 px only when the strip is switched on and has entries; every grid, panel and scissor
     * position adds this value.
     */
    private int recentStripHeight() {
        return (recentStripVisible && !RECENT_ENTRIES.isEmpty()) ? 28 : 0;
    }

    private int getTotalGridWidth() { return MorphMenuLayout.gridWidth(getCols()); }

    private int getGridStartX() { return MorphMenuLayout.gridStartX(f_96543_, getCols()); }

@Override
public boolean m_6375_(double mouseX, double mouseY, int button) {
    if (searchBox != null && searchBox.m_93696_() && !searchBox.m_5953_(mouseX, mouseY)) {
        searchBox.m_93692_(false);
        searchBox.m_94186_(false);
    }
    // The open palette consumes every click: a left click inside it may pick a theme, and any
    // click closes it.
    if (paletteOpen) {
        int[] r = paletteBox();
        if (button == 0 && inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) handlePaletteClick(mouseX, mouseY);

        paletteOpen = false;
        return true;
    }
    // Order matters: the side-panel button, then the popup, then the modal release dialog, which
    // consumes every click, then the ban row and the page bar, before any grid hit test.
    if (handleSidePanelClick(mouseX, mouseY, button)) return true;
    if (variantPopupOpen) return handleVariantPopupClick(mouseX, mouseY);
    if (releasePanelOpen) { handleReleasePanelClick(mouseX, mouseY); return true; }
    if (banMode && handleBanRowClick(mouseX, mouseY)) return true;
    if (handlePageArrowClick(mouseX, mouseY, button)) return true;

    int gridW = getTotalGridWidth();
    int gridX = getGridStartX(); int gridXEnd = gridX + gridW;

    int gridY = 76 + recentStripHeight(); int gridYEnd = getContentBottom();

    // Fare grid alaninin disinda mi?
    boolean insideGrid = mouseX >= gridX && mouseX < gridXEnd && mouseY >= gridY && mouseY < gridYEnd;
    // Left clicks outside the grid go to the normal widget handling; other buttons outside it
    // reach the same call at the end.
    if (!insideGrid && button == 0) return super.m_6375_(mouseX, mouseY, button);

    
    // A right click on a card toggles its favorite. Cards use the same 50-px step and 44-px size
    // as rendering, over the current page only.
    if (button == 1 && insideGrid) {
        if (activeTab != 1) {
            List<Object> allFiltered = getFilteredMorphEntries();
            List<Object> visible = entriesForPage(allFiltered, getCols(), gridY);
            for (int i = 0; i < visible.size(); i++) {
                Object e = visible.get(i);
                int row = i / getCols(), col = i % getCols();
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
    
// Left click on a card. The checks run from most to least specific: ban selection, the soul
// counter hotspot, depleted and banned refusals, the variant marker, then pin or confirm.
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
                    // The 12 by 12 hotspot at x + 1, y + 11 covers the soul drop drawn by
                    // drawSoulOverlay, and it is only live when at least one soul is stored for
                    // this id.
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
                                 .map(cap -> isFavoriteEntry(e, cap)).orElse(false);
                    }
                    // The hotspot follows the variant marker drawn by drawMobCellOverlays: x + 28
                    // when the star takes the corner, x + 36 otherwise. The click is consumed even
                    // when openPopupForEntry finds fewer than two variants.
                    int starW = 10, starH = 12; 
                    int starX = hasMorphEntry ? cardX + 44 - 16 : cardX + 44 - 8; 
                    int starY = cardY + 2; 
                    if (mouseX >= starX && mouseX < starX + starW && mouseY >= starY && mouseY < starY + starH) {
                        if (f_96541_ != null && f_96541_.f_91074_ != null) {
                            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                                    .ifPresent(cap -> openPopupForEntry(e, cardX, cardY, cap));
                        }
                        return true; 
                    }
                    // The first click pins the entry to the side panel, remembers it and shows an
                    // action-bar prompt; a second click on the pinned entry performs the morph.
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
                    // Same pin-then-confirm rule for player cards, without the action-bar prompt.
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


/**
 * Seconds since the previous call. The first call returns 1/60, and the result is clamped to 0 to
 * 0.1, so a 0.5 s stall counts as 0.1 s and eased values do not jump.
 */
private float frameDeltaSeconds() {
    long now = System.nanoTime();
    long last = lastFrameNanos;
    lastFrameNanos = now;
    if (last == 0L) return 1F / 60F;
    float dt = (now - last) / 1e9F;
    return Math.max(0F, Math.min(0.1F, dt));
}

/**
 * Aims the grid models at the cursor. Yaw is atan of the horizontal offset over 40 times 40, so 40
 * px left of centre gives about 31.4 and the value stays under 62.8; pitch uses a factor of 20.
 * Both are eased over time and passed to RenderHandler.setMenuLookTarget.
 */
private void updateMenuLook(int mouseX, int mouseY, float dt) {
    int gw = Math.max(1, getTotalGridWidth());
    int gridXv = getGridStartX();
    int cx = gridXv + gw / 2;
    // The vertical midpoint is integer-divided before the 30-px float offset is subtracted.
    float cy = (scissorTopOfGrid() + getContentBottom()) / 2 - 30F;
    float targetYaw = (float) Math.atan((cx - mouseX) / 40F) * 40F;
    float targetPitch = (float) Math.atan((cy - mouseY) / 40F) * 20F;
    lookYaw = MorphMenuTheme.approach(lookYaw, targetYaw, dt, 0.16F);
    lookPitch = MorphMenuTheme.approach(lookPitch, targetPitch, dt, 0.16F);
    RenderHandler.setMenuLookTarget(lookYaw, lookPitch);
}

/**
 * Per-card glow from 0 to 1, eased toward 1 while hovered and 0 otherwise, and snapped once within
 * 0.002. Settled idle cards are removed, so the map holds only hovered or fading cards; keys use
 * the on-page index, so a new page starts with the same slots' glow.
 */
private float hoverGlowFor(String key, boolean hovered, float dt) {
    Float stored = hoverGlow.get(key);
    float v = stored == null ? 0F : stored;
    float target = hovered ? 1F : 0F;
    if (Math.abs(v - target) < 0.002F) {
        v = target;
    } else {
        v = MorphMenuTheme.approach(v, target, dt, 0.17F);
    }
    if (v == 0F && !hovered) {

        hoverGlow.remove(key);
    } else {
        hoverGlow.put(key, v);
    }
    return v;
}


/**
 * Interpolates each ARGB channel separately with t clamped to 0..1, truncating toward zero; a
 * channel going from 0 to 255 at t = 0.5 gives 127.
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
    // Border precedence is disabled, then active, then hovered; the inner fill of an idle card
    // blends toward the hover color by the glow amount.
    int border = disabled ? MorphMenuTheme.CARD_BORDER
            : active ? MorphMenuTheme.CARD_BORDER_ACTIVE
            : hovered ? MorphMenuTheme.CARD_BORDER_HOVER
            : MorphMenuTheme.CARD_BORDER;
    int inner = disabled ? MorphMenuTheme.CARD_INNER
            : active ? MorphMenuTheme.CARD_INNER_ACTIVE
            : mixColor(MorphMenuTheme.CARD_INNER, MorphMenuTheme.CARD_INNER_HOVER, hover);
    g.m_280509_(x, y, x + size, y + size, border);
    g.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, inner);

    // The halo extends one pixel past the card on every side and is drawn over it with alpha up to
    // 102 at full glow, followed by eight 4-px corner ticks with alpha up to 170.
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

/**
 * A 12-px strip along the card bottom, inset one pixel; a hovered, enabled card gets a
 * hover-colored rule on its top edge.
 */
private void drawLabelStrip(GuiGraphics g, int x, int y, int size, boolean hovered, boolean disabled) {
    int stripTop = y + size - 12;
    g.m_280509_(x + 1, stripTop, x + size - 1, y + size - 1, MorphMenuTheme.LABEL_STRIP);
    if (hovered && !disabled) g.m_280509_(x + 1, stripTop, x + size - 1, stripTop + 1, MorphMenuTheme.CARD_BORDER_HOVER);
}

/**
 * The veil lifts once the hover glow reaches 0.5, so a card becomes readable halfway through its
 * hover fade-in.
 */
private void drawDisabledVeil(GuiGraphics g, int x, int y, int size, float hover) {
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

/**
 * Returns a copy of the current page's slice and clamps the static pageIndex as a side effect.
 * With 16 per page, 30 entries make 2 pages; pageIndex 5 clamps to 1 and the slice is entries 16
 * to 29. An empty list yields an empty page.
 */
private <T> List<T> entriesForPage(List<T> all, int cols, int gridY) {
    // Both factors are held at 1 or more, so the page size never reaches zero and the division
    // below is defined.
    int perPage = Math.max(1, rowsPerPage(gridY) * Math.max(1, cols));
    int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
    if (pageIndex >= pages) pageIndex = pages - 1;
    if (pageIndex < 0) pageIndex = 0;
    int from = pageIndex * perPage;
    int to = Math.min(all.size(), from + perPage);
    if (from >= to) return new ArrayList<>();
    return new ArrayList<>(all.subList(from, to));
}

/**
 * Draws the page bar with its one-based label and both arrows; an arrow looks enabled only when a
 * page exists in its direction.
 */
private void drawPageIndicator(GuiGraphics g, List<?> visible, int cols, int gridY) {
 int pages = pageCountFor(cols, gridY);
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

/**
 * Skipped when the layout has no room for this arrow; the same hasArrow test gates the click
 * handling, so hidden arrows are never clickable.
 */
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

/**
 * Draws a three-column chevron, the tallest column at the back and shorter ones toward the tip.
 * maxHeight 5 gives a half of 2 and columns 5, 3 and 1 px tall; maxHeight 3 gives 3 and 1 and
 * skips the third.
 */
private void drawArrowChevron(GuiGraphics g, int cx, int cy, boolean right, int color, int maxHeight) {

 int spread = right ? 1 : -1;
 int maxHalf = Math.min(2, Math.max(0, maxHeight) / 2);
 for (int i = 0; i < 3; i++) {
 int x = cx + spread * (i - 1);

 int half = maxHalf - i;
 if (half >= 0) {
 g.m_280509_(x, cy - half, x + 1, cy + half + 1, color);
 }
 }
}

/**
 * Draws the info panel beside the grid. It is skipped when MorphMenuLayout gives a negative x or
 * the panel is under 60 px tall, and it shows the hovered grid entry if any, otherwise the pinned
 * one.
 */
private void drawSidePanel(GuiGraphics g, int gridX, int gridY, int mouseX, int mouseY) {
 int panelW = 124;
 int panelX = MorphMenuLayout.sidePanelX(f_96543_);
 if (panelX < 0) return;
 int panelY = MorphMenuLayout.sidePanelTop(recentStripHeight());
 int panelYEnd = MorphMenuLayout.sidePanelBottom(f_96544_);
 if (panelYEnd - panelY < 60) return;
 final int panelXEnd = panelX + panelW;
 // The border lights up while the cursor is over a grid card, not while it is over the panel
 // itself.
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
 // The preview is only looked up in the caches, so an entry whose model was never built by the
 // grid shows text without a model.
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
 // The depth buffer is cleared after the preview so the text and button drawn next are not hidden
 // behind the model.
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
 // The soul line appears only when sidePanelSouls returns 0 or more; entries without a soul id
 // return -1.
 int souls = sidePanelSouls(entry);
 if (souls >= 0) {
 y = drawSidePanelLine(g, Component.m_237110_("morph.gui.side_souls", new Object[] { souls }).getString(), contentX, contentW, y, MorphMenuTheme.FOOTER_TEXT);
 }
 
 int btnH = 20;
 int btnY = panelYEnd - pad - btnH;
 // The transform button is drawn only with at least 4 px between the last text line and the
 // button; handleSidePanelClick hit-tests the same rectangle.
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

    /**
     * Handles the side panel's transform button, which only acts for a left click with a pinned
     * entry. It recomputes the panel geometry used by drawSidePanel and dispatches by entry class;
     * any selection made here closes the screen.
     */
    private boolean handleSidePanelClick(double mouseX, double mouseY, int button) {
        if (button == 0 && sidePanelEntry != null) {
            int panelX = MorphMenuLayout.sidePanelX(this.f_96543_);
            if (panelX < 0) {
                return false;
            }
            int panelW = 124;
            int panelTop = MorphMenuLayout.sidePanelTop(this.recentStripHeight());
            int panelBottom = MorphMenuLayout.sidePanelBottom(this.f_96544_);
            if (panelBottom - panelTop < 60) {
                return false;
            }
            int pad = 6;
            int innerX = panelX + pad;
            int innerW = panelW - 2 * pad;
            int btnH = 20;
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
     * Returns the y for the next line, 10 px lower, or the same y when the text is null or empty
     * so blank lines take no room.
     */
    private int drawSidePanelLine(GuiGraphics guiGraphics, String text, int x, int width, int y, int color) {
        if (text == null || text.isEmpty()) {
            return y;
        }
        this.drawFittedLabel(guiGraphics, text, x + width / 2, y, width, color);
        return y + 10;
    }

    /**
     * Stops before a line would end past bottom; lines step 11 px.
     */
    private void drawSidePanelHint(GuiGraphics guiGraphics, int x, int width, int y, int bottom) {
        String[] lines = new String[]{Component.m_237115_("morph.gui.side_empty").getString(), Component.m_237115_("morph.gui.side_empty2").getString()};
        int ly = y + 4;
        for (String line : lines) {
            if (ly + 10 > bottom) {
                return;
            }
            this.drawFittedLabel(guiGraphics, line, x + width / 2, ly, width, MorphMenuTheme.FOOTER_TEXT);
            ly += 11;
        }
    }

    /**
     * The hovered grid entry wins over the pinned one, so the panel previews whatever is under the
     * cursor.
     */
    private Object sidePanelSelection() {
        Object hovered = this.sidePanelHoveredEntry();
        if (hovered != null) {
            return hovered;
        }
        return this.sidePanelEntry;
    }

    /**
     * Hit-tests the current page with the card layout (50-px step, 44-px cards) straight on the
     * full filtered list. pageStart is pageIndex times rows times columns; page 1 with 3 rows and
     * 8 columns starts at index 24.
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
        int pageStart = pageIndex * Math.max(1, this.rowsPerPage(startY) * cols);
        List<?> all = this.activeTab == 1 ? this.getFilteredPlayerMorphs() : this.getFilteredMorphEntries();
        for (int i = pageStart; i < all.size() && i < pageStart + this.rowsPerPage(startY) * cols; ++i) {
            int rel = i - pageStart;
            int x = startX + rel % cols * 50;
            int y = startY + rel / cols * 50;
            if (mouseX < x || mouseX >= x + 44 || mouseY < y || mouseY >= y + 44) continue;
            return all.get(i);
        }
        return null;
    }

    /**
     * Lookups only: no entity is ever built here, and a miss returns null.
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
        String key = entry instanceof MorphVariant ? "morph.gui.side_kind_variant" : (entry instanceof PlayerMorphData ? "morph.gui.side_kind_player" : "morph.gui.side_kind_morph");
        return Component.m_237115_(key).getString();
    }

    /**
     * -1 means no soul count applies, either because the entry has no soul id or because the
     * lookup threw.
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
     * Only fills an empty panel. It scans the list matching the remembered kind, mob entries for
     * "m" and "v" and player entries for "p", and pins the first match; an entry hidden by the
     * current tab or search is not found until it shows again.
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
     * Exactly one tab button shows the active look, matching activeTab.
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

    /**
     * A 42-px header band with a rule on its last pixel row, drawn behind the title, role line and
     * tabs.
     */
    private void drawHeaderBand(GuiGraphics guiGraphics) {
        int bottom = 42;
        guiGraphics.m_280509_(0, 0, this.f_96543_, bottom, MorphMenuTheme.HEADER_FILL);
        guiGraphics.m_280509_(0, bottom - 1, this.f_96543_, bottom, MorphMenuTheme.HEADER_RULE);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Advancing the stamp tells the frame caches that a new frame started.
        ++this.frameStamp;
        // Runs the side-panel restore once, after m_7856_ has set up the frame caches it needs.
        if (!this.sidePanelMemoryApplied) {
            this.sidePanelMemoryApplied = true;
            this.applySidePanelMemory();
        }
        this.warningHits.clear();
        float dt = this.frameDeltaSeconds();
        this.menuFrameDt = dt;
        this.m_280273_(guiGraphics);
        this.drawHeaderBand(guiGraphics);
        this.updateMenuLook(mouseX, mouseY, dt);
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("morph.gui.role", new Object[]{Component.m_237115_(ShifterGate.roleKey(this.f_96541_.f_91074_))}), 8, 6, MorphMenuTheme.ROLE_TEXT, false);
        }
        // The popup path returns before super is called, so no widgets are drawn or hovered behind
        // it.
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
        // The scissor ends at the bottom of the last full card row on the page or at the content
        // bottom, whichever is higher. With startY 76 and 3 rows: 76 + 150 - 6 = 220, the bottom
        // edge of the third card.
        int scissorBottom = Math.min(this.getContentBottom(), startY + this.rowsPerPage(startY) * 50 - 6);
        boolean gridEmpty = this.activeTab == 1 ? this.getFilteredPlayerMorphs().isEmpty() : this.getFilteredMorphEntries().isEmpty();
        // Strip of recently used morphs above the grid
        if (this.recentStripVisible && !RECENT_ENTRIES.isEmpty()) {
            int stripY = 72;
            int cell = 24;
            int gap = 4;
            // Strip cells are 24 px with 4-px gaps, centred over the grid; 3 entries span 3 * 28 -
            // 4 = 80 px.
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
                    // Plain types missing from the cache are built and cached here the same way
                    // menuEntityFor builds them; a variant only shows when the grid has already
                    // built it.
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
                                // The cached variant entity is shared with the grid, so the
                                // variant's NBT is applied again before each strip draw.
                                MorphVariantHandler.applyVariantToEntity(fin, v1.getType(), v1.getNbtData());
                            } catch (Throwable ignored) {
                                MorphMenuScreen.swallow("varyant-uygula", fin, ignored);
                            }
                        } else if (e instanceof EntityType) {
                            EntityType<?> t = (EntityType<?>) e;
                            // MCA villager types take the look of their first listed variant, as
                            // in selectMobMorph.
                            if (McaSupport.isMcaVillagerType(t) && this.f_96541_.f_91074_ != null) {
                                try {
                                    this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(capability -> MorphMenuScreen.applyMatchingVariant(t, fin, capability));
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
                // Only the hovered strip cell sets a tooltip, its name in white.
                if (mouseX < cx || mouseX >= cx + cell || mouseY < cy || mouseY >= cy + cell) continue;
                String kind = e instanceof MorphVariant ? ((MorphVariant) e).getDisplayName() : (e instanceof EntityType ? ((EntityType<?>) e).m_20676_().getString() : (e instanceof PlayerMorphData ? ((PlayerMorphData) e).getPlayerName() : ""));
                this.favTooltipText = List.of(Component.m_237113_(kind).m_130940_(ChatFormatting.WHITE));
            }
        }
        guiGraphics.m_280588_(startX, scissorTop, startX + gridWidth, scissorBottom);
        if (this.activeTab == 1) {
            this.renderPlayerMorphs(guiGraphics, startX, startY, mouseX, mouseY);
        } else {
            this.renderMobMorphs(guiGraphics, startX, startY, mouseX, mouseY);
        }
        guiGraphics.m_280618_();
        // Drawn after the grid scissor is closed, so the panel is not clipped.
        this.drawSidePanel(guiGraphics, startX, startY, mouseX, mouseY);
        int pagesTotal = this.pageCountFor(this.getCols(), startY);
        if (pagesTotal > 1) {
            this.drawPageIndicator(guiGraphics, null, this.getCols(), startY);
        }
        if (gridEmpty) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_(this.activeTab == 1 ? "morph.gui.empty_players" : "morph.gui.empty_mobs"), this.f_96543_ / 2, startY + 24, -7303024);
        }
        // The stored tooltip is consumed on every frame, but it is not drawn while the release
        // dialog is open.
        if (this.favTooltipText != null) {
            List<Component> tip = this.favTooltipText;
            this.favTooltipText = null;
            if (!this.releasePanelOpen) {
                guiGraphics.m_280677_(this.f_96547_, tip, Optional.empty(), mouseX, this.clampTooltipAnchorY(mouseY, tip.size()));
            }
        }
        Component footer = Component.m_237110_("morph.gui.footer", new Object[]{KeyBindings.MORPH_KEY.m_90863_(), KeyBindings.DEMORPH_KEY.m_90863_(), KeyBindings.NEXT_MORPH_KEY.m_90863_(), KeyBindings.PREV_MORPH_KEY.m_90863_(), KeyBindings.ABILITY_KEY.m_90863_(), KeyBindings.FAVORITE_KEY.m_90863_()});
        int footerPages = Math.max(1, this.pageCountFor(this.getCols(), 76 + this.recentStripHeight()));
        // With more than one page the footer starts 6 px right of the page bar; otherwise at 16
        // px.
        int footerLeft = footerPages > 1 ? MorphMenuLayout.pageBarRight(this.f_96543_, this.f_96547_.m_92895_(this.pageLabel(footerPages))) + 6 : 16;
        // Right limit is the left edge of the centre buttons, whose width is at most 140. A
        // 400-wide screen gives (400 - 140) / 2 - 6 = 124.
        int footerRight = (this.f_96543_ - Math.min(140, this.f_96543_ - 32)) / 2 - 6;
        // Footer is only drawn when it fits between the page bar and the centre buttons
        if (footerLeft + this.f_96547_.m_92852_(footer) <= footerRight) {
            guiGraphics.m_280614_(this.f_96547_, footer, footerLeft, MorphMenuLayout.footerTextTop(this.f_96544_), MorphMenuTheme.FOOTER_TEXT, false);
        }
        // Widgets are drawn after the grid and before the overlays below, so the ban row, release
        // dialog, tooltips and palette cover the buttons.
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
        if (this.paletteButton != null && this.paletteButton.m_198029_() && !this.paletteOpen) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("morph.gui.theme_button"), mouseX, this.clampTooltipAnchorY(mouseY, 1));
        }
        if (this.paletteOpen) {
            this.drawPaletteMenu(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Warning text for a card, or null. Checks run in order: banned, then depleted, then a
     * Cobblemon variant whose species is missing or unknown. With warnings off every card returns
     * null, and the grid uses the same result to draw cards as disabled.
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
            // Plain Cobblemon type entries have no variant NBT to check and get no warning.
            if (type == null || mv == null || !CobblemonSupport.isCobblemonType(type)) {
                return null;
            }
            String sp = CobblemonSupport.speciesIdFromEntityNbt(mv.getNbtData());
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
     * Box for the 4 by 2 swatch grid: 8 * 2 + 4 * 16 + 3 * 8 = 104 wide and 8 * 2 + 2 * 20 + 10 =
     * 66 tall. It sits 8 px from the right above the clear-button row, moved up to fit on screen
     * but never above y = 4.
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
     * Swatch centre for index 0 to 7, with 12 px left for the title; index 5 is column 1, row 1,
     * giving x + 40 and y + 48.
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

    /**
     * Each swatch is a radius-8 disc whose outer band, squared distance 49 to 64, shows selection
     * or hover. The selected swatch adds a ring at 70 to 81, another at 84 to 100 while hovered,
     * and a check mark. Hover here uses radius 8 and shows the theme name as a tooltip.
     */
    private void drawPaletteMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int[] box = this.paletteBox();
        guiGraphics.m_280509_(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1] + box[3] + 1, MorphMenuTheme.CARD_BORDER_HOVER);
        guiGraphics.m_280509_(box[0], box[1], box[0] + box[2], box[1] + box[3], -267776492);
        guiGraphics.m_280056_(this.f_96547_, Component.m_237115_("morph.gui.theme_title").getString(), box[0] + 8, box[1] + 5, MorphMenuTheme.TITLE_TEXT, false);
        for (int i = 0; i < 8; ++i) {
            int[] c = this.paletteCircle(i, box);
            int color = MorphMenuPalette.accentOf(i);
            boolean hovered = (mouseX - c[0]) * (mouseX - c[0]) + (mouseY - c[1]) * (mouseY - c[1]) <= 64;
            // Filled circle drawn pixel by pixel, with an outer ring
            for (int dy = -8; dy <= 8; ++dy) {
                for (int dx = -8; dx <= 8; ++dx) {
                    int d2 = dx * dx + dy * dy;
                    if (d2 > 64) continue;
                    int px = c[0] + dx;
                    int py = c[1] + dy;
                    int pxColor = d2 >= 49 ? (i == themeIndex ? -1 : (hovered ? -2236963 : -14670289)) : color;
                    guiGraphics.m_280509_(px, py, px + 1, py + 1, pxColor);
                }
            }
            if (i == themeIndex) {
                if (hovered) {
                    for (int dy = -10; dy <= 10; ++dy) {
                        for (int dx = -10; dx <= 10; ++dx) {
                            int d2 = dx * dx + dy * dy;
                            if (d2 > 100 || d2 < 84) continue;
                            guiGraphics.m_280509_(c[0] + dx, c[1] + dy, c[0] + dx + 1, c[1] + dy + 1, -1);
                        }
                    }
                }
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

    /**
     * A short stroke of three 2 by 2 steps going down-right, then a longer stroke of four steps
     * going up-right from where it ends.
     */
    private void drawPaletteCheck(GuiGraphics guiGraphics, int cx, int cy) {
        int ink = MorphMenuTheme.PALETTE_CHECK_TEXT;

        for (int i = 0; i < 3; i++)
            guiGraphics.m_280509_(cx - 4 + i, cy - 1 + i, cx - 2 + i, cy + 1 + i, ink);

        for (int i = 0; i < 4; i++)
            guiGraphics.m_280509_(cx - 2 + i, cy + 1 - i, cx + i, cy + 3 - i, ink);
    }

    /**
     * Hit radius 9 around each swatch centre; the first hit applies the theme and stores it in
     * Config, and a failing store is only reported.
     */
    private void handlePaletteClick(double mouseX, double mouseY) {
        int[] box = paletteBox();
        for (int i = 0; i < 8; i++) {
            int[] c = paletteCircle(i, box);
            double dx = mouseX - c[0];
            double dy = mouseY - c[1];
            if (dx * dx + dy * dy <= 9.0 * 9.0) {
                themeIndex = i;
                MorphMenuPalette.apply(themeIndex);
                try {
                    Config.MENU_THEME.set(themeIndex);
                } catch (Throwable ignored) {
                    swallow("palet-ayar", themeIndex, ignored);
                }

                if (paletteButton != null)
                    paletteButton.m_93666_(Component.m_237115_("morph.gui.theme_button"));
                return;
            }
        }
    }

    /**
     * Draws a 14 by 12 triangle badge in the card's lower-left corner when cellWarning has text,
     * and records its padded rectangle in warningHits.
     */
    private void drawCellWarning(GuiGraphics guiGraphics, Object entry, int x, int y) {
        String text = cellWarning(entry);
        if (text == null) return;
        int boxW = 14;
        int boxH = 12;
        int gx = x + 3;
        int gy = y + 44 - boxH - 3;
        guiGraphics.m_280509_(gx - 1, gy - 1, gx + boxW + 1, gy + boxH + 1, 0xB0000000);

        // warning triangle, widened row by row
        for (int row = 0; row < boxH; row++) {
            // Each row widens by half = row * 14 / 24; row 11 gives 154 / 24 = 6, so the base is
            // 13 px wide.
            int half = row * boxW / (2 * boxH);
            guiGraphics.m_280509_(gx + boxW / 2 - half, gy + row,
                    gx + boxW / 2 + half + 1, gy + row + 1, 0xFFFFC24A);
        }

        int ex = gx + boxW / 2 - 1;
        guiGraphics.m_280509_(ex, gy + 4, ex + 2, gy + 8, 0xFF201400);
        guiGraphics.m_280509_(ex, gy + 9, ex + 2, gy + 10, 0xFF201400);

        warningHits.add(new int[]{gx - 2, gy - 2, boxW + 4, boxH + 4});
    }

    /**
     * Draws the mob or favorite page in two passes: frames and models inside the grid scissor,
     * then the text and marker overlays. Hovered cards always render the live model scaled by
     * glow; the others use a baked icon if ready, else a live model unless baking failed, else a
     * placeholder.
     */
    private void renderMobMorphs(GuiGraphics guiGraphics, int startX, int startY, int mouseX, int mouseY) {
        float frameDt = menuFrameDt;
        List<Object> entries = getFilteredMorphEntries();
        int cols = getCols();

        int rowStep = 50;

        int gridTop = scissorTopOfGrid();
        int gridBottom = getContentBottom();
        entries = entriesForPage(entries, cols, startY);

        int firstIndex = 0;
        int lastIndex = entries.size() - 1;

        int prefetchEnd = lastIndex;
        guiGraphics.m_280618_();

        // bake a few missing icons per frame
        iconCache.beginFrame(3);
        for (int i = firstIndex; i <= prefetchEnd; i++) {
            Object entry = entries.get(i);
            ResourceLocation key = MorphIconCache.keyFor(entry);
            if (key == null || iconCache.ready(key) || iconCache.knownFailed(key)) continue;
            LivingEntity previewEntity = menuEntityFor(entry);
            if (previewEntity == null) {
                iconCache.markFailed(key);
                continue;
            }
            if (!iconCache.pump(key, previewEntity)) break;
        }

        int pageScissorBottom = Math.min(getContentBottom(), startY + rowsPerPage(startY) * rowStep - 6);
        // Same top as the render pass's grid scissor, 72 plus the strip height, ending at the last
        // full row.
        guiGraphics.m_280588_(startX, scissorTopOfGrid() + recentStripHeight(),
                startX + getTotalGridWidth(), pageScissorBottom);
        boolean previewDrawn = false;
        for (int i = firstIndex; i <= lastIndex; i++) {
            Object entry = entries.get(i);
            int x = MorphMenuLayout.cardX(startX, i, cols);
            int y = MorphMenuLayout.cardY(startY, i, cols);
            if (!MorphMenuLayout.cardVisible(y, 44, gridTop, gridBottom)) continue;
            boolean isHovered = MorphMenuLayout.cardHovered(mouseX, mouseY, x, y, 44);
            // Glow is keyed by on-page index with an "m" prefix, separate from the "p" keys of
            // player cards.
            float glow = hoverGlowFor("m" + i, isHovered, frameDt);
            boolean isCurrentMorph = false;
            try {
                IMorphCapability cardCap = menuCapability();
                EntityType<?> curType = cardCap == null ? null : cardCap.getCurrentMorph();
                if (curType != null) {
                    if (entry instanceof MorphVariant cv) {
                        MorphVariant activeVariant = cardCap.getCurrentVariant();
                        // A variant card is active only when both the type and the variant key
                        // match the current ones; a plain type card is active only when its type
                        // is current and no variant is.
                        isCurrentMorph = curType == cv.getType()
                                && activeVariant != null
                                && activeVariant.getVariantKey().equals(cv.getVariantKey());
                    } else {
                        isCurrentMorph = curType == entry && cardCap.getCurrentVariant() == null;
                    }
                }
            } catch (Throwable ignored) {
                swallow("aktif-kart", entry, ignored);
            }
            boolean cardDisabled = cellWarning(entry) != null;
            drawCardFrame(guiGraphics, x, y, 44, isHovered, isCurrentMorph, glow, cardDisabled);
            drawLabelStrip(guiGraphics, x, y, 44, isHovered || glow > 0.5F, cardDisabled);
            try {
                ResourceLocation key = MorphIconCache.keyFor(entry);
                int previewBottom = MorphMenuTheme.previewBandBottom(44, false, glow);
                if (isHovered) {
                    LivingEntity hoverEntity = menuEntityFor(entry);
                    if (hoverEntity != null) {
                        LivingEntity finalEntity = hoverEntity;
                        AzureLibAnimationBridge.posePreviewIdle(finalEntity);
                        renderPreviewScaled(guiGraphics, x, y, glow, previewBottom,
                                () -> RenderHandler.renderEntityInInventory(
                                        guiGraphics, x, y, 44, finalEntity, mouseX, mouseY));
                        previewDrawn = true;
                    } else {
                        drawIconPlaceholder(guiGraphics, x, y);
                    }
                } else if (key != null && iconCache.ready(key)) {
                    iconCache.blit(guiGraphics, key, x, y, 44);
                } else if (!iconCache.knownFailed(key)) {
                    LivingEntity liveEntity = menuEntityFor(entry);
                    if (liveEntity != null) {
                        LivingEntity finalLive = liveEntity;
                        AzureLibAnimationBridge.posePreviewIdle(finalLive);
                        renderPreviewScaled(guiGraphics, x, y, glow, previewBottom,
                                () -> RenderHandler.renderEntityInInventory(
                                        guiGraphics, x, y, 44, finalLive, mouseX, mouseY));
                        previewDrawn = true;
                    } else {
                        drawIconPlaceholder(guiGraphics, x, y);
                    }
                } else {
                    drawIconPlaceholder(guiGraphics, x, y);
                }
            } catch (Throwable ignored) {
                swallow("kart-onizleme", entry, ignored);
            }
        }
        // The flush and clear run once after all cards instead of once per card, and only if any
        // live model was drawn.
        if (previewDrawn) {
            guiGraphics.m_280262_();
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
        drawMobCellOverlays(guiGraphics, entries, startX, startY, mouseX, mouseY);
    }

    /**
     * Returns the live preview entity for a grid entry, building and caching it on first use.
     * Cobblemon variants with a missing or unknown species return null and are never cached, so
     * the check repeats on each call.
     */
    private LivingEntity menuEntityFor(Object entry) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return null;
        if (entry instanceof MorphVariant variant) {
            EntityType<?> morphType = variant.getType();
            if (CobblemonSupport.isCobblemonType(morphType)) {
                String sp = CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData());
                if (sp.isEmpty() || !CobblemonSupport.isKnownSpecies(sp)) return null;
            }
            LivingEntity entity = variantEntityCache.get(variant);
            if (entity != null) return entity;
            entity = (LivingEntity) morphType.m_20615_(f_96541_.f_91073_);
            if (entity == null) return null;
            try {
                // The entity is first loaded from a seed tag built by MorphRenderScaleFix.seed
                // from the variant NBT; a failure is reported and setup continues with the
                // defaults.
                entity.m_20258_(MorphRenderScaleFix.seed(morphType, variant.getNbtData()));
            } catch (Throwable ignored) {
                swallow("varyant-onbellek", variant, ignored);
            }

            setupMenuEntity(entity, morphType);

            try {
                CompoundTag nbt = variant.getNbtData();
                // A baby variant sets the baby state on ageable mobs before the variant is
                // applied.
                if (nbt.m_128471_("IsBaby") && entity instanceof AgeableMob ageable)
                    ageable.m_6863_(true);
                if (morphType == EntityType.f_20521_ && nbt.m_128441_("Color")) {
                    int colorId = nbt.m_128451_("Color");
                    // shulker color has no public setter
                    try {
                        // The shulker color field is written by reflection under its declared
                        // name; any failure is reported and the rest of the setup still runs.
                        Field dyeField = Shulker.class.getDeclaredField("f_103851_");
                        dyeField.setAccessible(true);
                        dyeField.set(entity, DyeColor.m_41053_(colorId));
                    } catch (Throwable ignored) {
                        swallow("varyant-onbellek", variant, ignored);
                    }
                }
            } catch (Throwable e) {
                swallow("varyant-onbellek", variant, e);
            }
            try {
                MorphVariantHandler.applyVariantToEntity(entity, morphType, variant.getNbtData());
            } catch (Throwable e) {
                swallow("varyant-onbellek", variant, e);
            }

            McaSupport.ensureDefaultLook(entity);
            MorphRenderScaleFix.clearDamageState(entity);
            BookDragonGenotype.ensure(entity);
            // Cached even when some setup steps failed, so a partial preview is reused instead of
            // rebuilt every frame.
            variantEntityCache.put(variant, entity);
            return entity;
        }
        if (entry instanceof EntityType<?> morphType) {
            LivingEntity entity = entityCache.get(morphType);
            if (entity != null) return entity;
            // Plain types skip the variant steps; a null result from m_20615_ returns null and
            // caches nothing.
            entity = (LivingEntity) morphType.m_20615_(f_96541_.f_91073_);
            if (entity == null) return null;
            MorphRenderScaleFix.applyTo(entity);
            setupMenuEntity(entity, morphType);
            BookDragonGenotype.ensure(entity);
            McaSupport.ensureDefaultLook(entity);
            entityCache.put(morphType, entity);
            return entity;
        }
        return null;
    }

    /**
     * A faint box with a "?" over the preview band, used while no model or icon is available.
     */
    private void drawIconPlaceholder(GuiGraphics guiGraphics, int x, int y) {
        int bottom = y + MorphMenuTheme.previewBandBottom(44, false, 0f);
        guiGraphics.m_280509_(x + 6, y + 6, x + 44 - 6, bottom, 0x28FFFFFF);
        guiGraphics.m_280056_(
                this.f_96547_, "?", x + 22 - 2, (y + 6 + bottom) / 2 - 4,
                0x66AAAAAA, false);
    }

    /**
     * Second pass over the page's cards, drawn after the models. It reads the glow without
     * advancing it, then draws the favorite star, tooltip, variant marker, veil, label, soul
     * overlay, warning badge and current-morph frame for each card; one failing card is reported
     * and skipped.
     */
    private void drawMobCellOverlays(GuiGraphics guiGraphics, List<Object> entries, int startX, int startY, int mouseX, int mouseY) {
        IMorphCapability cap = menuCapability();
        int cols = getCols();
        int rowStep = 50;
        int gridTop = scissorTopOfGrid();
        int gridBottom = getContentBottom();
        int firstIndex = 0;
        int lastIndex = entries.size() - 1;
        for (int i = firstIndex; i <= lastIndex; i++) {
            Object entry = entries.get(i);
            int x = MorphMenuLayout.cardX(startX, i, cols);
            int y = MorphMenuLayout.cardY(startY, i, cols);
            if (!MorphMenuLayout.cardVisible(y, 44, gridTop, gridBottom)) continue;
            boolean isHovered = MorphMenuLayout.cardHovered(mouseX, mouseY, x, y, 44);
            float glow = hoverGlow.getOrDefault("m" + i, 0F);
            try {

                EntityType<?> morphType;
                String displayName;
                if (entry instanceof MorphVariant variant) {
                    morphType = variant.getType();
                    displayName = variant.getDisplayName();
                } else {
                    // Every entry that is not a variant is treated as an EntityType here.
                    morphType = (EntityType<?>) entry;
                    displayName = morphType.m_20676_().getString();
                }
                boolean isFav = cap != null && isEntryFavorite(cap, entry);
                if (isFav)
                    guiGraphics.m_280488_(f_96547_, "★", x + 44 - 8, y + 2, 0xFFFF00);
                if (isHovered) {
                    List<Component> tipLines = new ArrayList<>();
                    String warnText = cellWarning(entry);
                    if (warnText != null)
                        tipLines.add(Component.m_237113_("⚠ " + warnText)
                                .m_130940_(ChatFormatting.GOLD));
                    // Cobblemon variants get a dex-numbered title: dex 25 becomes "#025 " ahead of
                    // the name, and a dex of 0 or less adds no prefix.
                    if (entry instanceof MorphVariant hoverVariant && CobblemonSupport.isCobblemonType(morphType)) {
                        String sp = CobblemonSupport.speciesIdFromEntityNbt(hoverVariant.getNbtData());
                        int dex = CobblemonSupport.pokedexNumber(sp);
                        tipLines.add(Component.m_237113_((dex > 0 ? "#" + String.format("%03d", dex) + " " : "") + displayName)
                                .m_130940_(ChatFormatting.WHITE));
                        CompoundTag pkmnTip = hoverVariant.getNbtData() != null ? hoverVariant.getNbtData().m_128469_("Pokemon") : null;
                        StringBuilder cobInfo = new StringBuilder();
                        // Level and shiny state are read from the variant's "Pokemon" compound; a
                        // level of 0 or less is left out.
                        if (pkmnTip != null) {
                            int lvl = pkmnTip.m_128451_("Level");
                            if (lvl > 0) cobInfo.append("Lv. ").append(lvl);
                            if (pkmnTip.m_128471_("Shiny")) {
                                if (cobInfo.length() > 0) cobInfo.append("  ");
                                cobInfo.append("✨ Shiny");
                            }
                        }
                        Set<String> cobTypes = CobblemonSupport.elementalTypes(sp);
                        if (!cobTypes.isEmpty()) {
                            if (cobInfo.length() > 0) cobInfo.append("  ");
                            boolean first = true;
                            for (String t : cobTypes) {
                                if (!first) cobInfo.append("/");
                                first = false;
                                // Each type name is capitalized and joined with "/", so "fire" and
                                // "flying" show as "Fire/Flying".
                                cobInfo.append(Character.toUpperCase(t.charAt(0))).append(t.substring(1));
                            }
                        }
                        if (cobInfo.length() > 0)
                            tipLines.add(Component.m_237113_(cobInfo.toString()).m_130940_(ChatFormatting.GOLD));
                    } else {
                        tipLines.add(Component.m_237113_(displayName).m_130940_(ChatFormatting.WHITE));
                    }
                    try {
                        String abilityName = resolveHoverAbilityName(morphType, entry instanceof MorphVariant vv ? vv : null);
                        if (abilityName != null && !abilityName.isEmpty())
                            tipLines.add(Component.m_237113_(abilityName).m_130940_(ChatFormatting.AQUA));
                    } catch (Throwable ignored) {
                        swallow("kart-onizleme", entry, ignored);
                    }
                    try {
                        if (f_96541_ != null && f_96541_.f_91074_ != null) {
                            long cd = resolveHoverCooldownMs(f_96541_.f_91074_, morphType, entry instanceof MorphVariant vv2 ? vv2 : null);
                            if (cd > 0) {
                                // Whole seconds, truncated: 2500 ms shows as "2s", and anything
                                // under a second left shows as "0s".
                                tipLines.add(Component.m_237113_("Cooldown: " + (cd / 1000) + "s")
                                        .m_130940_(ChatFormatting.GRAY));
                            }
                        }
                    } catch (Throwable ignored) {
                        swallow("kart-onizleme", entry, ignored);
                    }
                    tipLines.add(isFav
                            ? Component.m_237110_("morph.gui.fav_hint", KeyBindings.FAVORITE_KEY.m_90863_())
                            : Component.m_237110_("morph.gui.fav_hint_add", KeyBindings.FAVORITE_KEY.m_90863_()));
                    favTooltipText = tipLines;
                }

                // Cobblemon types never get the marker, matching openPopupForEntry, which refuses
                // to open a popup for them.
                if (cap != null && !CobblemonSupport.isCobblemonType(morphType)) {
                    boolean hasMultipleVariants = variantEntriesMemo(cap, morphType).size() > 1;
                    if (hasMultipleVariants) {

                        int dotsX = isFav
                                ? x + 44 - 16
                                : x + 44 - 8;
                        guiGraphics.m_280488_(f_96547_, "⋮", dotsX, y + 2, 0xAAAAFF);
                    }
                }

                boolean cardDisabled = cellWarning(entry) != null;
                drawDisabledVeil(guiGraphics, x, y, 44, glow);
                drawFittedLabel(guiGraphics, displayName,
                        x + 22,
                        y + 44 - 10, 40,
                        cardDisabled ? MorphMenuTheme.LABEL_TEXT_DISABLED
                                : isHovered ? MorphMenuTheme.LABEL_TEXT_HOVER : MorphMenuTheme.LABEL_TEXT);
                drawSoulOverlay(guiGraphics, entry, x, y);

                drawCellWarning(guiGraphics, entry, x, y);
                boolean isCurrent = false;
                if (cap != null) {
                    EntityType<?> cur = cap.getCurrentMorph();
                    if (cur != null) {
                        if (entry instanceof MorphVariant v) {
                            MorphVariant cv = cap.getCurrentVariant();
                            isCurrent = cur == v.getType()
                                    && cv != null
                                    && cv.getVariantKey().equals(v.getVariantKey());
                        } else {
                            isCurrent = cur == entry && cap.getCurrentVariant() == null;
                        }
                    }
                }
                if (isCurrent) {
                    guiGraphics.m_280509_(x, y, x + 44, y + 2, 0xFFFFD700);
                    guiGraphics.m_280509_(x, y + 44 - 2, x + 44, y + 44, 0xFFFFD700);
                    guiGraphics.m_280509_(x, y, x + 2, y + 44, 0xFFFFD700);
                    guiGraphics.m_280509_(x + 44 - 2, y, x + 44, y + 44, 0xFFFFD700);
                    guiGraphics.m_280488_(f_96547_, "▶", x + 2, y + 2, 0xFFFFD700);
                }
            } catch (Throwable e) {
                swallow("kart-onizleme", entry, e);
            }
        }
    }

    /**
     * Draws the player page. Fake players are fetched from the cache or built on demand, rendered
     * through renderPreviewScaled, and the text overlays follow in drawPlayerCellOverlays.
     */
    private void renderPlayerMorphs(GuiGraphics guiGraphics, int startX, int startY, int mouseX, int mouseY) {
        float frameDt = menuFrameDt;
        List<PlayerMorphData> playerMorphs = entriesForPage(getFilteredPlayerMorphs(), getCols(), startY);
        boolean previewDrawn = false;

        for (int i = 0; i < playerMorphs.size(); i++) {
            PlayerMorphData playerData = playerMorphs.get(i);
            int x = MorphMenuLayout.cardX(startX, i, getCols());
            int y = MorphMenuLayout.cardY(startY, i, getCols());
            if (!MorphMenuLayout.cardVisible(y, 44, scissorTopOfGrid(), getContentBottom()))
                continue;
            boolean isHovered = MorphMenuLayout.cardHovered(mouseX, mouseY, x, y, 44);
            // Glow keys use a "p" prefix, so player and mob slots at the same index animate
            // independently.
            float glow = hoverGlowFor("p" + i, isHovered, frameDt);

            if (isHovered) {
                guiGraphics.m_280509_(x, y, x + 44, y + 44, 0x90555555);
                guiGraphics.m_280509_(x + 1, y + 1, x + 44 - 1, y + 44 - 1, 0x80000000);
            } else {
                guiGraphics.m_280509_(x, y, x + 44, y + 44, 0x70303030);
                guiGraphics.m_280509_(x + 1, y + 1, x + 44 - 1, y + 44 - 1, 0x80000000);
            }
            try {
                FakePlayerEntry entry = playerCache.get(playerData);
                if (entry == null) entry = buildPlayerScene(playerData);

                if (entry != null) {
                    AbstractClientPlayer fakePlayer = entry.fakePlayer;
                    renderPreviewScaled(guiGraphics, x, y, glow,
                            MorphMenuTheme.previewBandBottom(44, false, glow),
                            () -> RenderHandler.renderEntityInInventory(
                                    guiGraphics, x, y, 44, fakePlayer, mouseX, mouseY));
                    previewDrawn = true;
                }
            } catch (Throwable ignored) {
                swallow("oyuncu-kart", playerData, ignored);
            }
            drawCardFrame(guiGraphics, x, y, 44, isHovered, false, glow, false);
            drawLabelStrip(guiGraphics, x, y, 44, isHovered || glow > 0.5f, false);

        }
        // As with mob cards, the flush and clear happen once after the whole page.
        if (previewDrawn) {
            guiGraphics.m_280262_();
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
        drawPlayerCellOverlays(guiGraphics, playerMorphs, startX, startY, mouseX, mouseY);
    }

        // Morph capability of the local player, or null when there is no player.
        private IMorphCapability menuCapability() {
            if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return null;
            return this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        }

    // Draws favorite star, tooltip, warning, label and current-morph frame over player cells.
    private void drawPlayerCellOverlays(GuiGraphics guiGraphics, List<PlayerMorphData> playerMorphs,
                                        int startX, int startY, int mouseX, int mouseY) {
        IMorphCapability cap = menuCapability();
        for (int i = 0; i < playerMorphs.size(); i++) {
            PlayerMorphData playerData = playerMorphs.get(i);
            int x = MorphMenuLayout.cardX(startX, i, getCols());
            int y = MorphMenuLayout.cardY(startY, i, getCols());
            if (!MorphMenuLayout.cardVisible(y, 44, scissorTopOfGrid(), getContentBottom())) continue;
            boolean isHovered = MorphMenuLayout.cardHovered(mouseX, mouseY, x, y, 44);

            // Per-cell guard: one failing overlay must not break the rest of the frame.
            try {
                boolean isFav = cap != null && cap.isFavorite(playerData);

                // Favorite marker
                if (isFav) {
                    guiGraphics.m_280488_(this.f_96547_, "\u2605",
                            x + 44 - 8, y + 2, 0xFFFF00);
                }

                // Favorite tooltip, stored and drawn later.
                if (isHovered) {
                    List<Component> tipLines = new ArrayList<>();
                    tipLines.add(Component.m_237113_(playerData.getPlayerName()).m_130940_(ChatFormatting.WHITE));
                    tipLines.add(isFav
                            ? Component.m_237110_("morph.gui.fav_hint", new Object[]{KeyBindings.FAVORITE_KEY.m_90863_()})
                            : Component.m_237110_("morph.gui.fav_hint_add", new Object[]{KeyBindings.FAVORITE_KEY.m_90863_()}));
                    this.favTooltipText = tipLines;
                }

                drawCellWarning(guiGraphics, playerData, x, y);

                // Label
                String name = playerData.getPlayerName();
                drawFittedLabel(guiGraphics, name, x + 22, y + 44 - 10, 40,
                        isHovered ? MorphMenuTheme.LABEL_TEXT_HOVER : MorphMenuTheme.LABEL_TEXT);

                // Current morph indicator
                boolean isCurrent = false;
                if (cap != null) {
                    PlayerMorphData cur = cap.getCurrentPlayerMorph();
                    // The current player morph is compared by UUID, so a changed name still marks
                    // the card.
                    isCurrent = (cur != null && cur.getPlayerUUID().equals(playerData.getPlayerUUID()));
                }
                if (isCurrent) {
                    guiGraphics.m_280509_(x, y, x + 44, y + 2, 0xFFFFD700);
                    guiGraphics.m_280509_(x, y + 44 - 2, x + 44, y + 44, 0xFFFFD700);
                    guiGraphics.m_280509_(x, y, x + 2, y + 44, 0xFFFFD700);
                    guiGraphics.m_280509_(x + 44 - 2, y, x + 44, y + 44, 0xFFFFD700);
                    guiGraphics.m_280488_(this.f_96547_, "\u25B6",
                            x + 2, y + 2, 0xFFFFD700);
                }
            } catch (Throwable ignored) { swallow("oyuncu-etiket", playerData, ignored); }
        }
    }

    private void renderClippedEntity(GuiGraphics guiGraphics, int x, int y, Runnable entityRender) {
        // 1. Enable scissor test
        guiGraphics.m_280588_(x, y, x + 44, y + 44);

        // 2. Render entity
        entityRender.run();

        // 3. Disable scissor
        guiGraphics.m_280618_();

        // Flush and clear depth so each cell renders on its own.
        guiGraphics.m_280262_();
        RenderSystem.clear(256, Minecraft.f_91002_);
    }

    /** Clips the cell-height preview without clearing previous content. */
    private void renderPreviewClipped(GuiGraphics guiGraphics, int x, int y, Runnable entityRender) {
        guiGraphics.m_280588_(x, y, x + 44, y + 44);
        entityRender.run();
        guiGraphics.m_280618_();
    }

    /**
     * Renders the preview scaled up on hover, around the cell's hover pivot
     * and the model's bottom.
     */
    private void renderPreviewScaled(GuiGraphics guiGraphics, int x, int y, float glow,
                                     int bottomOfModel, Runnable entityRender) {
        float scale = MorphMenuTheme.hoverScale(glow);
        if (scale <= 1.0f) {
            renderPreviewClipped(guiGraphics, x, y, entityRender);
            return;
        }
        float pivotY = y + MorphMenuTheme.hoverPivotY(44, glow);
        float baseY = y + bottomOfModel;
        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();
        try {
            pose.m_252880_(x + 22.0f, pivotY, 0.0f);
            pose.m_85841_(scale, scale, 1.0f);
            pose.m_252880_(-(x + 22.0f), -baseY, 0.0f);
            renderPreviewClipped(guiGraphics, x, y, entityRender);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Draws text centred at centerX, shrunk to maxWidth, and caches the measurement by width and
     * text. The scale is min(1, maxWidth / width); the text is drawn at -width / 2 inside the
     * scaled pose so its centre stays at centerX.
     */
    private void drawFittedLabel(GuiGraphics guiGraphics, String text,
                                 int centerX, int y, int maxWidth, int color) {
        // No cell labels while the release dialog is open.
        if (releasePanelOpen) return;
        if (text == null || text.isEmpty() || maxWidth <= 0) return;
        String cacheKey = maxWidth + "|" + text;
        FittedLabel fit = fittedLabelCache.get(cacheKey);
        if (fit == null) {
            String drawText = text;
            int measured = this.f_96547_.m_92895_(drawText);
            float fitScale = Math.min(1.0f, (float) maxWidth / (float) measured);
            // Avoid tiny labels: trim the source text, then scale subtly (min 0.62).
            if (fitScale < 0.62f) {
                String cut = drawText;
                int limit = (int) (maxWidth / 0.62f);
                while (cut.length() > 1 && this.f_96547_.m_92895_(cut + "\u2026") > limit) {
                    cut = cut.substring(0, cut.length() - 1);
                }
                drawText = (cut.length() < drawText.length()) ? (cut + "\u2026") : cut;
                measured = this.f_96547_.m_92895_(drawText);
                // A measured width of 0 falls back to scale 1 so the division cannot produce
                // infinity.
                fitScale = measured <= 0 ? 1.0f : Math.min(1.0f, (float) maxWidth / (float) measured);
            }
            if (fittedLabelCache.size() > 2048) fittedLabelCache.clear();
            fit = new FittedLabel(drawText, measured, fitScale);
            fittedLabelCache.put(cacheKey, fit);
        }
        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();
        pose.m_85837_(centerX, y, 0.0);
        pose.m_85841_(fit.scale, fit.scale, 1.0f);
        guiGraphics.m_280056_(this.f_96547_, fit.text, -fit.width / 2, 0, color, true);
        pose.m_85849_();
    }

    /**
     * Ability name shown in the cell hover tooltip: the translated dragon ability
     * label for bookofdragons types, the species ability for Cobblemon types,
     * otherwise null.
     */
    private String resolveHoverAbilityName(EntityType<?> type, MorphVariant variant) {
        if (type == null) return null;
        try {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (key == null) return null;
            String ns = key.m_135827_();
            String species = key.m_135815_();
            if (ns.equals("bookofdragons")) {
                String label = DragonMorphPolicy.abilityLabel(ns, species, false);
                // Resolve translation key to human text with safe fallback.
                if (label != null && !label.isEmpty()) {
                    try {
                        // A throwing translation lookup falls back to the raw label key.
                        return I18n.m_118938_(label);
                    } catch (Throwable t) {
                        return label;
                    }
                }
            }
            if (ns.equals("cobblemon") || CobblemonSupport.isCobblemonType(type)) {
                String sp = variant != null ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData()) : "";
                if (sp != null && !sp.isEmpty()) {
                    String ab = CobblemonSupport.speciesAbilityName(sp);
                    // An empty ability name is turned into null so the tooltip adds no blank line.
                    return (ab != null && !ab.isEmpty()) ? ab : null;
                }
                return null;
            }
            return null;
        } catch (Throwable ignored) {
            swallow("yetenek-etiketi", type, ignored);
            return null;
        }
    }

    /**
     * Remaining ability cooldown for the hover tooltip. Checks "default", the
     * entity path and, for Cobblemon types, the species cooldown keys, and
     * returns the largest remaining time in ms (0 when ready or unknown).
     */
    private long resolveHoverCooldownMs(Player player, EntityType<?> type,
                                        MorphVariant variant) {
        if (player == null || type == null) return 0L;
        try {
            ResourceLocation key =
                    ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (key == null) return 0L;
            // "default" and the entity path are always queried; Cobblemon species add their
            // routing keys as well.
            List<String> candidates = new ArrayList<>();
            candidates.add("default");
            candidates.add(key.m_135815_());
            if (key.m_135827_().equals("cobblemon")
                    || CobblemonSupport.isCobblemonType(type)) {
                String sp = variant != null ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData()) : "";
                if (sp != null && !sp.isEmpty()) {
                    try { candidates.addAll(
                            MorphAbilityRouting.cooldownKeys(sp)); }
                    catch (Throwable ignored) { swallow("ipucu-cooldown", type, ignored); }
                }
            }
            long best = 0L;
            for (String k : candidates) {
                try {
                    long r = MorphManager.getAbilityCooldownRemaining(
                            player.m_20148_(), k);
                    // The largest remaining time over all keys wins, so one active cooldown is
                    // enough to show a value.
                    if (r > best) best = r;
                } catch (Throwable ignored) { swallow("ipucu-cooldown", type, ignored); }
            }
            return best;
        } catch (Throwable ignored) {
            swallow("ipucu-cooldown", type, ignored);
            return 0L;
        }
    }

    // Text for the sort button.
    private String sortLabel() {
        switch (sortMode) {
            case 1:  return "Sort: Z-A";
            case 2:  return "Sort: Favorites";
            case 3:  return "Sort: Recent";
            case 4:  return "Sort: By mod";
            default: return "Sort: A-Z";
        }
    }

    /**
     * Prepares a newly created entity for GUI rendering: it sets flags and a tick counter, strips
     * shulker attachment data, gives it a zero-size bounding box and zeroes position and rotation
     * fields. Every step is guarded, and a failure anywhere leaves the remaining fields untouched.
     */
    private static void setupMenuEntity(LivingEntity entity, EntityType<?> type) {
        try {
            entity.m_20242_(true);
            entity.m_20331_(true);
            entity.f_19794_ = true;
            entity.f_19797_ = 0;
            entity.m_146867_();

            // Shulker: strip the attach position and close the shell for the preview.
            if (type == EntityType.f_20521_) {
                try {
                    // The shulker is saved to a tag, the attach fields removed, "Peek" set to 0,
                    // and the tag loaded back, which is how these fields are changed here.
                    CompoundTag tag = new CompoundTag();
                    entity.m_20240_(tag);
                    tag.m_128473_("AttachFace");
                    tag.m_128473_("APX");
                    tag.m_128473_("APY");
                    tag.m_128473_("APZ");
                    tag.m_128344_("Peek", (byte) 0);
                    entity.m_20258_(tag);
                } catch (Throwable ignored) { swallow("oyuncu-onbellek", entity, ignored); }
            }
            try {
                entity.m_20011_(new AABB(0, 0, 0, 0, 0, 0));
            } catch (Throwable ignored) { swallow("oyuncu-onbellek", entity, ignored); }

            // Reset position, rotations and animation state.
            entity.m_6034_(0.0D, 0.0D, 0.0D);
            entity.m_146922_(0.0f);
            entity.f_19859_ = 0.0f;
            entity.f_20883_ = 0.0f;
            entity.f_20884_ = 0.0f;
            entity.f_20885_ = 0.0f;
            entity.f_20886_ = 0.0f;
            entity.m_146926_(0.0f);
            entity.f_19860_ = 0.0f;
            entity.f_20913_ = 0;
            entity.f_20921_ = 0.0f;
        } catch (Exception ignored) {
        }
    }

    // Keeps the tooltip anchor high enough that the tooltip stays above the
    // content bottom, but never above y = 88.
    private int clampTooltipAnchorY(int mouseY, int lineCount) {
        // Example: content bottom 300 and 3 lines give a 30-px tip and maxY = 300 - 3 - 30 + 12 =
        // 279, so a cursor at 290 is lifted to 279; with a content bottom of 100 the anchor rises
        // only as far as 88.
        int tipH = Math.max(10, Math.max(1, lineCount) * 10);     // 10px per line
        int maxY = getContentBottom() - 3 - tipH + 12;
        return Math.min(mouseY, Math.max(88, maxY));
    }

    // Top edge of the grid's scissor region.
    private int scissorTopOfGrid() { return 72; }

    @Override
    public void m_86600_() {
        super.m_86600_();

        // Debounce search: filter recompute only after typing stops.
        if (pendingSearchText != null && System.currentTimeMillis() >= searchApplyAt) {
            searchText = pendingSearchText;
            pendingSearchText = null;
            invalidateFilter();
        }
    }

    @Override
    public void m_7861_() {
        // Runs whenever another screen, or none, replaces this one. Cleanup runs before super;
        // each cached preview entity has m_146870_ called on it before its map is cleared.
        this.iconCache.close();
        this.fittedLabelCache.clear();
        this.pendingSearchText = null;
        // Drop cached entry lists.
        this.mobEntriesFrameCache.invalidate();
        this.playerEntriesFrameCache.invalidate();
        // shared preview caches
        RenderHandler.clearPreviewCaches();
        // Clean up entity caches
        for (LivingEntity entity : entityCache.values()) {
            if (entity != null) {
                // m_146870_ is called on each cached entity before its map is cleared, since the
                // caches are per instance and a reopen builds new entities.
                entity.m_146870_();
            }
        }
        entityCache.clear();
        for (LivingEntity entity : variantEntityCache.values()) {
            if (entity != null) {
                entity.m_146870_();
            }
        }
        variantEntityCache.clear();
        for (FakePlayerEntry entry : playerCache.values()) {
            if (entry != null && entry.fakePlayer != null) {
                entry.fakePlayer.m_146870_();
            }
        }
        playerCache.clear();
        // Cleanup runs before super, so nothing in super can see a half-released preview.
        super.m_7861_();
    }

    // Soul ledger id of a menu entry, or null when it has none.
    private static String morphIdOf(Object entry) {
        EntityType<?> type = null;
        if (entry instanceof MorphVariant variant) {
            type = variant.getType();
        } else if (entry instanceof EntityType<?> raw) {
            type = raw;
        }
        if (type == null) return null;
        // Player entries have no type, so they get null here and all soul logic skips them; an
        // empty ledger id also becomes null.
        String id = SoulLedger.idOf(type);
        return id.isEmpty() ? null : id;
    }

    private static String entryName(Object entry) {
        // Uses the same naming as MorphMenuFilter, so the release dialog title matches how the
        // grid names the entry.
        return MorphMenuFilter.name(ScreenRegistry.INSTANCE, entry);
    }

    // Action bar message plus a click sound.
    private void notifyAction(Component message) {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(message, true);
            // Playing the sound may fail without affecting the message already shown.
            try {
                this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12507_, 1.0f, 1.0f);
            } catch (Throwable ignored) {
            }
        }
    }

    // Ban-mode frame, depleted cross and soul drop for a cell.
    private void drawSoulOverlay(GuiGraphics guiGraphics, Object entry, int x, int y) {
        String id = morphIdOf(entry);
        if (id == null) return;
        int count = SoulClient.countFor(id);
        boolean banned = SoulClient.banned(id);
        boolean depleted = SoulClient.depleted(id);
        // In ban mode the frame shows the state after confirming: ids to be banned, pending or
        // already banned and not marked for removal, get one color; banned ids marked for
        // unbanning get another; unselected unbanned ids get none.
        if (banMode) {
            boolean willBan = banPending.contains(id) || (banned && !banRemove.contains(id));
            boolean willUnban = banned && banRemove.contains(id);
            int color = willUnban ? -19712 : (willBan ? -50373 : 0);
            if (color != 0) {
                guiGraphics.m_280509_(x, y, x + 44, y + 2, color);
                guiGraphics.m_280509_(x, y + 44 - 2, x + 44, y + 44, color);
                guiGraphics.m_280509_(x, y, x + 2, y + 44, color);
                guiGraphics.m_280509_(x + 44 - 2, y, x + 44, y + 44, color);
            }
        }
        // A depleted card that is not banned gets a dark veil and a cross; a banned card shows its
        // ban state instead.
        if (depleted && !banned) {
            guiGraphics.m_280509_(x + 1, y + 1, x + 44 - 1, y + 44 - 1, -1728053248);
            guiGraphics.m_280056_(this.f_96547_, "\u00d7", x + 22 - 3, y + 22 - 6, -43691, true);
        }
        // The soul drop only appears with at least one soul and no depletion, the same condition
        // the release hotspot in m_6375_ relies on.
        if (count > 0 && !depleted) {
            drawSoulDrop(guiGraphics, x + 2, y + 11);
        }
    }

    // Small pixel orb with three orbiting sparks and a pulsing core.
    private void drawSoulDrop(GuiGraphics g, int x, int y) {
        int cx = x + 4;
        int cy = y + 5;
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int d2 = dx * dx + dy * dy;
                if (d2 <= 20) {
                    // Squared distance up to 20 forms the orb, in three shades by distance: 13 and
                    // above, 5 to 12, and below 5.
                    int color = d2 >= 13 ? -13722922 : (d2 >= 5 ? -10233353 : -4590337);
                    g.m_280509_(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
                }
            }
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Sparks advance 1/900 rad per millisecond, one full turn in about 5.65 s, and sit a
            // third of a turn apart.
            double phase = now / 900.0 + i * 2.0943951023931953; // 2*PI/3 apart
            int sx = cx + (int) Math.round(Math.cos(phase) * 3.0);
            int sy = cy + (int) Math.round(Math.sin(phase) * 3.0);
            g.m_280509_(sx, sy, sx + 1, sy + 1, i == 0 ? -1 : -3540993);
        }
        // The pulse is 1 or 2 px wide depending on the sign of a sine wave with a period of about
        // 1.63 s.
        int pulse = 1 + (int) Math.round((Math.sin(now / 260.0) + 1.0) * 0.5);
        g.m_280509_(cx - pulse / 2, cy - pulse / 2, cx - pulse / 2 + pulse, cy - pulse / 2 + pulse, -1507841);
    }

    // Opens the release dialog, preselecting the stored soul matching the entry's variant.
    private void openReleasePanel(Object entry, String id) {
        // The wanted variant is a copy, so editing it later cannot change the card's variant.
        CompoundTag wanted = entry instanceof MorphVariant variant && variant.getNbtData() != null
                ? variant.getNbtData().m_6426_() : new CompoundTag();
        releaseChoices.clear();
        releaseChoiceIndex = 0;
        int first = 0;
        // The last stored soul whose variant equals the wanted one becomes the preselected choice;
        // without a match the first choice is used.
        for (SoulStore.SoulEntry candidate : SoulClient.entries()) {
            if (!candidate.id().equals(id)) continue;
            releaseChoices.add(candidate);
            if (wanted.equals(candidate.variant())) {
                first = releaseChoices.size() - 1;
            }
        }
        releaseId = id;
        releaseChoiceIndex = first;
        releaseAmount = 1;
        releasePanelOpen = true;
        releaseModeOpen = false;
        // Without any stored entry for this id the dialog still opens, with the card's own variant
        // and a maximum of 1.
        if (releaseChoices.isEmpty()) {
            releaseVariant = wanted;
            releaseName = entryName(entry);
            releaseMax = 1;
        } else {
            applyReleaseChoice();
        }
    }

    /**
     * Copies the chosen soul into the dialog fields. The index is clamped first, the maximum is
     * its count but at least 1, and the amount is clamped into range: an amount of 5 moving to a
     * soul with count 3 becomes 3.
     */
    private void applyReleaseChoice() {
        if (releaseChoices.isEmpty()) return;
        int i = Math.max(0, Math.min(releaseChoiceIndex, releaseChoices.size() - 1));
        releaseChoiceIndex = i;
        SoulStore.SoulEntry chosen = releaseChoices.get(i);
        releaseVariant = chosen.variant() == null ? new CompoundTag() : chosen.variant().m_6426_();
        releaseName = releaseChoiceLabel(chosen);
        releaseMax = Math.max(1, chosen.count());
        releaseAmount = Math.min(Math.max(1, releaseAmount), releaseMax);
    }

    /**
     * Registered types are named through MorphVariant with the stored NBT; an unknown or
     * unparseable id falls back to SoulLedger's name built from the stored JSON and id.
     */
    private static String releaseChoiceLabel(SoulStore.SoulEntry entry) {
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(entry.id());
            EntityType<?> type = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (type != null) {
                CompoundTag nbt = entry.variant() == null ? new CompoundTag() : entry.variant().m_6426_();
                return new MorphVariant(type, nbt).getDisplayName();
            }
        } catch (Throwable ignored) {
        }
        return SoulLedger.nameComponent(entry.nameJson(), entry.id()).getString();
    }

    /**
     * A choice row is only shown when more than one stored soul shares the id.
     */
    private boolean releaseHasChoices() {
        return releaseChoices.size() > 1;
    }

    /**
     * The dialog is 112 px tall with the choice row and 92 without; the amount row moves between y
     * + 58 and y + 35 and the buttons between y + 84 and y + 66.
     */
    private int releasePanelHeight() {
        return releaseHasChoices() ? 112 : 92;
    }

    private int releaseAmountY(int y) {
        return y + (releaseHasChoices() ? 58 : 35);
    }

    private int releaseButtonsY(int y) {
        return y + (releaseHasChoices() ? 84 : 66);
    }

    // {x, y, width, height} of the centered release dialog.
    private int[] releasePanelBox() {
        int w = 244;
        int h = releasePanelHeight();
        return new int[]{(this.f_96543_ - w) / 2, (this.f_96544_ - h) / 2, w, h};
    }

    /**
     * All positions here are repeated in handleReleasePanelClick, so both must change together.
     * The buttons are All (46 wide), Release (106 wide, primary) and Cancel (54 wide); Release
     * only opens the mode picker.
     */
    private void drawReleasePanel(GuiGraphics g) {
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
            // The counter is one-based and the whole label is trimmed to 70 px less than the
            // dialog width.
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
     * The mode picker is a fixed 244 by 106 box centred on screen, independent of the amount
     * dialog's height.
     */
    private int[] releaseModeBox() {
        int w = 244, h = 106;
        return new int[]{ (f_96543_ - w) / 2, (f_96544_ - h) / 2, w, h };
    }

    /**
     * A 26 by 20 button with a 1-px border and a centred label; the click tests use the same size.
     */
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

    /**
     * Clicks more than 2 px outside the dialog close it; any click inside is consumed even when it
     * hits nothing. The choice arrows wrap around, so from index 0 with 3 choices the left arrow
     * goes to 2.
     */
    private void handleReleasePanelClick(double mx, double my) {
        if (releaseModeOpen) { handleReleaseModeClick(mx, my); return; }
        int[] b = releasePanelBox();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        if (mx < x || mx > x + w || my < y - 2 || my > y + h + 2) {
            releasePanelOpen = false;
            return;
        }
        if (releaseHasChoices()) {
            if (inside(mx, my, x + 8, y + 33, 26, 20)) {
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
            // The amount steppers clamp to 1 to releaseMax; All only sets the amount to the
            // maximum and does not send anything.
            releaseAmount = Math.max(1, releaseAmount - 1);
            return;
        }
        if (inside(mx, my, x + w - 52, ay, 26, 20)) {
            releaseAmount = Math.min(releaseMax, releaseAmount + 1);
            return;
        }
        int by = releaseButtonsY(y);
        if (inside(mx, my, x + 12, by, 46, 20)) {
            releaseAmount = releaseMax;
            return;
        }
        if (inside(mx, my, x + 66, by, 106, 20)) {
            releaseModeOpen = true;
            return;
        }
        if (inside(mx, my, x + 178, by, 54, 20)) releasePanelOpen = false;
    }

    /**
     * Half-open test: the right and bottom edges are outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * A click outside the picker only closes the picker and returns to the amount dialog; the two
     * mode buttons send the release.
     */
    private void handleReleaseModeClick(double mx, double my) {
        int[] b = releaseModeBox();
        int x = b[0], y = b[1], w = b[2];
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

    /**
     * Sends action 0 with the id, chosen variant, amount and mode flag, then closes both steps of
     * the dialog.
     */
    private void sendRelease(boolean bound) {
        NetworkHandler.CHANNEL.sendToServer(
            new SoulActionPacket(0, releaseId, releaseVariant,
                releaseAmount, bound));
        releaseModeOpen = false;
        releasePanelOpen = false;
    }

    /// Confirm (check) / discard (cross) buttons shown while ban mode is armed.
    private int banCheckX() { return f_96543_ - 104; }

    private int banCrossX() { return f_96543_ - 72; }

    /**
     * The count covers both pending bans and pending unbans. The text is only drawn when it starts
     * more than 118 px right of the screen centre; the two buttons are always drawn.
     */
    private void drawBanRow(GuiGraphics g) {
        int y = 54;
        int n = banPending.size() + banRemove.size();
        Component txt = Component.m_237110_("morph.souls.ban_confirm", n);
        int tw = f_96547_.m_92852_(txt);
        int tx = f_96543_ - 110 - tw;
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
        // The step count is the longer axis length and each step draws a 2 by 2 square; (7, 10) to
        // (11, 14) takes 4 steps and draws 5 squares.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) { g.m_280509_(x1, y1, x1 + 2, y1 + 2, c); return; }
        for (int i = 0; i <= steps; i++) {
            int px = x1 + Math.round((float) (x2 - x1) * i / steps);
            int py = y1 + Math.round((float) (y2 - y1) * i / steps);
            g.m_280509_(px, py, px + 2, py + 2, c);
        }
    }

    /**
     * Only reached while banMode is set. The check confirms and sends; the cross discards both
     * sets and leaves ban mode without sending.
     */
    private boolean handleBanRowClick(double mx, double my) {
        int y = 54;
        if (inside(mx, my, banCheckX(), y, 28, 20)) { confirmBans(); return true; }
        if (inside(mx, my, banCrossX(), y, 28, 20)) {
            banPending.clear();
            banRemove.clear();
            banMode = false;
            invalidateFilter();
            if (banButton != null) banButton.setArmed(false);
            return true;
        }
        return false;
    }

    /**
     * Ids that are already banned toggle in banRemove and all others toggle in banPending, using
     * the result of remove as the toggle. Entries without a soul id, such as players, are ignored.
     */
    private void toggleBanSelection(Object entry) {
        String id = morphIdOf(entry);
        if (id == null) return;
        if (SoulClient.banned(id)) {
            if (!banRemove.remove(id)) banRemove.add(id);
            return;
        }
        if (!banPending.remove(id)) banPending.add(id);
    }

    /**
     * Sends at most two packets, bans first and then unbans, with ids in click order, then leaves
     * ban mode and refreshes the filter.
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
        invalidateFilter();
        if (banButton != null) banButton.setArmed(false);
    }

    /**
     * Stores the variants and the card position and resets scrolling; the render pass then shows
     * only the popup.
     */
    private void openVariantSelectionPopup(List<MorphVariant> variants, int x, int y) {
        variantPopupOpen = true;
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
            // Widths are measured with the "> " prefix that marks the current variant, so the
            // marked row still fits.
            wdt = Math.max(wdt, f_96547_.m_92895_("> " + v.getDisplayName()));
        }
        return VariantPopupLayout.compute(f_96543_, f_96544_, popupVariants.size(), wdt);
    }

    private int getPopupMaxScroll() {
        if (popupVariants.isEmpty()) return 0;
        return popupBox().maxScroll();
    }

    private void closeVariantPopup() {
        variantPopupOpen = false;
        popupVariants.clear();
    }

    /**
     * Draws the popup over an opaque full-screen fill. The scroll offset is clamped every frame,
     * rows outside the list area are skipped, the current variant is highlighted and long names
     * are cut with an ellipsis.
     */
    private void renderVariantPopup(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!variantPopupOpen || popupVariants.isEmpty()) return;
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF000000);
        VariantPopupLayout.Box box = popupBox();
        int popupWidth = box.width();
        int itemHeight = box.itemHeight();
        int headerHeight = box.headerHeight();
        int popupHeight = box.height();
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
            if (itemY + itemHeight < yOffset || itemY > listBottom) continue;
            boolean isHovered = mouseX >= popupX && mouseX < popupX + popupWidth && mouseY >= itemY && mouseY < itemY + itemHeight;
            boolean isCurrent = currentSelectedVariant != null && currentSelectedVariant.equals(variant);
            if (isHovered) {
                guiGraphics.m_280509_(popupX + 2, itemY, popupX + popupWidth - 2, itemY + itemHeight, 0x80555555);
            }
            if (isCurrent) {
                guiGraphics.m_280509_(popupX + 2, itemY, popupX + popupWidth - 2, itemY + itemHeight, 0xA01E7A1E);
                guiGraphics.m_280509_(popupX + 2, itemY, popupX + 3, itemY + itemHeight, 0xFFFFFFFF);
            }
            String displayName = (isCurrent ? "> " : "") + variant.getDisplayName();
            int labelMax = Math.max(24, popupWidth - 16);
            if (f_96547_.m_92895_(displayName) > labelMax) {
                // trim characters until the name plus an ellipsis fits
                String cut = displayName;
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
            // The thumb scales with the visible share of the list but is at least 14 px; 100 px
            // visible over 10 rows of 20 px gives a 50-px thumb, which reaches the bottom at
            // maximum scroll.
            float thumbHeight = Math.max(14.0f, visibleHeight * ((float) visibleHeight / (popupVariants.size() * itemHeight)));
            float thumbY = yOffset + (float) popupScrollOffset / maxScroll * (visibleHeight - thumbHeight);
            guiGraphics.m_280509_(barX, yOffset, barX + 3, listBottom, 0xFF111111);
            guiGraphics.m_280509_(barX, (int) thumbY, barX + 3, (int) (thumbY + thumbHeight), MorphMenuTheme.LABEL_TEXT_DISABLED);
        }
    }

    /**
     * A click outside the box closes the popup. A click on a row selects that variant, which also
     * closes the screen; clicks on the header or empty space are consumed.
     */
    private boolean handleVariantPopupClick(double mouseX, double mouseY) {
        if (!variantPopupOpen || popupVariants.isEmpty()) return false;
        VariantPopupLayout.Box box = popupBox();
        if (!box.contains(mouseX, mouseY)) {
            closeVariantPopup();
            return true;
        }
        popupScrollOffset = Math.max(0, Math.min(popupScrollOffset, box.maxScroll()));
        int index = box.indexAt(mouseX, mouseY, popupScrollOffset);
        if (index >= 0 && index < popupVariants.size()) {
            selectVariantMorph(popupVariants.get(index));
            closeVariantPopup();
        }
        return true;
    }

    /**
     * Applies the first listed variant of exactly this type, so nested child variants of other
     * types are passed over.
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
        // Cobblemon types and entries that are neither variants nor types never open a popup.
        if (entityType == null || CobblemonSupport.isCobblemonType(entityType)) return;
        List<MorphVariant> variants = variantEntriesFor(cap, entityType);
        if (variants.size() > 1) {
            openVariantSelectionPopup(variants, sx, sy);
        }
    }

    /**
     * Variants use their type's favorite state; any other entry answers false.
     */
    private static Boolean isFavoriteEntry(Object slot, IMorphCapability cap) {
        if (slot instanceof MorphVariant vv) return cap.isFavorite(vv.getType());
        if (slot instanceof EntityType<?> et) return cap.isFavorite(et);
        return false;
    }

    /// Starts the transition animation, then switches to the given player morph.
    private void startPlayerMorphSwitch(PlayerMorphData data, IMorphCapability cap) {
        // The transition starts from the current mob form, else from a different current player
        // form, else from the player's own profile name. Re-picking the active player form starts
        // no transition, but the form is still set and synced.
        EntityType<?> currentMob = cap.getCurrentMorph();
        PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
        UUID pid = f_96541_.f_91074_.m_20148_();
        if (currentMob != null) {
            MorphTransition.start(pid, currentMob, cap.getCurrentVariant());
        } else if (currentPlayer != null && !currentPlayer.equals(data)) {
            MorphTransition.start(pid, currentPlayer);
        } else if (currentPlayer == null) {
            MorphTransition.start(pid, new PlayerMorphData(pid,
                    f_96541_.f_91074_.m_36316_().getName()));
        }
        cap.setCurrentPlayerMorph(data);
        RenderHandler.resetCache();
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(
                f_96541_.f_91074_.m_19879_(), f_96541_.f_91074_.m_20148_(), data));
        f_96541_.f_91074_.m_5661_(
                Component.m_237110_("morph.message.morphed_into", data.getPlayerName()), true);
    }

    /**
     * Starts a transition from whatever form is current, sets the variant, resets render caches,
     * syncs the server, logs and shows the action-bar message. Re-picking the exact current
     * variant starts no transition, but the rest still runs.
     */
    private void morphIntoVariant(MorphVariant variant, IMorphCapability cap) {
        UUID pid = f_96541_.f_91074_.m_20148_();
        EntityType<?> cur = cap.getCurrentMorph();
        MorphVariant curVariant = cap.getCurrentVariant();
        // Start the transition from whatever form the player currently has
        if (cur != null && !cur.equals(variant.getType())) {
            MorphTransition.start(pid, cur, curVariant);
        } else if (cur != null && curVariant != null && !curVariant.equals(variant)) {
            MorphTransition.start(pid, cur, curVariant);
        } else if (cur == null && cap.getCurrentPlayerMorph() != null) {
            MorphTransition.start(pid, cap.getCurrentPlayerMorph());
        } else if (cur == null) {
            MorphTransition.start(pid, new PlayerMorphData(pid, f_96541_.f_91074_.m_36316_().getName()));
        }
        cap.setCurrentVariant(variant);
        RenderHandler.resetCache();
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(f_96541_.f_91074_.m_19879_(),
                f_96541_.f_91074_.m_20148_(), variant));
        LOGGER.info("[MorphMenu] varyant secimi: {} -> {} (eskiTip={} yeniTip={})",
                curVariant == null ? "yok" : curVariant.getDisplayName(), variant.getDisplayName(),
                cur == null ? "yok" : cur.m_20676_().getString(), variant.getType().m_20676_().getString());
        f_96541_.f_91074_.m_5661_(Component.m_237110_("morph.message.morphed_into",
                variant.getDisplayName()), true);
    }

    /**
     * Scans the same list the popup shows; a plain form prepended there has no baby flag and so
     * wins first. When nothing qualifies the holder keeps the original, which tells the caller no
     * swap happened.
     */
    private static void findFirstAdultVariant(MorphVariant variant, MorphVariant[] holder, IMorphCapability cap) {
        // Pick the first non-baby variant of the same type
        for (MorphVariant alt : variantEntriesFor(cap, variant.getType())) {
            if (alt == null) {
                continue;
            }
            CompoundTag nbt = alt.getNbtData();
            if (nbt == null || !nbt.m_128471_("IsBaby")) {
                holder[0] = alt;
                break;
            }
        }
    }

    /**
     * A different current mob or a player form starts a transition; re-picking the current mob
     * skips the transition, but the morph is still set and synced.
     */
    private void morphIntoMob(EntityType<?> type, IMorphCapability cap) {
        EntityType<?> current = cap.getCurrentMorph();
        PlayerMorphData currentPlayer = cap.getCurrentPlayerMorph();
        UUID pid = f_96541_.f_91074_.m_20148_();
        if (current != null && !current.equals(type)) {
            MorphTransition.start(pid, current, cap.getCurrentVariant());
        } else if (current == null && currentPlayer != null) {
            MorphTransition.start(pid, currentPlayer);
        } else if (current == null) {
            MorphTransition.start(pid, new PlayerMorphData(pid, f_96541_.f_91074_.m_36316_().getName()));
        }
        cap.setCurrentMorph(type);
        RenderHandler.resetCache();
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(f_96541_.f_91074_.m_19879_(),
                f_96541_.f_91074_.m_20148_(), type));
        f_96541_.f_91074_.m_5661_(Component.m_237110_("morph.message.morphed_into",
                type.m_20676_().getString()), true);
    }

    /**
     * Picks the first listed variant of exactly this type, which is the plain form whenever
     * variantEntriesFor prepended one.
     */
    private static void findFirstVariantOfType(EntityType<?> type, MorphVariant[] holder, IMorphCapability cap) {
        for (MorphVariant v : variantEntriesFor(cap, type)) {
            if (v != null && v.getType() == type) {
                holder[0] = v;
                break;
            }
        }
    }

    /**
     * Player favorites are sent to the server by player name; mob favorites go through
     * toggleFavorite, which sends the registry id.
     */
    private void applyFavoriteToggle(Object entry, IMorphCapability cap) {
        invalidateFilter();
        if (entry instanceof MorphVariant variant) {
            toggleFavorite(cap, variant.getType());
        } else if (entry instanceof EntityType<?> type) {
            toggleFavorite(cap, type);
        } else if (entry instanceof PlayerMorphData playerData) {
            MorphFavorites.FavoriteResult result = cap.toggleFavorite(playerData);
            showFavoriteMessage(result);
            NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(playerData.getPlayerName()));
        }
    }

    /**
     * Starts a transition only when a mob form is active, then clears the morph, resets render
     * caches and syncs a null type to the server.
     */
    private void clearCurrentMorph(IMorphCapability cap) {
        EntityType<?> current = cap.getCurrentMorph();
        if (current != null) {
            MorphTransition.start(f_96541_.f_91074_.m_20148_(), current, cap.getCurrentVariant());
        }
        MorphAttributeHandler.clearMorphCompletely(f_96541_.f_91074_);
        RenderHandler.resetCache();
        // Drop flight granted by the morph unless the player may fly anyway
        if (!f_96541_.f_91074_.m_150110_().f_35937_ && !f_96541_.f_91074_.m_5833_()) {
            f_96541_.f_91074_.m_150110_().f_35936_ = false;
            f_96541_.f_91074_.m_150110_().f_35935_ = false;
            f_96541_.f_91074_.m_6885_();
        }
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(f_96541_.f_91074_.m_19879_(),
                f_96541_.f_91074_.m_20148_(), (EntityType<?>) null));
        f_96541_.f_91074_.m_5661_(Component.m_237115_("morph.message.morph_cleared"), true);
    }

    /**
     * A search box that gains or loses focus only through clicks on it. Its hit test is the
     * widget's half-open rectangle, and a click outside clears focus and returns false so the
     * screen keeps handling the click.
     */
    private static class PassiveEditBox extends EditBox {
        public PassiveEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int border = this.m_93696_() ? MorphMenuTheme.FIELD_BORDER_FOCUS : MorphMenuTheme.FIELD_BORDER;
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
            guiGraphics.m_280509_(this.m_252754_() + 1, this.m_252907_() + 1, this.m_252754_() + this.f_93618_ - 1, this.m_252907_() + this.f_93619_ - 1, MorphMenuTheme.FIELD_FILL);
            super.m_87963_(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (this.m_5953_(mouseX, mouseY)) {
                m_94186_(true);
                m_93692_(true);
                return super.m_6375_(mouseX, mouseY, button);
            } else {
                m_93692_(false);
                m_94186_(false);
                return false;
            }
        }

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            return mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_ &&
                   mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        }
    }

    /**
     * Flat themed button used for the tabs, sort and clear buttons and as the base for all icon
     * buttons. activeLook overrides both fill and border, which syncTabLook uses to mark the open
     * tab.
     */
    private static class DarkButton extends Button {
        private boolean activeLook = false;

        public DarkButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.f_252438_);
        }

        public void setActiveLook(boolean active) {
            this.activeLook = active;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean isHovered = this.f_93622_;
            boolean isDown = false; 

            int bgColor = this.activeLook ? MorphMenuTheme.BUTTON_FILL_ACTIVE
                    : (isDown ? MorphMenuTheme.BUTTON_FILL_DOWN : (isHovered ? MorphMenuTheme.BUTTON_FILL_HOVER : MorphMenuTheme.BUTTON_FILL));
            int borderColor = this.activeLook ? MorphMenuTheme.BUTTON_BORDER_ACTIVE
                    : (isHovered ? MorphMenuTheme.BUTTON_BORDER_HOVER : MorphMenuTheme.BUTTON_BORDER);
            
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), 
                               this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, bgColor);
            
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + 1, borderColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1, this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, borderColor);
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 1, this.m_252907_() + this.f_93619_, borderColor);
            guiGraphics.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, borderColor);

            guiGraphics.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), 
                                   this.m_252754_() + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, MorphMenuTheme.BUTTON_TEXT);
        }
    }

    /**
     * Draws three slider tracks with knobs at 12%, 55% and 82% of the track; a width of 30 gives a
     * 20-px track and knobs at 2, 11 and 16 px.
     */
    private static class GearButton extends DarkButton {
        public GearButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean isHovered = this.f_93622_;
            drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, isHovered, false);
            int cx = this.m_252754_() + 5;
            int cy = this.m_252907_() + 4;
            int w = this.f_93618_ - 10;
            int knobColor = isHovered ? MorphMenuTheme.BUTTON_BORDER_HOVER : MorphMenuTheme.BUTTON_TEXT;
            guiGraphics.m_280509_(cx, cy, cx + w, cy + 2, MorphMenuTheme.LABEL_TEXT_DISABLED);
            guiGraphics.m_280509_(cx + (int) (w * 0.12F), cy - 1, cx + (int) (w * 0.12F) + 3, cy + 3, knobColor);
            guiGraphics.m_280509_(cx, cy + 6, cx + w, cy + 8, MorphMenuTheme.LABEL_TEXT_DISABLED);
            guiGraphics.m_280509_(cx + (int) (w * 0.55F), cy + 5, cx + (int) (w * 0.55F) + 3, cy + 9, knobColor);
            guiGraphics.m_280509_(cx, cy + 12, cx + w, cy + 14, MorphMenuTheme.LABEL_TEXT_DISABLED);
            guiGraphics.m_280509_(cx + (int) (w * 0.82F), cy + 11, cx + (int) (w * 0.82F) + 3, cy + 15, knobColor);
        }
    }

    /**
     * Draws a radius-4 diamond gem with a small white highlight, lightened while hovered.
     */
    private static class AbsorbIconButton extends DarkButton {
        public AbsorbIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, false);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            int gem = hovered ? MorphMenuPalette.lighten(MorphMenuTheme.BUTTON_BORDER_HOVER, 0.25F) : MorphMenuTheme.BUTTON_BORDER_HOVER;
            for (int dy = -4; dy <= 4; dy++) {
                int half = 4 - Math.abs(dy);
                guiGraphics.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, gem);
            }
            guiGraphics.m_280509_(cx - 1, cy - 2, cx + 1, cy - 1, 0xFFFFFFFF);
        }
    }

    /**
     * Draws a diamond outline, filled on the top and bottom two rows, with a diagonal slash across
     * it; the outline turns red and the frame lights while armed.
     */
    private static class BanIconButton extends DarkButton {
        private boolean armed = false;

        public BanIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        public void setArmed(boolean armed) {
            this.armed = armed;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, this.armed);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            int ring = this.armed ? 0xFFFF5555 : MorphMenuTheme.BUTTON_TEXT;
            for (int dy = -4; dy <= 4; dy++) {
                int half = 4 - Math.abs(dy);
                if (half >= 0) {
                    guiGraphics.m_280509_(cx - half, cy + dy, cx - half + 1, cy + dy + 1, ring);
                    guiGraphics.m_280509_(cx + half, cy + dy, cx + half + 1, cy + dy + 1, ring);
                    if (Math.abs(dy) >= 3) guiGraphics.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, ring);
                }
            }
            for (int d = -3; d <= 3; d++) {
                guiGraphics.m_280509_(cx + d, cy + d, cx + d + 1, cy + d + 1, 0xFFFF3B3B);
            }
        }
    }

    /**
     * The triangle height follows the button height minus 8, held between 7 and 11; an 18-px
     * button gives 10 rows and an 11-px base. The mark inside is a vertical bar plus a dot.
     */
    private static class WarningIconButton extends DarkButton {
        private boolean active = true;

        public WarningIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, this.active);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            int triH = Math.max(7, Math.min(11, this.f_93619_ - 8));
            int triW = triH + 1;
            int top = cy - triH / 2;
            int color = this.active ? 0xFFFFC24A : MorphMenuTheme.BUTTON_TEXT;
            for (int row = 0; row < triH; row++) {
                // The row half-width grows linearly to triW / 2 on the last row; with triH 10 and
                // triW 11, row 9 gives 9 * 5 / 9 = 5.
                int half = Math.round((float) (row * (triW / 2)) / (triH - 1));
                guiGraphics.m_280509_(cx - half, top + row, cx + half + 1, top + row + 1, color);
            }
            int mark = this.active ? 0xFF201400 : 0xFF101418;
            int markTop = top + Math.max(2, triH / 4);
            guiGraphics.m_280509_(cx, markTop, cx + 1, markTop + Math.max(2, triH / 2 - 1), mark);
            guiGraphics.m_280509_(cx, top + triH - 2, cx + 1, top + triH - 1, mark);
        }
    }

    /**
     * Four dots colored from the current theme accent and the accents 2, 4 and 6 steps after it,
     * wrapping at 8, so the icon changes with the theme.
     */
    private static class PaletteIconButton extends DarkButton {
        public PaletteIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, false);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            int[] colors = {
                    MorphMenuPalette.accentOf(MorphMenuScreen.themeIndex),
                    MorphMenuPalette.accentOf((MorphMenuScreen.themeIndex + 2) % 8),
                    MorphMenuPalette.accentOf((MorphMenuScreen.themeIndex + 4) % 8),
                    MorphMenuPalette.accentOf((MorphMenuScreen.themeIndex + 6) % 8)
            };
            int[] dx = {-4, 2, -4, 2};
            int[] dy = {-4, -4, 2, 2};
            for (int i = 0; i < 4; i++) {
                for (int oy = -2; oy <= 2; oy++) {
                    for (int ox = -2; ox <= 2; ox++) {
                        if (ox * ox + oy * oy <= 5) {
                            guiGraphics.m_280509_(cx + dx[i] + ox, cy + dy[i] + oy,
                                    cx + dx[i] + ox + 1, cy + dy[i] + oy + 1, colors[i]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a circular arrow: dots from 40 to 320 degrees in 12-degree steps at radius 4, an
     * arrowhead at the 40-degree end and a centre dot.
     */
    private static class RecentIconButton extends DarkButton {
        private boolean active = true;

        public RecentIconButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.f_93622_;
            MorphMenuScreen.drawIconButtonFrame(guiGraphics, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, hovered, this.active);
            int cx = this.m_252754_() + this.f_93618_ / 2;
            int cy = this.m_252907_() + this.f_93619_ / 2;
            int color = this.active ? MorphMenuPalette.lighten(MorphMenuTheme.BUTTON_BORDER_HOVER, 0.25F) : MorphMenuTheme.BUTTON_TEXT;
            int radius = 4;
            for (int ang = 40; ang <= 320; ang += 12) {
                double rad = Math.toRadians(ang);
                int px = cx + (int) Math.round(radius * Math.cos(rad));
                int py = cy + (int) Math.round(radius * Math.sin(rad));
                guiGraphics.m_280509_(px, py, px + 1, py + 1, color);
            }
            int tipX = cx + (int) Math.round(radius * Math.cos(Math.toRadians(40)));
            int tipY = cy + (int) Math.round(radius * Math.sin(Math.toRadians(40)));
            guiGraphics.m_280509_(tipX - 2, tipY - 1, tipX + 1, tipY, color);
            guiGraphics.m_280509_(tipX, tipY - 1, tipX + 1, tipY + 2, color);
            guiGraphics.m_280509_(cx, cy, cx + 1, cy + 1, color);
        }
    }

    // Remembers the side panel's entry by kind and registry id so it can be found again
    private static final class SidePanelMemory {
        /**
         * Static, so the remembered entry outlives screen instances. Variant ids join the registry
         * id and variant key with "|", type ids are the registry id and player ids are the UUID
         * string.
         */
        private static String kind = null; private static String id = null;
        /**
         * Always clears before storing, so an entry that cannot be keyed leaves nothing
         * remembered.
         */
        static void remember(Object entry) {
            kind = null; id = null;
            if (entry == null) return;
            try {
                if (entry instanceof PlayerMorphData d) { kind = "p"; id = d.getPlayerUUID() == null ? null : d.getPlayerUUID().toString(); }
                else if (entry instanceof MorphVariant v) { kind = "v"; ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(v.getType()); id = k == null ? null : (k + "|" + v.getVariantKey()); }
                else if (entry instanceof EntityType<?> t) { kind = "m"; ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(t); id = k == null ? null : k.toString(); }
            } catch (Throwable ignored) { swallow("panel-hafiza", entry, ignored); }
        }
        static void forget() { kind = null; id = null; }
        /**
         * Rebuilds the key for the candidate the same way as remember; entries whose type has no
         * registry key or whose player has no UUID never match.
         */
        static boolean matches(Object entry) {
            if (kind == null || id == null || entry == null) return false;
            String k = null; String i = null;
            try {
                if (entry instanceof PlayerMorphData d) { k = "p"; i = d.getPlayerUUID() == null ? null : d.getPlayerUUID().toString(); }
                else if (entry instanceof MorphVariant v) { k = "v"; ResourceLocation kk = ForgeRegistries.ENTITY_TYPES.getKey(v.getType()); i = kk == null ? null : (kk + "|" + v.getVariantKey()); }
                else if (entry instanceof EntityType<?> t) { k = "m"; ResourceLocation kk = ForgeRegistries.ENTITY_TYPES.getKey(t); i = kk == null ? null : kk.toString(); }
            } catch (Throwable ignored) { swallow("panel-hafiza", entry, ignored); }
            return kind.equals(k) && id.equals(i);
        }
    }
}
