package morph;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.ParametersAreNonnullByDefault;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {

    /**
     * Shared by every instance of the screen and handed to the filter query as is. When it is
     * empty the recent strip takes no height.
     */
    private static final List<Object> RECENT_ENTRIES = new ArrayList<>();
    private static int sortMode = 0;

    private boolean recentStripVisible = Config.RECENT_STRIP_VISIBLE.get();

    private boolean banMode = false;
    /**
     * Fake player previews keyed by their data. A failed build is never stored, so it is tried
     * again on the next request.
     */
    private final Map<PlayerMorphData, FakePlayerEntry> playerCache = new ConcurrentHashMap<>();

    private int frameStamp = 0;
    private MorphMenuFrameCache<List<Object>> mobEntriesFrameCache;
    private MorphMenuFrameCache<List<PlayerMorphData>> playerEntriesFrameCache;
    private int filterRevision = 0;
    private final Map<EntityType<?>, List<MorphVariant>> variantEntriesMemo = new HashMap<>();
    /**
     * -1 can never equal a real set size, so the first memo lookup always clears and records both
     * counts.
     */
    private int variantMemoMorphs = -1;
    private int variantMemoVariants = -1;

    public static class FakePlayerEntry {
        public final PlayerMorphData data;
        public final AbstractClientPlayer fakePlayer;
        public FakePlayerEntry(PlayerMorphData data, AbstractClientPlayer fakePlayer) {
            this.data = data;
            this.fakePlayer = fakePlayer;
        }
    }

    private PassiveEditBox searchBox;
    private static String searchText = "";
    private static int pageIndex = 0;

    private boolean paletteOpen = false;
    private int activeTab = 0;

    /**
     * Set when the favorite key is consumed, so the character event from the same key press can be
     * ignored.
     */
    private boolean suppressNextCharTyped = false;
    private boolean variantPopupOpen = false;
    private int popupScrollOffset = 0;

    private void toggleFavoriteForEntry(Object entry) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> _lambda$toggleFavoriteForEntry$18(entry, cap));
    }

    private void toggleFavorite(IMorphCapability cap, EntityType<?> type) {
        MorphFavorites.FavoriteResult result = cap.toggleFavorite(type);
        showFavoriteMessage(result);
        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (rl != null) {
            NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(rl));
        }
    }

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
        // While the search box has focus it gets every key except Escape. Escape falls through so
        // it still closes the popup or the screen.
        if (searchBox != null && searchBox.m_93696_()) {
            if (keyCode != GLFW.GLFW_KEY_ESCAPE
                    && searchBox.m_7933_(keyCode, scanCode, modifiers)) return true;
        }
        // The favorite hotkey works only when no variant popup is open and the search box has no
        // focus. Otherwise the key would be typed into the box.
        if (!variantPopupOpen && !searchBox.m_93696_()
                && keyCode == KeyBindings.FAVORITE_KEY.getKey().m_84873_()) {
            suppressNextCharTyped = true;
            toggleHoveredFavorite();
            return true;
        }
        // Escape closes the variant popup first. The whole screen closes only when no popup is
        // open.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (variantPopupOpen) { closeVariantPopup(); return true; }
            m_7379_(); return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private List<Object> getFilteredMorphEntries() {
        List<Object> v = mobEntriesFrameCache.get(frameStamp);
        // A cache miss gives a new empty list, so callers never get null.
        return v == null ? new ArrayList<>() : v;
    }

    private List<Object> computeFilteredMorphEntries() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return new ArrayList<>();
        LocalPlayer player = f_96541_.f_91074_;
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return new ArrayList<>();
        return MorphMenuFilter.mobEntries(filterQuery(cap), ScreenRegistry.INSTANCE, favoritesOf(cap));
    }

    private void preloadPlayerMorphs() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        try {
            LocalPlayer player = f_96541_.f_91074_;
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) return;
            MorphPlayerSceneFactory.preload(
                    cap.getUnlockedPlayerMorphs(), playerCache::get, this::buildPlayerScene);
        } catch (Throwable t) {
            // A failed preload is logged and ignored so the menu still opens.
            swallow("oyuncu-onbellek", "liste", t);
        }
    }

    private FakePlayerEntry buildPlayerScene(PlayerMorphData data) {
        if (data == null) return null;
        FakePlayerEntry cached = playerCache.get(data);
        if (cached != null) return cached;
        try {
            Object fake = MorphPlayerSceneFactory.build(data, ScreenPlayerScene.INSTANCE);
            // Anything other than an AbstractClientPlayer counts as no preview and is not cached.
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
     * Builds the variant list for one grid cell. It starts with the unlocked variants of this
     * type, skipping redundant plain ones.
     */
    public static List<MorphVariant> variantEntriesFor(IMorphCapability cap, EntityType<?> cellType) {
        List<MorphVariant> out = new ArrayList<>();
        int ownCount = 0;
        for (MorphVariant v : cap.getUnlockedVariants()) {
            if (v.getType() == cellType
                    && !MorphVariant.isRedundantPlainVariant(v.getNbtData())) {
                out.add(v);
                ownCount++;
            }
        }
        if (MorphVariant.isBookDragonType(cellType) && ownCount == 0 && cap.hasUnlocked(cellType)) {
            out.addAll(MorphVariant.bookDnaVariants(cellType));
            // A nonzero count stops the plain parent form from being added at the children step.
            ownCount = 4;
        }
        if (MorphVariant.iafDragonPath(cellType) != null && cap.hasUnlocked(cellType)) {
            // Keys are unique, so on a clash the first variant added wins. Own variants go in
            // first, then the colour variants of each own variant, then the type's built-in
            // variants, all in insertion order.
            Map<String, MorphVariant> byKey = new LinkedHashMap<>();
            for (MorphVariant v : out) {
                byKey.putIfAbsent(v.getVariantKey(), v);
            }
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
        int childCount = 0;
        for (EntityType<?> morph : cap.getUnlockedMorphs()) {
            // A child morph is listed under its nested parent. It uses the first unlocked variant
            // of the child's type, or a bare form with empty NBT if there is none.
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
        if (childCount > 0 && ownCount == 0 && cap.hasUnlocked(cellType)) {
            out.add(new MorphVariant(cellType, new net.minecraft.nbt.CompoundTag()));
        }
        // The list is sorted first, so the plain form added next always stays at index 0.
        out.sort(java.util.Comparator.comparing(MorphVariant::getDisplayName));
        if (!MorphVariant.isBookDragonType(cellType)) {
            if (plainFormMissing(cap, cellType)) {
                out.add(0, new MorphVariant(cellType, new net.minecraft.nbt.CompoundTag()));
            }
        }
        return out;
    }

    private List<MorphVariant> variantEntriesMemo(IMorphCapability cap, EntityType<?> type) {
        int morphSize = cap.getUnlockedMorphs().size();
        int variantSize = cap.getUnlockedVariants().size();
        // The memo is cleared only when the count of unlocked morphs or of unlocked variants
        // changes.
        if (morphSize != variantMemoMorphs || variantSize != variantMemoVariants) {
            variantEntriesMemo.clear();
            variantMemoMorphs = morphSize;
            variantMemoVariants = variantSize;
        }
        return variantEntriesMemo.computeIfAbsent(type, t -> variantEntriesFor(cap, t));
    }

    /**
     * Returns false for null input, a locked type, or any failure.
     */
    private static boolean plainFormMissing(IMorphCapability cap, EntityType<?> type) {
        if (cap == null || type == null) return false;
        try {
            if (!cap.hasUnlocked(type)) return false;
            return MorphVariant.isPlainFormMissing(cap.getUnlockedVariants(), type);
        } catch (Throwable t) {
            swallow("sade-form", type, t);
            return false;
        }
    }

    private boolean isEntryFavorite(IMorphCapability cap, Object entry) {
        if (entry instanceof MorphVariant) {
            // A variant's favorite state follows its base entity type.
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
            // Entries that are not player data are dropped from the player list.
            if (o instanceof PlayerMorphData) out.add((PlayerMorphData) o);
        }
        return out;
    }

    private MorphMenuFilter.Query filterQuery(IMorphCapability cap) {
        // Copies the capability sets into new sets. If a read fails, whatever was copied before
        // the failure is still used.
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
        // Bumps the filter revision, then restores the side panel selection against the new lists.
        filterRevision++;
        applySidePanelMemory();
    }

    private void applySidePanelMemory() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        // Does nothing unless a side panel selection has been remembered.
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
        String selectionId = SoulLedger.idOf(type);
        // The banned check runs before the depleted check. An empty soul id skips both checks.
        if (!selectionId.isEmpty() && SoulClient.banned(selectionId)) {
            notifyAction(Component.m_237115_("morph.souls.banned_morph"));
            return;
        }
        if (!selectionId.isEmpty() && SoulClient.depleted(selectionId)) {
            notifyAction(Component.m_237115_("morph.souls.depleted_msg"));
            return;
        }
        if (McaSupport.isMcaVillagerType(type) && f_96541_ != null && f_96541_.f_91074_ != null) {
            // A one-element array lets the lambda hand back a variant. If a variant comes back,
            // selection goes through the variant path instead, which runs the ban checks again.
            MorphVariant[] varHolder = {null};
            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> _lambda$selectMobMorph$21(type, varHolder, cap));
            if (varHolder[0] != null) {
                selectVariantMorph(varHolder[0]);
                return;
            }
        }
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> _lambda$selectMobMorph$22(type, cap));
        }
        // The morph is recorded as recent only on success. A blocked selection returns early and
        // leaves the screen open.
        pushRecent(type);
        m_7379_();
    }

    private void selectVariantMorph(MorphVariant variant) {
        // A null variant gives an empty id, so both soul checks are skipped.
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
                        .ifPresent(cap -> _lambda$selectVariantMorph$23(variant, sub, cap));
                // When the lambda replaced the variant, the new one goes through the whole
                // selection again, ban checks included. If substitution throws, the original
                // variant is used.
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
                    .ifPresent(cap -> _lambda$selectVariantMorph$24(variant, cap));
        }
        pushRecent(variant);
        m_7379_();
    }

    private void selectPlayerMorph(PlayerMorphData data) {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> _lambda$selectPlayerMorph$25(data, cap));
        }
        pushRecent(data);
        m_7379_();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollAmount) {
        // While the palette is open, wheel input is consumed and does nothing.
        if (paletteOpen) return true;
        if (variantPopupOpen) {
            int maxScroll = getPopupMaxScroll();
            // Each wheel notch moves the popup by 26 pixels, clamped to 0..maxScroll. For example,
            // offset 10 scrolled up by 1 gives 10 - 26 = -16, which is clamped to 0.
            popupScrollOffset = Math.max(0, Math.min(popupScrollOffset - (int) (scrollAmount * 26), maxScroll));
            return true;
        }
        // Zero scroll is consumed without changing the page.
        if (scrollAmount == 0) return true;
        int cols = getCols();
        int startY = scrolledGridStartY();
        int rows = getTotalRows();
        int pages = pageCountFor(cols, startY, rows);
        // Scrolling up moves to the next page and scrolling down to the previous one, clamped to
        // 0..pages-1. If pages is 0, the result is still page 0.
        pageIndex = Math.max(0, Math.min(pages - 1, pageIndex + (scrollAmount > 0 ? 1 : -1)));
        return true;
    }

    private int scrolledGridStartY() { return 76 + recentStripHeight(); }

    private int getTotalRows() {
        if (activeTab == 0) {
            List<Object> l = getFilteredMorphEntries();
            // Rounds up. For example, 13 entries in 6 columns gives (13 + 5) / 6 = 3 rows, and an
            // empty list gives 0 rows.
            return (l.size() + getCols() - 1) / getCols();
        } else {
            List<PlayerMorphData> l = getFilteredPlayerMorphs();
            return (l.size() + getCols() - 1) / getCols();
        }
    }

    private int getClearButtonY() { return MorphMenuLayout.clearButtonY(f_96544_); }
    private int getContentBottom() { return MorphMenuLayout.contentBottom(f_96544_); }

    private int recentStripHeight() {
        // The strip takes 28 pixels only when it is enabled and has at least one entry. Otherwise
        // the grid moves up to y = 76.
        return (recentStripVisible && !RECENT_ENTRIES.isEmpty()) ? 28 : 0;
    }

    private int getTotalGridWidth() { return MorphMenuLayout.gridWidth(getCols()); }
    private int getGridStartX() { return MorphMenuLayout.gridStartX(f_96543_, getCols()); }


}
