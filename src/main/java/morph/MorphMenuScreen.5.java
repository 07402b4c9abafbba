package morph;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.item.DyeColor;

/**
 * Menu screen that lists morphs as a grid of 44 px cards. Preview entities are cached per type,
 * per variant and per player data for the life of the screen, so each one is built once and reused
 * on every frame.
 */
@ParametersAreNonnullByDefault
public class MorphMenuScreen extends Screen {
    private final Map<EntityType<?>, LivingEntity> entityCache = new ConcurrentHashMap<>();
    private final Map<MorphVariant, LivingEntity> variantEntityCache = new ConcurrentHashMap<>();
    private final Map<PlayerMorphData, FakePlayerEntry> playerCache = new ConcurrentHashMap<>();
    private final MorphIconCache iconCache = new MorphIconCache();

    private final Map<EntityType<?>, List<MorphVariant>> variantEntriesMemo = new HashMap<>();

    /**
     * Static, so a theme picked in one opening of the menu carries over to the next. It is clamped
     * once at class load from the config value.
     */
    private static int themeIndex = MorphMenuPalette.clamp(Config.MENU_THEME.get());
    private PaletteIconButton paletteButton;

    /**
     * One entry per warning badge drawn, as {x, y, width, height}. Each entry is padded 2 px on
     * every side of the 14x12 badge, giving an 18x16 area.
     */
    private final List<int[]> warningHits = new ArrayList<>();
    /**
     * Tooltip lines built for the hovered mob card. It is only assigned while a card is hovered.
     */
    private List<Component> favTooltipText = null;

    /**
     * Pairs player morph data with the fake player built to preview it. Both fields are final.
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
     * Check mark near (cx, cy) made of 2x2 steps. Three steps go down-right, then four go up-right
     * from the end of the short stroke.
     */
    private void drawPaletteCheck(GuiGraphics guiGraphics, int cx, int cy) {
        int ink = MorphMenuTheme.PALETTE_CHECK_TEXT;

        for (int i = 0; i < 3; i++)
            guiGraphics.m_280509_(cx - 4 + i, cy - 1 + i, cx - 2 + i, cy + 1 + i, ink);

        for (int i = 0; i < 4; i++)
            guiGraphics.m_280509_(cx - 2 + i, cy + 1 - i, cx + i, cy + 3 - i, ink);
    }

    /**
     * Hit-tests the 8 swatches as circles of radius 9. The first swatch that matches wins and the
     * method returns; a click outside every circle changes nothing.
     */
    private void handlePaletteClick(double mouseX, double mouseY) {
        int[] box = paletteBox();
        for (int i = 0; i < 8; i++) {
            int[] c = paletteCircle(i, box);
            double dx = mouseX - c[0];
            double dy = mouseY - c[1];
            // Comparing squared distances avoids a square root. A point exactly 9 px from the
            // centre counts as inside (dx 9, dy 0 gives 81 <= 81).
            if (dx * dx + dy * dy <= 9.0 * 9.0) {
                themeIndex = i;
                MorphMenuPalette.apply(themeIndex);
                // The palette is already applied before saving, so a failed save is swallowed and
                // the new theme still holds for this session.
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
     * Does nothing when cellWarning returns null. The badge sits bottom-left: gy = y + 44 - 12 - 3
     * = y + 29, so it ends 3 px above the card's bottom edge.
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
            // Half-width grows linearly with integer division: row 0 gives 0 (a 1 px apex), and
            // row 11 gives 11*14/24 = 6 (a 13 px base, 2*half + 1).
            int half = row * boxW / (2 * boxH);
            guiGraphics.m_280509_(gx + boxW / 2 - half, gy + row,
                    gx + boxW / 2 + half + 1, gy + row + 1, 0xFFFFC24A);
        }

        // Exclamation mark 2 px wide, centred on the triangle: a bar over rows 4-7 and a dot at
        // row 9.
        int ex = gx + boxW / 2 - 1;
        guiGraphics.m_280509_(ex, gy + 4, ex + 2, gy + 8, 0xFF201400);
        guiGraphics.m_280509_(ex, gy + 9, ex + 2, gy + 10, 0xFF201400);

        warningHits.add(new int[]{gx - 2, gy - 2, boxW + 4, boxH + 4});
    }

    /**
     * Two passes over the page. This one bakes icons and draws frames and previews.
     * drawMobCellOverlays runs after the whole pass, so labels, badges and markers sit above every
     * preview.
     */
    private void renderMobMorphs(GuiGraphics guiGraphics, int startX, int startY, int mouseX, int mouseY) {
        float frameDt = frameDeltaSeconds();
        List<Object> entries = getFilteredMorphEntries();
        int cols = getCols();

        int rowStep = 50;

        int gridTop = scissorTopOfGrid();
        int gridBottom = getContentBottom();
        // From here on, entries holds only the current page. Indices are therefore page-local, and
        // the glow keys "m"+i follow the slot position, not the entry.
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
            // An entry with no preview entity is marked failed, so it is not retried on every
            // frame.
            if (previewEntity == null) {
                iconCache.markFailed(key);
                continue;
            }
            if (!iconCache.pump(key, previewEntity)) break;
        }

        // Clips to whole rows of the page. With startY 40 and 3 rows this gives 40 + 150 - 6 =
        // 184, where 6 trims the gap below the last card (step 50 minus card 44). It is capped at
        // the content bottom.
        int pageScissorBottom = Math.min(getContentBottom(), startY + rowsPerPage(startY) * rowStep - 6);
        guiGraphics.m_280588_(startX, scissorTopOfGrid() + recentStripHeight(),
                startX + getTotalGridWidth(), pageScissorBottom);
        boolean previewDrawn = false;
        for (int i = firstIndex; i <= lastIndex; i++) {
            Object entry = entries.get(i);
            int x = MorphMenuLayout.cardX(startX, i, cols);
            int y = MorphMenuLayout.cardY(startY, i, cols);
            if (!MorphMenuLayout.cardVisible(y, 44, gridTop, gridBottom)) continue;
            boolean isHovered = MorphMenuLayout.cardHovered(mouseX, mouseY, x, y, 44);
            float glow = hoverGlowFor("m" + i, isHovered, frameDt);
            // A variant card counts as current only when both the type and the variant key match.
            // A plain type card counts only when no variant is active. Any exception leaves it
            // false.
            boolean isCurrentMorph = false;
            try {
                IMorphCapability cardCap = menuCapability();
                EntityType<?> curType = cardCap == null ? null : cardCap.getCurrentMorph();
                if (curType != null) {
                    if (entry instanceof MorphVariant cv) {
                        MorphVariant activeVariant = cardCap.getCurrentVariant();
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
                // A hovered card always renders the live entity, even when its icon is baked.
                // Other cards use the baked icon, fall back to a live render until baking
                // finishes, and show the placeholder once the icon is known to have failed.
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
        // The clear runs only on frames where a live preview was drawn. Pages shown entirely from
        // baked icons skip it.
        if (previewDrawn) {
            guiGraphics.m_280262_();
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
        drawMobCellOverlays(guiGraphics, entries, startX, startY, mouseX, mouseY);
    }

    /**
     * Returns null when f_96541_ or its f_91073_ is null. Each setup step below is wrapped on its
     * own, so a failing step still lets the others run and the entity is cached anyway. A
     * partially set-up entity is reused for the life of the screen.
     */
    private LivingEntity menuEntityFor(Object entry) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return null;
        if (entry instanceof MorphVariant variant) {
            EntityType<?> morphType = variant.getType();
            // Variants with an empty or unknown species return before anything is cached, so they
            // are checked again on every call.
            if (CobblemonSupport.isCobblemonType(morphType)) {
                String sp = CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData());
                if (sp.isEmpty() || !CobblemonSupport.isKnownSpecies(sp)) return null;
            }
            LivingEntity entity = variantEntityCache.get(variant);
            if (entity != null) return entity;
            // The cast is unchecked. The entry type must create a LivingEntity, or this throws
            // ClassCastException to the caller.
            entity = (LivingEntity) morphType.m_20615_(f_96541_.f_91073_);
            if (entity == null) return null;
            try {
                entity.m_20258_(MorphRenderScaleFix.seed(morphType, variant.getNbtData()));
            } catch (Throwable ignored) {
                swallow("varyant-onbellek", variant, ignored);
            }

            // Runs before the variant NBT tweaks, so those are applied on top of the generic menu
            // setup.
            setupMenuEntity(entity, morphType);

            try {
                CompoundTag nbt = variant.getNbtData();
                // The baby flag only takes effect on AgeableMob instances and is ignored
                // otherwise.
                if (nbt.m_128471_("IsBaby") && entity instanceof AgeableMob ageable)
                    ageable.m_6863_(true);
                if (morphType == EntityType.f_20521_ && nbt.m_128441_("Color")) {
                    int colorId = nbt.m_128451_("Color");
                    // shulker color has no public setter
                    try {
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
            variantEntityCache.put(variant, entity);
            return entity;
        }
        // Plain type entries get no variant NBT; only render-scale, menu setup and default look
        // are applied.
        if (entry instanceof EntityType<?> morphType) {
            LivingEntity entity = entityCache.get(morphType);
            if (entity != null) return entity;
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

    private void drawIconPlaceholder(GuiGraphics guiGraphics, int x, int y) {
        // The "?" sits at x + 20, about centred in the 44 px card, and vertically midway in the
        // preview band.
        int bottom = y + MorphMenuTheme.previewBandBottom(44, false, 0f);
        guiGraphics.m_280509_(x + 6, y + 6, x + 44 - 6, bottom, 0x28FFFFFF);
        guiGraphics.m_280056_(
                this.f_96547_, "?", x + 22 - 2, (y + 6 + bottom) / 2 - 4,
                0x66AAAAAA, false);
    }

    /**
     * Recomputes the layout with the same helpers and the same "m"+i keys as renderMobMorphs, so
     * the overlays land exactly on the cards drawn there.
     */
    private void drawMobCellOverlays(GuiGraphics guiGraphics, List<Object> entries, int startX, int startY, int mouseX, int mouseY) {
        float frameDt = frameDeltaSeconds();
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
            float glow = hoverGlowFor("m" + i, isHovered, frameDt);
            try {

                EntityType<?> morphType;
                String displayName;
                if (entry instanceof MorphVariant variant) {
                    morphType = variant.getType();
                    displayName = variant.getDisplayName();
                } else {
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
                    if (entry instanceof MorphVariant hoverVariant && CobblemonSupport.isCobblemonType(morphType)) {
                        String sp = CobblemonSupport.speciesIdFromEntityNbt(hoverVariant.getNbtData());
                        int dex = CobblemonSupport.pokedexNumber(sp);
                        // A positive dex number is zero-padded to three digits: 25 gives "#025
                        // Name". Zero or less omits the prefix.
                        tipLines.add(Component.m_237113_((dex > 0 ? "#" + String.format("%03d", dex) + " " : "") + displayName)
                                .m_130940_(ChatFormatting.WHITE));
                        CompoundTag pkmnTip = hoverVariant.getNbtData() != null ? hoverVariant.getNbtData().m_128469_("Pokemon") : null;
                        // Joins the parts with two spaces, for example "Lv. 12  ✨ Shiny
                        // Fire/Flying". Each type gets only its first letter capitalised. The line
                        // is added only when something was appended.
                        StringBuilder cobInfo = new StringBuilder();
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
                                // Integer division truncates to whole seconds: 1999 ms shows "1s",
                                // and anything under 1000 ms shows "0s".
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

                // The variant dots are never shown for Cobblemon types. They appear only when the
                // memoised list holds more than one variant.
                if (cap != null && !CobblemonSupport.isCobblemonType(morphType)) {
                    boolean hasMultipleVariants = variantEntriesMemo(cap, morphType).size() > 1;
                    if (hasMultipleVariants) {

                        // Shifts 8 px left when the favourite star is drawn, so the two glyphs do
                        // not overlap.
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
                // Gold 2 px border on all four sides, plus a ▶ marker in the top-left corner for
                // the active morph.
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
     * Player previews are built lazily through buildPlayerScene on first view. A null result draws
     * no preview. The glow keys "p"+i are kept separate from the mob card keys.
     */
    private void renderPlayerMorphs(GuiGraphics guiGraphics, int startX, int startY, int mouseX, int mouseY) {
        float frameDt = frameDeltaSeconds();
        List<PlayerMorphData> playerMorphs = entriesForPage(getFilteredPlayerMorphs(), getCols(), startY);
        boolean previewDrawn = false;

        for (int i = 0; i < playerMorphs.size(); i++) {
            PlayerMorphData playerData = playerMorphs.get(i);
            int x = MorphMenuLayout.cardX(startX, i, getCols());
            int y = MorphMenuLayout.cardY(startY, i, getCols());
            if (!MorphMenuLayout.cardVisible(y, 44, scissorTopOfGrid(), getContentBottom()))
                continue;
            boolean isHovered = MorphMenuLayout.cardHovered(mouseX, mouseY, x, y, 44);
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
            // Drawn after the preview here, the reverse of the mob cards, so the frame and label
            // strip sit over the player render.
            drawCardFrame(guiGraphics, x, y, 44, isHovered, false, glow, false);
            drawLabelStrip(guiGraphics, x, y, 44, isHovered || glow > 0.5f, false);

        }
        if (previewDrawn) {
            guiGraphics.m_280262_();
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
        drawPlayerCellOverlays(guiGraphics, playerMorphs, startX, startY, mouseX, mouseY);
    }

}
