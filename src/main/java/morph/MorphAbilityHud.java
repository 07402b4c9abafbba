/*
 * Draws a client-side panel of ability cooldown, charge, fuel and aura rows for the player's
 * current morph, placed just below the keybind panel. onRenderGuiOverlay reads the morph's entity
 * type from the player capability and resolves its registry id. It then picks one of four layouts:
 * the isPokemon rows, the twilight rows, a single combined row, or the dragonRows path. Every
 * layout first sizes the panel from rowNeed values through panelWidth, then draws rows with
 * drawRow, drawChargeRow, drawFuelRow or drawAuraRow. Each of those draws a key badge, a name, a
 * right-aligned tail and a bar, and returns the y of the next row, so rows stack by chaining that
 * value.
 */
package morph;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static members, and the private constructor prevents instances; the annotation keeps
 * the class on the client side.
 */
@OnlyIn(Dist.CLIENT)
public class MorphAbilityHud {

    public static final int PANEL_X = 4;
    /**
     * Minimum width when more than one row is drawn; single-row panels fall back to MIN_W instead.
     */
    public static final int PANEL_W = 150;
    public static final int MIN_W = 54;
    /**
     * Upper bound applied after the widest row need, so very long names are shortened by fit
     * rather than widening the panel.
     */
    public static final int MAX_W = 200;

    public static final int ROW_H = 11;
    public static final int PAD = 3;
    public static final int BAR_H = 2;
    public static final int BADGE_W = 18;
    public static final int GAP = 5;
    public static final int DOT = 4;

    /**
     * Sample string measured as the widest countdown tail, so a name keeps the same room whether
     * the tail shows "3.2s" or nothing.
     */
    public static final String TAIL_TEMPLATE = "00.0s";
    /**
     * Width sample for the fuel-and-glow tail built in dragonRows.
     */
    public static final String FLIGHTMARE_TAIL_TEMPLATE = "100% \u00b7 G100%";

    public static final String PCT_TEMPLATE = "100%";

    /**
     * Colors are ARGB, so the 0x59 and 0x33 alpha bytes make the badge and bar track translucent.
     */
    public static final int BADGE_FILL = 0x59000000;
    public static final int NAME_COLOR = 0xFFE8E8E8;
    public static final int KEY_COLOR = 0xFFFFD75E;
    public static final int READY_COLOR = 0xFF7CE38B;
    public static final int COOL_COLOR = 0xFFFFAF3F;
    public static final int BAR_TRACK = 0x33000000;

    /**
     * Height of the charge, fuel and aura bars; plain cooldown rows use the thinner BAR_H.
     */
    public static final int CHARGE_H = 4;
    public static final int CHARGE_COLOR = 0xFF5EC8FF;
    public static final int CHARGE_FULL_COLOR = 0xFFFFE97F;
    public static final int SHOTS_COLOR = 0xFF7CE38B;

    public static final String KEY_CHARGE = "morph.hud.charge";
    public static final String KEY_SERIES = "morph.hud.series";
    public static final String KEY_SHOTS = "morph.hud.shots";
    public static final String KEY_NEXT = "morph.hud.next";
    public static final String KEY_AURA = "morph.hud.aura";

    public static final String KEY_AURA_FIRE = "morph.hud.aura.fire";

    public static final int AURA_COLOR = 0xFFFF8A3C;

    private MorphAbilityHud() {}

    public static int panelHeight() {
        return 32;
    }

    /**
     * Returns the fraction of the cooldown still left, so the bar shrinks as time passes. For
     * example, 1500 ms remaining of 3 s gives 1500 / 3000 = 0.5. A non-positive total or remaining
     * time gives 0 rather than dividing by zero.
     */
    public static float barFill(long remaining, int totalSeconds) {
        if (totalSeconds <= 0) return 0f;
        if (remaining <= 0) return 0f;
        float f = remaining / (totalSeconds * 1000f);
        return Math.max(0f, Math.min(1f, f));
    }

    /**
     * Inverse of barFill: the bar grows as the series wait runs out. If the recharge constant were
     * 5 s, then 2000 ms remaining gives 1 - 2000/5000 = 0.6. The max(1, ...) keeps the divisor at
     * least 1000 ms.
     */
    public static float seriesFill(long remaining) {
        long wait = Math.max(1, DragonMorphPolicy.BERK_SHOT_RECHARGE_SECONDS) * 1000L;
        float f = 1f - (float) Math.max(0L, remaining) / wait;
        return Math.max(0f, Math.min(1f, f));
    }

    /**
     * Fraction of shots left. For example, 2 shots of an allowance of 4 gives 0.5. The allowance
     * is clamped to at least 1 so a species with no allowance cannot divide by zero.
     */
    public static float shotsFill(String species, int shots) {
        int allowance = Math.max(1, DragonMorphPolicy.berkShotAllowance(species));
        return Math.max(0f, Math.min(1f, (float) shots / allowance));
    }

    /**
     * Zero or negative time gives an empty string, which drawRow treats as ready. Locale.ROOT
     * keeps a dot as the decimal separator, so 1234 ms becomes "1.2s".
     */
    public static String cooldownText(long remaining) {
        if (remaining <= 0L) return "";
        return String.format(Locale.ROOT, "%.1fs", remaining / 1000f);
    }

    public static int rowWidth(Font font, boolean multiRow, String key, String name, String tailSample) {
        return panelWidth(multiRow, rowNeed(font, key, name, tailSample));
    }

    /**
     * Sums the horizontal space a row needs: padding, badge, gap, optional name plus gap, tail,
     * padding. With an 18 px badge, a 40 px name and a 25 px tail, that is 3+18+5+40+5+25+3 = 99.
     * A null tail is measured as empty.
     */
    public static int rowNeed(Font font, String key, String name, String tailSample) {
        int need = PAD + badgeWidth(font, key) + GAP;
        if (name != null && !name.isEmpty()) need += font.m_92895_(name) + GAP;
        need += font.m_92895_(tailSample == null ? "" : tailSample) + PAD;
        return need;
    }

    /**
     * Takes the widest need, raises it to PANEL_W for multi-row panels or MIN_W otherwise, then
     * caps it at MAX_W. A need of 99 gives 99 alone and 150 multi-row, and 230 gives 200. Callers
     * pass 0 for rows they skip; the floor makes those harmless.
     */
    public static int panelWidth(boolean multiRow, int... rowNeeds) {
        int widest = 0;
        for (int n : rowNeeds) widest = Math.max(widest, n);
        return Math.min(MAX_W, Math.max(multiRow ? PANEL_W : MIN_W, widest));
    }

    private static int badgeWidth(Font font, String key) {
        // Adds 6 px around the key text but never goes below BADGE_W, so one-letter keys still get
        // a readable badge.
        return Math.max(BADGE_W, font.m_92895_(key) + 6);
    }

    // Fills a rectangle with its four corner pixels left out.
    private static void softFill(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Empty or negative sizes draw nothing.
        if (w <= 0 || h <= 0) return;
        // At two pixels or less, cutting corners would leave almost nothing, so a plain rectangle
        // is drawn.
        if (w <= 2 || h <= 2) {
            g.m_280509_(x, y, x + w, y + h, color);
            return;
        }
        // Three strips: a full-height middle span, then left and right columns that are one pixel
        // shorter at both ends, which leaves the four corners empty.
        g.m_280509_(x + 1, y, x + w - 1, y + h, color);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, color);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Rounds only the top edge: the first pixel row is trimmed by one pixel at each end and the
     * rest stays square. A one-pixel bar is simply trimmed at both ends.
     */
    private static void softBar(GuiGraphics g, int x1, int x2, int y, int h, int color) {
        if (x2 - x1 <= 0 || h <= 0) return;
        if (h >= 2) {
            g.m_280509_(x1 + 1, y, x2 - 1, y + 1, color);
            g.m_280509_(x1, y + 1, x2, y + h, color);
        } else {
            g.m_280509_(x1 + 1, y, x2 - 1, y + h, color);
        }
    }

    /**
     * The badge starts one pixel above the text and is 12 px tall, so the text sits inside it with
     * margin. The key is centered horizontally. The return value is the badge's right edge, where
     * the name starts.
     */
    private static int drawKeyBadge(GuiGraphics g, Font font, int x, int y, String key) {
        int badgeW = badgeWidth(font, key);
        // 9 is the font's line height
        int badgeH = 9 + 3;
        softFill(g, x, y - 1, badgeW, badgeH, BADGE_FILL);
        g.m_280056_(font, key, x + (badgeW - font.m_92895_(key)) / 2, y, KEY_COLOR, true);
        return x + badgeW;
    }

    /**
     * Labels starting with "morph." are treated as translation keys and resolved; any other label
     * is shown as given, and null passes through.
     */
    private static String dragonAbilityName(String namespace, String species, boolean secondary) {
        String key = DragonMorphPolicy.abilityLabel(namespace, species, secondary);
        return (key != null && key.startsWith("morph."))
                ? Component.m_237115_(key).getString() : key;
    }

    /**
     * Removes one character at a time until the text plus an ellipsis fits. If even one character
     * cannot fit, it returns an empty string, which callers skip drawing.
     */
    private static String fit(Font font, String text, int maxW) {
        if (font.m_92895_(text) <= maxW) return text;
        String s = text;
        while (!s.isEmpty() && font.m_92895_(s + "\u2026") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s.isEmpty() ? "" : s + "\u2026";
    }

    /**
     * The tail is right-aligned at right but never starts left of the name start.
     */
    private static void drawNameAndTail(GuiGraphics g, Font font, int badgeRight, int textY, int right,
                                        String name, String tail, int tailReserve, int tailColor) {
        int tailW = font.m_92895_(tail);
        int tailX = Math.max(badgeRight + GAP, right - tailW);
        // Keeps the name clear of the wider of the actual tail and tailReserve. Passing a template
        // width as the reserve stops the name from jumping as the countdown text changes length.
        int nameLimit = Math.min(tailX, right - Math.max(tailW, tailReserve));
        // Room left for the name once the gaps on both sides are removed; when it is not positive
        // the name is left out.
        int nameMax = nameLimit - GAP - (badgeRight + GAP);
        if (name != null && !name.isEmpty() && nameMax > 0) {
            String shown = fit(font, name, nameMax);
            if (!shown.isEmpty()) {
                g.m_280056_(font, shown, badgeRight + GAP, textY, NAME_COLOR, true);
            }
        }
        // An empty tail (for example a ready cooldown) draws nothing, and drawRow draws the ready
        // dot in that space.
        if (!tail.isEmpty()) {
            g.m_280056_(font, tail, tailX, textY, tailColor, true);
        }
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // The config toggle is checked before any client state is touched.
        if (!Config.ABILITY_HUD.get()) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // Stops when there is no player, or when either of the other two client fields is null;
        // the font is needed for every measurement below.
        if (player == null || mc.f_91073_ == null || mc.f_91062_ == null) return;

        EntityType<?> type = currentMorphType(mc, player);
        // No morph, or a failed capability lookup, draws nothing.
        if (type == null) return;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (id == null) return;
        DragonMorphPolicy.Kind kind = DragonMorphPolicy.kindOf(id.m_135827_());
        String species = id.m_135815_();
        // Species with zero rows draw nothing, which also covers unknown namespaces.
        if (!drawsFor(id.m_135827_(), species)) return;
        boolean dragon = kind != DragonMorphPolicy.Kind.NONE;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int x = PANEL_X;
        // The left margin is reused as the top margin, and the panel starts just below the keybind
        // panel's height.
        int y = PANEL_X + KeybindHudHandler.panelHeight(font);

        boolean multiRow = rowCount(id.m_135827_(), species) > 1;

        // Badges show the key's display name, and the secondary ability uses the same key prefixed
        // with "SHIFT+".
        String keyI = KeyBindings.ABILITY_KEY.m_90863_().getString();
        String keyShift = "SHIFT+" + keyI;

        if (!dragon) {
            // Two named rows for the active species, looked up from the companion helper: the main
            // key for the move and SHIFT for the skill. Both are measured before drawing so they
            // share one width. Passing true as the multiRow flag uses the larger floor width.
            if (MorphAbilityRouting.isPokemon(id.m_135827_(), species)) {
                String pokemonSpecies = CobblemonSupport.activeSpecies(player);
                String moveKey = MorphAbilityRouting.pokemonCooldownKey(pokemonSpecies);
                String skillKey = MorphAbilityRouting.pokemonCooldownKey(pokemonSpecies, true);
                String moveName = CobblemonSupport.signatureMoveComponent(pokemonSpecies).getString();
                String skillName = CobblemonSupport.specialSkillComponent(pokemonSpecies).getString();
                int cobbleW = panelWidth(true, rowNeed(font, keyI, moveName, TAIL_TEMPLATE),
                        rowNeed(font, keyShift, skillName, TAIL_TEMPLATE));
                int cobbleRow = y + PAD;
                cobbleRow = drawRow(g, font, x, cobbleRow, cobbleW, keyI, moveName,
                        MorphManager.getAbilityCooldownRemaining(player.m_20148_(), moveKey),
                        cooldownSecondsOf(player.m_20148_(), moveKey), true, true);
                drawRow(g, font, x, cobbleRow, cobbleW, keyShift, skillName,
                        MorphManager.getAbilityCooldownRemaining(player.m_20148_(), skillKey),
                        cooldownSecondsOf(player.m_20148_(), skillKey), true, true);
            } else if (MorphAbilityRouting.twilightShiftRow(id.m_135827_(), species)
                    || MorphAbilityRouting.twilightRightClickRow(id.m_135827_(), species)) {
                // The second badge is the right-mouse key when the species uses that row,
                // otherwise SHIFT. A third, right-mouse row is drawn only for throw species.
                boolean throwRow = MorphAbilityRouting.twilightThrowRow(id.m_135827_(), species);
                String rmb = Minecraft.m_91087_().f_91066_.f_92095_.m_90863_().getString();
                boolean rightSecond = MorphAbilityRouting.twilightRightClickRow(id.m_135827_(), species);
                String secondBadge = rightSecond ? rmb : keyShift;
                List<String> tfKeys = MorphAbilityRouting.cooldownKeys(species);
                int tfW = panelWidth(true, rowNeed(font, keyI, null, TAIL_TEMPLATE),
                        rowNeed(font, secondBadge, null, TAIL_TEMPLATE),
                        throwRow ? rowNeed(font, rmb, null, TAIL_TEMPLATE) : 0);
                String[] tfBadges = {keyI, secondBadge, rmb};
                int tfRow = y + PAD;
                int tfCount = throwRow ? 3 : 2;
                // Badges are matched to cooldown keys by index. The loop also stops at the list's
                // size, so a shorter list draws fewer rows rather than failing.
                for (int i = 0; i < tfCount && i < tfKeys.size(); i++) {
                    String cdKey = tfKeys.get(i);
                    tfRow = drawRow(g, font, x, tfRow, tfW, tfBadges[i], null,
                            MorphManager.getAbilityCooldownRemaining(player.m_20148_(), cdKey),
                            cooldownSecondsOf(player.m_20148_(), cdKey), false, true);
                }
            } else {
                // Merges all of the species' cooldowns into one row, using the longest remaining
                // time and the longest total.
                List<String> cdKeys = MorphAbilityRouting.cooldownKeys(species);
                long remaining = 0L;
                long totalMillis = 0L;
                for (String cdKey : cdKeys) {
                    remaining = Math.max(remaining, MorphManager.getAbilityCooldownRemaining(player.m_20148_(), cdKey));
                    totalMillis = Math.max(totalMillis, MorphManager.getAbilityCooldownTotalMillis(player.m_20148_(), cdKey));
                }
                // This one entity type triggers its ability with SHIFT, so its badge shows the
                // shifted key.
                String abilityBadge = (type == EntityType.f_20509_) ? keyShift : keyI;
                int w = rowWidth(font, false, abilityBadge, null, TAIL_TEMPLATE);
                // The total is truncated to whole seconds with a floor of 1. For example, 2500 ms
                // becomes 2 s, so 2400 ms remaining gives 1.2, which barFill clamps to a full bar.
                drawRow(g, font, x, y + PAD, w, abilityBadge, null, remaining,
                        (int) Math.max(1L, totalMillis / 1000L), false, false);
            }
            // The non-dragon layouts end here, so dragonRows runs only for dragon kinds.
            return;
        }
        dragonRows(g, font, x, y, keyI, keyShift, type, species, id, kind, player, multiRow);
    }

    /**
     * Draws dragon rows in a fixed order: breath, secondary, charge, fuel, aura. Each row starts
     * at the y returned by the previous one.
     */
    private static void dragonRows(GuiGraphics g, Font font, int x, int panelY,
                                   String keyI, String keyShift, EntityType<?> type, String species,
                                   ResourceLocation id, DragonMorphPolicy.Kind kind,
                                   Player player, boolean multiRow) {
        int rowY = panelY + PAD;

        boolean hasBreath = DragonMorphPolicy.hasBreathAbility(id.m_135827_(), species);
        boolean hasSecondary = DragonMorphPolicy.hasSecondaryAbility(id.m_135827_(), species);
        String chargeSpecies = BerkChargeSpecies.of(type);
        // A dragon with no breath, no secondary and no charge species has nothing to show.
        if (!hasBreath && !hasSecondary && chargeSpecies == null) return;
        String breathName = hasBreath ? dragonAbilityName(id.m_135827_(), species, false) : null;
        String secondaryName = hasSecondary ? dragonAbilityName(id.m_135827_(), species, true) : null;

        boolean sustains = DragonMorphPolicy.berkSustainsAbility(species);
        int auraLeft = BerkAbilityState.mirrorRemainingTicks(player.m_20148_(), player.f_19797_);
        // The aura cooldown is looked up only while the aura is inactive, so an active aura always
        // takes precedence.
        int auraCoolLeft = (sustains && auraLeft <= 0)
                ? BerkAbilityState.mirrorCooldownRemainingTicks(player.m_20148_(), species, player.f_19797_) : 0;
        boolean auraDrawn = sustains && (auraLeft > 0 || auraCoolLeft > 0);
        boolean flightmare = "dragonsofberk".equals(id.m_135827_()) && "flightmare".equals(species);
        // Sizes one shared width from every row that will be drawn. The aura row reuses the
        // secondary row's need, and the fuel row is measured with its longer tail template.
        int w = panelWidth(multiRow,
                hasBreath ? rowNeed(font, keyI, breathName, TAIL_TEMPLATE) : 0,
                hasSecondary ? rowNeed(font, keyShift, secondaryName, TAIL_TEMPLATE) : 0,
                chargeSpecies != null ? chargeRowNeed(font, keyI) : 0,
                auraDrawn ? rowNeed(font, keyShift, secondaryName, TAIL_TEMPLATE) : 0,
                flightmare
                        ? rowNeed(font, keyI, breathName, FLIGHTMARE_TAIL_TEMPLATE) : 0);
        if (hasBreath) {
            rowY = drawRow(g, font, x, rowY, w, keyI, breathName,
                    MorphManager.getAbilityCooldownRemaining(player.m_20148_(),
                            DragonMorphPolicy.abilityCooldownKey(species, false)),
                    DragonMorphPolicy.breathCooldownSeconds(kind), true, multiRow);
        }
        if (hasSecondary) {
            rowY = drawRow(g, font, x, rowY, w, keyShift, secondaryName,
                    MorphManager.getAbilityCooldownRemaining(player.m_20148_(),
                            DragonMorphPolicy.abilityCooldownKey(species, true)),
                    DragonMorphPolicy.secondaryCooldownSeconds(kind), true, multiRow);
        }

        if (chargeSpecies != null) {
            rowY = drawChargeRow(g, font, x, rowY, w, keyI, chargeSpecies, player.m_20148_(), player.f_19797_);
        }

        if (flightmare) {
            FlightmareGlowState.View fm =
                    FlightmareGlowState.mirrorView(player.m_20148_(), player.f_19797_);
            // Both readouts are percentages of their maximum. For example, fuel 30 of 60 and glow
            // 40 of 80 give the tail "50% · G50%". The row turns its highlight color once glow
            // reaches the flare cost.
            float fuelFill = (float) fm.fuel / fm.fuelMax();
            int glowPct = Math.round(fm.glow * 100f / fm.glowMax());
            String tail = Math.round(fuelFill * 100f) + "% \u00b7 G" + glowPct + "%";
            rowY = drawFuelRow(g, font, x, rowY, w, keyI, breathName, fuelFill,
                    tail, fm.glow >= DragonMorphPolicy.FLIGHTMARE_FLARE_COST);
        }
        if (auraDrawn) {
            boolean active = auraLeft > 0;
            // Both totals are in ticks: the active duration directly, and the cooldown converted
            // from seconds at 20 ticks per second. For example, 60 of 120 ticks left fills half
            // the bar.
            int total = active
                    ? Math.max(1, DragonMorphPolicy.berkSustainedTicks(species))
                    : Math.max(1, DragonMorphPolicy.berkSustainedCooldownSeconds(species) * 20);
            int left = active ? auraLeft : auraCoolLeft;
            drawAuraRow(g, font, x, rowY, w, keyShift, secondaryName, left,
                    (float) left / total, active ? AURA_COLOR : COOL_COLOR);
        }
    }

    /**
     * Measures the widest of the three tails a charge row can show, so the panel width does not
     * change as the state switches. The shots text uses 0 of 0 as its sample.
     */
    private static int chargeRowNeed(Font font, String key) {
        String charge = Component.m_237115_(KEY_CHARGE).getString();
        String series = Component.m_237115_(KEY_SERIES).getString();
        String next = Component.m_237110_(KEY_NEXT, TAIL_TEMPLATE).getString();
        String shots = Component.m_237110_(KEY_SHOTS, 0, 0).getString();
        return Math.max(rowNeed(font, key, series, next),
                Math.max(rowNeed(font, key, charge, PCT_TEMPLATE), rowNeed(font, key, charge, shots + " \u00b7 " + next)));
    }

    private static int drawAuraRow(GuiGraphics g, Font font, int x, int y, int w,
                                   String key, String name, int remainingTicks, float fill, int color) {
        int textY = y;
        int badgeRight = drawKeyBadge(g, font, x + PAD, textY, key);
        int right = x + w - PAD;

        // Ticks are shown as seconds at 20 per second, so 50 ticks gives "2.5s". Negative values
        // show as "0.0s".
        String tail = String.format(Locale.ROOT, "%.1fs", Math.max(0, remainingTicks) / 20f);
        drawNameAndTail(g, font, badgeRight, textY, right, name, tail, font.m_92895_(TAIL_TEMPLATE), color);

        int barY = textY + 9 + 1;
        int barLeft = x + PAD;
        softBar(g, barLeft, right, barY, CHARGE_H, BAR_TRACK);
        // The fill is clamped to 0..1 before scaling to the bar's inner width, and a rounded width
        // of 0 draws only the track.
        int fillW = Math.round((right - barLeft) * Math.max(0f, Math.min(1f, fill)));
        if (fillW > 0) softBar(g, barLeft, barLeft + fillW, barY, CHARGE_H, color);
        return barY + CHARGE_H + PAD;
    }

    private static int drawFuelRow(GuiGraphics g, Font font, int x, int y, int w,
                                   String key, String name, float fill, String tail, boolean glowReady) {
        int textY = y;
        int badgeRight = drawKeyBadge(g, font, x + PAD, textY, key);
        int right = x + w - PAD;
        // One color is used for both the tail and the bar, so the row turns gold as a whole when
        // the glow is ready.
        int color = glowReady ? 0xFFFFD25E : CHARGE_COLOR;
        drawNameAndTail(g, font, badgeRight, textY, right, name, tail,
                font.m_92895_(FLIGHTMARE_TAIL_TEMPLATE), color);

        int barY = textY + 9 + 1;
        int barLeft = x + PAD;
        softBar(g, barLeft, right, barY, CHARGE_H, BAR_TRACK);
        int fillW = Math.round((right - barLeft) * Math.max(0f, Math.min(1f, fill)));
        if (fillW > 0) softBar(g, barLeft, barLeft + fillW, barY, CHARGE_H, color);
        return barY + CHARGE_H + PAD;
    }

    /**
     * The states take priority in this order: series cooldown, then holding a charge, then a
     * queued regeneration, then idle. The name, tail and bar all follow the same choice.
     */
    private static int drawChargeRow(GuiGraphics g, Font font, int x, int y, int w,
                                     String key, String species, UUID id, int tickCount) {
        int textY = y;
        int badgeRight = drawKeyBadge(g, font, x + PAD, textY, key);
        int right = x + w - PAD;

        long waiting = BerkChargeState.mirrorRegenRemaining(id);
        boolean noShots = BerkChargeState.mirrorOnSeriesCooldown(id, species);
        int queued = BerkChargeState.mirrorRegenPending(id, species);
        int held = BerkChargeState.holdTicks(id, tickCount);
        int shots = BerkChargeState.mirrorShotsLeft(id, species);
        int allowance = Math.max(1, DragonMorphPolicy.berkShotAllowance(species));

        // The name switches to the series label while no shots remain.
        String name = Component.m_237115_(noShots ? KEY_SERIES : KEY_CHARGE).getString();
        String nextText = Component.m_237110_(KEY_NEXT, cooldownText(waiting)).getString();
        String tail;
        int tailColor;
        if (noShots) {
            tail = nextText;
            tailColor = COOL_COLOR;
        } else if (held > 0) {
            tail = Math.round(BerkChargeState.chargeRatio(held) * 100f) + "%";
            tailColor = CHARGE_COLOR;
        } else if (queued > 0) {
            // When a shot is regenerating, the shot count is joined with the time until the next
            // shot.
            tail = Component.m_237110_(KEY_SHOTS, shots, allowance).getString() + " \u00b7 " + nextText;
            tailColor = SHOTS_COLOR;
        } else {
            tail = Component.m_237110_(KEY_SHOTS, shots, allowance).getString();
            tailColor = SHOTS_COLOR;
        }
        // The reserve equals the tail's own width, so the name gets all of the remaining space.
        drawNameAndTail(g, font, badgeRight, textY, right, name, tail, font.m_92895_(tail), tailColor);

        int barY = textY + 9 + 1;
        int barLeft = x + PAD;
        softBar(g, barLeft, right, barY, CHARGE_H, BAR_TRACK);
        int fillW;
        int color;
        // During a series cooldown the bar grows toward the end of the wait. While holding, it
        // shows charge progress and switches to the full color at 1. Otherwise it shows the
        // fraction of shots left.
        if (noShots) {
            fillW = Math.round((right - barLeft) * seriesFill(waiting));
            color = COOL_COLOR;
        } else if (held > 0) {
            float fill = BerkChargeState.chargeFill(held);
            fillW = Math.round((right - barLeft) * fill);
            color = fill >= 1f ? CHARGE_FULL_COLOR : CHARGE_COLOR;
        } else {
            fillW = Math.round((right - barLeft) * shotsFill(species, shots));
            color = SHOTS_COLOR;
        }
        if (fillW > 0) softBar(g, barLeft, barLeft + fillW, barY, CHARGE_H, color);
        return barY + CHARGE_H + PAD;
    }

    /**
     * Truncating division to whole seconds with a floor of 1, so barFill never receives zero.
     */
    private static int cooldownSecondsOf(UUID id, String cdKey) {
        return (int) Math.max(1L, MorphManager.getAbilityCooldownTotalMillis(id, cdKey) / 1000L);
    }

    /**
     * Only dragon kinds can report breath, secondary or charge rows, and only the BERK kind can be
     * chargeable. All four flags go to the routing helper, which decides the count.
     */
    public static int rowCount(String namespace, String species) {
        DragonMorphPolicy.Kind kind = DragonMorphPolicy.kindOf(namespace);
        boolean dragon = kind != DragonMorphPolicy.Kind.NONE;
        boolean chargeable = kind == DragonMorphPolicy.Kind.BERK
                && DragonMorphPolicy.berkChargeable(species);
        return MorphAbilityRouting.hudRowCount(namespace, species, dragon,
                dragon && DragonMorphPolicy.hasBreathAbility(namespace, species),
                dragon && DragonMorphPolicy.hasSecondaryAbility(namespace, species),
                dragon && chargeable);
    }

    public static boolean drawsFor(String namespace, String species) {
        return rowCount(namespace, species) > 0;
    }

    private static int drawRow(GuiGraphics g, Font font, int x, int y, int w,
                               String key, String name, long remaining, int totalSeconds, boolean showName,
                               boolean multiRow) {
        int textY = y;
        int badgeRight = drawKeyBadge(g, font, x + PAD, textY, key);
        int right = x + w - PAD;

        // A ready row gets a dot instead of a countdown and draws no fill over the track.
        boolean ready = remaining <= 0L;
        drawNameAndTail(g, font, badgeRight, textY, right, showName ? name : null, ready ? "" : cooldownText(remaining),
                font.m_92895_(TAIL_TEMPLATE), COOL_COLOR);

        if (ready) {
            // Centers the 4 px dot within the 9 px text line: (9-4)/2 = 2 px down.
            int dotTop = textY + Math.max(0, (9 - DOT) / 2);
            softFill(g, right - DOT, dotTop, DOT, DOT, READY_COLOR);
        }

        // The bar sits one pixel below the text line. The next row starts BAR_H + PAD further
        // down, so a cooldown row advances 15 px, while charge, fuel and aura rows advance 17 px.
        int barY = textY + 9 + 1;
        int barLeft = x + PAD;
        softBar(g, barLeft, right, barY, BAR_H, BAR_TRACK);
        if (!ready) {
            int fillW = Math.round((right - barLeft) * barFill(remaining, totalSeconds));
            if (fillW > 0) softBar(g, barLeft, barLeft + fillW, barY, BAR_H, COOL_COLOR);
        }
        return barY + BAR_H + PAD;
    }

    /**
     * Any exception or error during the capability lookup gives null, which makes the overlay
     * handler draw nothing.
     */
    private static EntityType<?> currentMorphType(Minecraft mc, Player player) {
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> cap.getCurrentMorph())
                    .orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
