package morph;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {

        // Morph capability of the local player, or null when there is no player.
        private IMorphCapability menuCapability() {
            if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return null;
            return this.f_96541_.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        }

    /**
     * Static, so the chosen sort survives closing and reopening the screen.
     */
    private static int sortMode = 0;

        // 3D preview caches
    // LivingEntity cache for mob morphs
    private final Map<EntityType<?>, LivingEntity> entityCache = new ConcurrentHashMap<>();
    // Entity cache tied to variants; multiple shapes for the same EntityType
    private final Map<MorphVariant, LivingEntity> variantEntityCache = new ConcurrentHashMap<>();
    // Fake player cache for player morphs
    private final Map<PlayerMorphData, FakePlayerEntry> playerCache = new ConcurrentHashMap<>();

    private MorphMenuFrameCache<List<Object>> mobEntriesFrameCache;
    private MorphMenuFrameCache<List<PlayerMorphData>> playerEntriesFrameCache;
    // Debounced search text
    private String pendingSearchText = null;
    private long searchApplyAt = 0;

    // Icon cache
    private final MorphIconCache iconCache = new MorphIconCache();

    /**
     * text may be shortened with an ellipsis, width is its unscaled pixel width, and scale is at
     * most 1.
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

    private final Map<String, FittedLabel> fittedLabelCache = new HashMap<>();

    /**
     * Static like sortMode, so the applied search survives reopening, while a pending search is
     * dropped on close.
     */
    private static String searchText = "";
    private List<Component> favTooltipText = null;      // tooltip for hovered fav

    // =================================================================
    // SOUL OPS
    // =================================================================
    private boolean banMode = false;
    /**
     * Insertion-ordered and free of duplicates. banPending holds ids not yet banned, banRemove
     * holds banned ids to unban.
     */
    private final Set<String> banPending = new LinkedHashSet<>();   // entity ids marked for banning
    private final Set<String> banRemove = new LinkedHashSet<>();    // banned entity ids marked for unbanning
    // RELEASE: small dialog to pick a soul variant and an amount.
    private boolean releasePanelOpen = false;
    private boolean releaseModeOpen = false;
    private String releaseId = "";
    private CompoundTag releaseVariant = new CompoundTag();
    private String releaseName = "";
    private int releaseAmount = 1;
    private int releaseMax = 1;
    private final List<SoulStore.SoulEntry> releaseChoices = new ArrayList<>();
    private int releaseChoiceIndex = 0;

    public static class FakePlayerEntry {
        public final PlayerMorphData data;
        public final AbstractClientPlayer fakePlayer;

        public FakePlayerEntry(PlayerMorphData data, AbstractClientPlayer fakePlayer) {
            this.data = data;
            this.fakePlayer = fakePlayer;
        }
    }

    // Draws favorite star, tooltip, warning, label and current-morph frame over player cells.
    private void drawPlayerCellOverlays(GuiGraphics guiGraphics, List<PlayerMorphData> playerMorphs,
                                        int startX, int startY, int mouseX, int mouseY) {
        IMorphCapability cap = menuCapability();
        for (int i = 0; i < playerMorphs.size(); i++) {
            PlayerMorphData playerData = playerMorphs.get(i);
            int x = MorphMenuLayout.cardX(startX, i, getCols());
            int y = MorphMenuLayout.cardY(startY, i, getCols());
            // Rows outside the grid's scissor band are skipped entirely, overlays included.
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
                    // When several cells are hovered in a frame, the last one drawn wins.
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
                    // Compared by UUID, so the cell counts as current even when the two data
                    // objects differ in other fields.
                    isCurrent = (cur != null && cur.getPlayerUUID().equals(playerData.getPlayerUUID()));
                }
                if (isCurrent) {
                    // Four 2px strips along the cell edges form the frame of the 44px card.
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
        // The flush comes before the clear, so this cell's queued geometry is drawn with its depth
        // before the depth is cleared for the next cell.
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
        // At scale 1 or less the pose is left untouched.
        if (scale <= 1.0f) {
            renderPreviewClipped(guiGraphics, x, y, entityRender);
            return;
        }
        float pivotY = y + MorphMenuTheme.hoverPivotY(44, glow);
        float baseY = y + bottomOfModel;
        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();
        try {
            // These three steps map the model's bottom (x + 22, baseY) onto the hover pivot and
            // scale around it. With scale 1.2, baseY = y + 40 and pivotY = y + 30, the base lands
            // at y + 30, and a point 10px above the base lands 12px above the pivot.
            pose.m_252880_(x + 22.0f, pivotY, 0.0f);
            pose.m_85841_(scale, scale, 1.0f);
            pose.m_252880_(-(x + 22.0f), -baseY, 0.0f);
            renderPreviewClipped(guiGraphics, x, y, entityRender);
        } finally {
            // Popped in finally so the pose stack stays balanced even when the entity render
            // throws.
            pose.m_85849_();
        }
    }

    private void drawFittedLabel(GuiGraphics guiGraphics, String text,
                                 int centerX, int y, int maxWidth, int color) {
        // No cell labels while the release dialog is open.
        if (releasePanelOpen) return;
        if (text == null || text.isEmpty() || maxWidth <= 0) return;
        // maxWidth is part of the key because the same text fits differently at different widths.
        String cacheKey = maxWidth + "|" + text;
        FittedLabel fit = fittedLabelCache.get(cacheKey);
        if (fit == null) {
            String drawText = text;
            int measured = this.f_96547_.m_92895_(drawText);
            // When measured is 0 the float division gives Infinity, and min clamps the scale to
            // 1.0.
            float fitScale = Math.min(1.0f, (float) maxWidth / (float) measured);
            // Avoid tiny labels: trim the source text, then scale subtly (min 0.62).
            if (fitScale < 0.62f) {
                String cut = drawText;
                int limit = (int) (maxWidth / 0.62f);
                while (cut.length() > 1 && this.f_96547_.m_92895_(cut + "\u2026") > limit) {
                    cut = cut.substring(0, cut.length() - 1);
                }
                // The ellipsis is added only when at least one character was removed.
                drawText = (cut.length() < drawText.length()) ? (cut + "\u2026") : cut;
                measured = this.f_96547_.m_92895_(drawText);
                fitScale = measured <= 0 ? 1.0f : Math.min(1.0f, (float) maxWidth / (float) measured);
            }
            // The whole cache is dropped once it passes 2048 entries; entries are not evicted one
            // by one.
            if (fittedLabelCache.size() > 2048) fittedLabelCache.clear();
            fit = new FittedLabel(drawText, measured, fitScale);
            fittedLabelCache.put(cacheKey, fit);
        }
        PoseStack pose = guiGraphics.m_280168_();
        pose.m_85836_();
        pose.m_85837_(centerX, y, 0.0);
        pose.m_85841_(fit.scale, fit.scale, 1.0f);
        // The pose is already translated to centerX, so drawing at -width / 2 centers the text.
        // The width is unscaled because the pose scale applies to it.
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
                        return I18n.m_118938_(label);
                    } catch (Throwable t) {
                        return label;
                    }
                }
            }
            if (ns.equals("cobblemon") || CobblemonSupport.isCobblemonType(type)) {
                // A null variant gives an empty species, so the method returns null.
                String sp = variant != null ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData()) : "";
                if (sp != null && !sp.isEmpty()) {
                    String ab = CobblemonSupport.speciesAbilityName(sp);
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
            List<String> candidates = new ArrayList<>();
            // "default" and the entity path are always queried. Each lookup failure is swallowed
            // on its own so one bad key cannot zero the result.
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
        // Any sortMode outside 1 to 4 is labelled A-Z.
        switch (sortMode) {
            case 1:  return "Sort: Z-A";
            case 2:  return "Sort: Favorites";
            case 3:  return "Sort: Recent";
            case 4:  return "Sort: By mod";
            default: return "Sort: A-Z";
        }
    }

    private static void setupMenuEntity(LivingEntity entity, EntityType<?> type) {
        try {
            entity.m_20242_(true);
            entity.m_20331_(true);
            entity.f_19794_ = true;
            entity.f_19797_ = 0;
            entity.m_146867_();

            // Shulker: strip the attach position and close the shell for the preview.
            if (type == EntityType.f_20521_) {
                // The shulker state is edited through a save-and-load round trip of its tag.
                try {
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
                // A failure here is swallowed so the position and rotation reset below still runs.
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
        // Allows 10px per line with a minimum of one line. For a content bottom of 200 and 3
        // lines, maxY = 200 - 3 - 30 + 12 = 179. So mouseY 190 becomes 179 and mouseY 150 stays
        // 150. The cap is never pushed below 88, but a mouseY under 88 is kept as it is.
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
    public void m_7379_() {
        // Cleanup runs before super; each cached preview entity has m_146870_ called on it before
        // its map is cleared.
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
        super.m_7379_();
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
        String id = SoulLedger.idOf(type);
        // An empty ledger id becomes null, so callers test only for null.
        return id.isEmpty() ? null : id;
    }

    private static String entryName(Object entry) {
        return MorphMenuFilter.name(ScreenRegistry.INSTANCE, entry);
    }

    // Action bar message plus a click sound.
    private void notifyAction(Component message) {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(message, true);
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
        if (banMode) {
            // A frame is shown for an id queued to ban, or for one already banned and not queued
            // to unban. Queued unbans take colour precedence; with neither, no frame is drawn.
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
        // A banned id never shows the depleted cross, even when it is depleted.
        if (depleted && !banned) {
            guiGraphics.m_280509_(x + 1, y + 1, x + 44 - 1, y + 44 - 1, -1728053248);
            guiGraphics.m_280056_(this.f_96547_, "\u00d7", x + 22 - 3, y + 22 - 6, -43691, true);
        }
        // The drop needs a positive count and is hidden whenever the id is depleted.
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
                // The orb covers pixels with squared distance up to 20 from the center, in three
                // bands. 13 to 20 is the rim, 5 to 12 is the middle, and under 5 is the core.
                int d2 = dx * dx + dy * dy;
                if (d2 <= 20) {
                    int color = d2 >= 13 ? -13722922 : (d2 >= 5 ? -10233353 : -4590337);
                    g.m_280509_(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
                }
            }
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // One radian per 900 ms gives a full orbit of about 5.65 s.
            double phase = now / 900.0 + i * 2.0943951023931953; // 2*PI/3 apart
            int sx = cx + (int) Math.round(Math.cos(phase) * 3.0);
            int sy = cy + (int) Math.round(Math.sin(phase) * 3.0);
            g.m_280509_(sx, sy, sx + 1, sy + 1, i == 0 ? -1 : -3540993);
        }
        // pulse is only ever 1 or 2, so the core is a 1px or 2px square on a period of about 1.63
        // s.
        int pulse = 1 + (int) Math.round((Math.sin(now / 260.0) + 1.0) * 0.5);
        g.m_280509_(cx - pulse / 2, cy - pulse / 2, cx - pulse / 2 + pulse, cy - pulse / 2 + pulse, -1507841);
    }

    // Opens the release dialog, preselecting the stored soul matching the entry's variant.
    private void openReleasePanel(Object entry, String id) {
        CompoundTag wanted = entry instanceof MorphVariant variant && variant.getNbtData() != null
                ? variant.getNbtData().m_6426_() : new CompoundTag();
        releaseChoices.clear();
        releaseChoiceIndex = 0;
        int first = 0;
        // Only stored souls with the same id are offered. The last one whose variant equals the
        // entry's variant is preselected, otherwise index 0.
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
        // With no stored souls, the dialog falls back to the entry's own variant and name, with a
        // maximum of 1.
        if (releaseChoices.isEmpty()) {
            releaseVariant = wanted;
            releaseName = entryName(entry);
            releaseMax = 1;
        } else {
            applyReleaseChoice();
        }
    }

    private void applyReleaseChoice() {
        if (releaseChoices.isEmpty()) return;
        // Clamps the index into 0..size - 1 so stale indices from a previous list cannot go out of
        // range.
        int i = Math.max(0, Math.min(releaseChoiceIndex, releaseChoices.size() - 1));
        releaseChoiceIndex = i;
        SoulStore.SoulEntry chosen = releaseChoices.get(i);
        releaseVariant = chosen.variant() == null ? new CompoundTag() : chosen.variant().m_6426_();
        releaseName = releaseChoiceLabel(chosen);
        releaseMax = Math.max(1, chosen.count());
        // Keeps the amount within 1..releaseMax when switching choice. releaseMax is at least 1
        // even for a zero or negative count.
        releaseAmount = Math.min(Math.max(1, releaseAmount), releaseMax);
    }

    private static String releaseChoiceLabel(SoulStore.SoulEntry entry) {
        try {
            // Any parse or lookup failure falls through to the ledger's stored name.
            ResourceLocation rl = ResourceLocation.m_135820_(entry.id());
            EntityType<?> type = rl == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (type != null) {
                CompoundTag nbt = entry.variant() == null ? new CompoundTag() : entry.variant().m_6426_();
                return new MorphVariant(type, nbt).getDisplayName();
            }
        } catch (Throwable ignored) {
        }
        return SoulLedger.compo(entry.nameJson(), entry.id()).getString();
    }

    private boolean releaseHasChoices() {
        // The variant selector appears only with two or more choices. Panel height and row offsets
        // grow by this step: 92 to 112, 35 to 58, 66 to 84.
        return releaseChoices.size() > 1;
    }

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
        // Centered with integer division, so an odd remainder rounds toward the top-left.
        return new int[]{(this.f_96543_ - w) / 2, (this.f_96544_ - h) / 2, w, h};
    }
}
