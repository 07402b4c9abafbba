package morph.boss;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;

/**
 * Boss bar painter: per-body palettes and materials, the two end beads with their
 * gem, and the plate + segmented fill of the bar itself. Client-only; the subclasses
 * decide when and where to draw.
 */
@OnlyIn(Dist.CLIENT)
public class BossBarRenderer {

    protected static final int BAR_BOX_H = 11;     // the foil plate's height
    protected static final int BAR_BOX_Y = 14;     // the plate's top
    /**
     * Must equal the bead's column count (w and the length of prof in drawBead); beadX mirrors
     * columns with it and drawBeads offsets the left bead by it.
     */
    protected static final int BEAD_W = 11;

    protected final Minecraft mc;
    /** Keys already drawn during the current frame. */
    protected final Set<String> drawnThisFrame = new HashSet<>();

    protected BossBarRenderer() {
        this.mc = Minecraft.m_91087_();
    }

    /** Start of a render frame. */
    public void resetFrame() { drawnThisFrame.clear(); }

    /** Forget all "already drawn" marks. */
    public void resetTracking() { drawnThisFrame.clear(); }

    /** The bar for one boss; implemented by the subclasses. */
    protected void renderBar(CustomizeGuiOverlayEvent.BossEventProgress event, LerpingBossEvent bossEvent) {}

    // ========== Palettes ====================================================================
    protected static final class Pal {
        /**
         * Fill colours as 0xRRGGBB with no alpha; drawBar ORs in 0xFF000000. Top to bottom the
         * fill uses edge, light, mid and dark, and the notches use a shaded dark.
         */
        final int edge;
        final int light;
        final int mid;
        final int dark;

        Pal(int edge, int light, int mid, int dark) {
            this.edge = edge;
            this.light = light;
            this.mid = mid;
            this.dark = dark;
        }
    }

    private static final Pal PAL_VILLAGER = new Pal(0xF4ECFF, 0xDCC8FF, 0x9463F5, 0x5C2CB8);
    private static final Pal PAL_GOLEM    = new Pal(0xFFE6D8, 0xFFC4A8, 0xF05A2E, 0x8E2410);
    private static final Pal PAL_WITHER   = new Pal(0xFFFFFF, 0xF0E9FF, 0xC4AEFF, 0x6C5691);
    private static final Pal PAL_WARDEN   = new Pal(0xE4FFFA, 0xB2FFF2, 0x23D6BC, 0x0A6E62);

    /** Palette for a boss body (1 golem, 3 wither, 5 warden, anything else villager). */
    protected Pal paletteFor(int body) {
        // Body numbers must match matFor and bodyOf. -1, even stages and any other value all get
        // the villager palette.
        return switch (body) {
            case 1 -> PAL_GOLEM;
            case 3 -> PAL_WITHER;
            case 5 -> PAL_WARDEN;
            default -> PAL_VILLAGER;
        };
    }

    /** Body for a bar: the stage when one is set, otherwise derived from the bar colour; -1 if none. */
    protected int bodyOf(int stage, BossEvent.BossBarColor color) {
        // Any stage of 0 or more wins over the colour, even one with no palette of its own, so
        // stage 2 on a RED bar still draws as villager.
        if (stage >= 0) {
            return stage;
        }
        if (color == null) {
            return -1;
        }
        return switch (color) {
            case RED -> 1;
            case WHITE -> 3;
            case BLUE -> 5;
            default -> -1;
        };
    }

    // ========== Materials ===================================================================
    protected static final class Mat {
        /**
         * Colours are 0xRRGGBB. kind picks the branch in paint and also seeds its hash, so it must
         * match the intended texture.
         */
        final int base;
        final int dark;
        final int light;
        final int trim;
        final int trimDark;
        final int trimLight;
        final int gem;
        final int gemDark;
        final int kind;

        Mat(int base, int dark, int light, int trim, int trimDark, int trimLight,
                   int gem, int gemDark, int kind) {
            this.base = base;
            this.dark = dark;
            this.light = light;
            this.trim = trim;
            this.trimDark = trimDark;
            this.trimLight = trimLight;
            this.gem = gem;
            this.gemDark = gemDark;
            this.kind = kind;
        }

        /** Texture pixel at (x,y) for this material. */
        int paint(int x, int y) {
            // Each kind hashes with its own three seeds; kind 2, for example, uses 17, 18 and 19.
            // The values run 0..255, so "> 240" hits about 15 of 256 pixels. Checks run in order
            // and the first match wins, so seams and mortar override speckles.
            int r1 = rand(x, y, kind * 3 + 11);
            int r2 = rand(x, y, kind * 3 + 12);
            int r3 = rand(x, y, kind * 3 + 13);
            return switch (kind) {
                case 0 -> { // OAK - plank seams and grain
                    // x and y must be non-negative. Java's % keeps the sign, so negative
                    // coordinates would miss the == 0 tests and shift the seams.
                    if (y % 4 == 0) { yield dark; }
                    // Vertical joints fall every 11 columns and shift 5 per 4-row plank, so
                    // neighbouring planks don't line up.
                    if ((x + (y >> 2) * 5) % 11 == 0) { yield dark; }
                    if (r1 > 208) { yield light; }
                    if (r2 > 238) { yield shade(base, 0.25f); }
                    yield base;
                }
                case 1 -> { // BRICK - mortar in running-bond courses, the odd mossy brick
                    // Courses are 4 rows high and the last row is mortar. Odd courses shift their
                    // joints by 3: row 0 has joints at x = 7 and 15, row 1 at x = 4 and 12.
                    int row = y >> 2;
                    int off = (row & 1) * 3;
                    if (y % 4 == 3) { yield dark; }
                    if ((x + off) % 8 == 7) { yield dark; }
                    if (r2 > 230) { yield 0x5C7A32; }
                    if (r1 > 205) { yield light; }
                    yield base;
                }
                case 2 -> { // OBSIDIAN - dark with sparse glints
                    if (r3 > 240) { yield 0x2AA9C9; }
                    if (r2 > 240) { yield trim; }
                    if (r1 > 198) { yield light; }
                    if (y % 5 == 0 && r3 > 154) { yield dark; }
                    yield base;
                }
                default -> { // SCULK - void-dark with bright freckles
                    if (r3 > 247) { yield 0x06110F; }
                    if (r2 > 237) { yield trim; }
                    if (r1 > 188) { yield light; }
                    yield base;
                }
            };
        }
    }

    /**
     * Argument order is base, dark, light, trim, trimDark, trimLight, gem, gemDark, kind; the last
     * value selects the paint branch.
     */
    private static final Mat MAT_OAK = new Mat(
            0x4A3524, 0x2B1D12, 0x6B4A2E, 0xC9A24B, 0x7E5F26, 0xF0D48A, 0x6FE8A8, 0x2E9B62, 0);
    private static final Mat MAT_BRICK = new Mat(
            0x8A8778, 0x5E5B50, 0xB8B4A4, 0xB8B4A4, 0x5E5B50, 0xDEDBCE, 0xD9D5C6, 0x6E6C60, 1);
    private static final Mat MAT_OBSIDIAN = new Mat(
            0x17121F, 0x0A0710, 0x2C2340, 0x9B7BD0, 0x3A2A55, 0xD9C4FF, 0xB48CFF, 0x5B3F7E, 2);
    private static final Mat MAT_SCULK = new Mat(
            0x0E201D, 0x061110, 0x1C3A34, 0x37F0D0, 0x0F5A50, 0x9CFFF0, 0x7CFFE8, 0x1E8A7A, 3);

    /** Material for a boss body (1 brick, 3 obsidian, 5 sculk, anything else oak). */
    protected Mat matFor(int body) {
        return switch (body) {
            case 1 -> MAT_BRICK;
            case 3 -> MAT_OBSIDIAN;
            case 5 -> MAT_SCULK;
            default -> MAT_OAK;
        };
    }

    // ========== Beads =======================================================================

    /** Both beads, one at each end of the bar. */
    protected void drawBeads(GuiGraphics gfx, int bx, int by, int body) {
        // The left bead covers bx-11..bx-1, and the right one starts just after a BAR_WIDTH-wide
        // bar. The plate must be drawn with bw equal to BAR_WIDTH for both beads to touch it.
        Mat mat = matFor(body);
        drawBead(gfx, bx - BEAD_W, by, -1, mat, body);
        drawBead(gfx, bx + BossBarConfig.BAR_WIDTH, by, 1, mat, body);
    }

    private void drawBead(GuiGraphics gfx, int bx, int by, int side, Mat mat, int body) {
        final int w = BEAD_W;
        final int hOuter = 19;
        // Starting 4 rows above by and spanning 19 rows, the bead overhangs an 11-row plate at by
        // by 4 rows above and 4 below.
        final int y0 = by - 4;
        // per-column inset of the bead's top and bottom edges
        final int[] prof = {4, 2, 1, 0, 0, 0, 0, 1, 2, 3, 4};
        // 1px black outline above and below each column
        for (int i = 0; i < w; i++) {
            // Column 0 is always the outer edge and column 10 the one next to the plate; prof must
            // have exactly w entries.
            int x = beadX(bx, i, side);
            int top = y0 + prof[i];
            int bot = y0 + hOuter - prof[i];
            gfx.m_280509_(x, top - 1, x + 1, top, 0xFF000000);
            gfx.m_280509_(x, bot, x + 1, bot + 1, 0xFF000000);
        }
        // Closes the outline on the outer side. It sits one column outside column 0 and runs from
        // that column's top outline row to its bottom one, 13 rows.
        gfx.m_280509_(side < 0 ? bx - 1 : bx + w, y0 + prof[0] - 1,
                side < 0 ? bx : bx + w + 1, y0 + hOuter - prof[0] + 1, 0xFF000000);
        for (int i = 0; i < w; i++) {
            int x = beadX(bx, i, side);
            int top = y0 + prof[i];
            int bot = y0 + hOuter - prof[i];
            for (int y = top; y < bot; y++) {
                // Uses the unmirrored column index, plus 70 on the right, so the right bead
                // samples a different patch of texture instead of a mirror image of the left.
                int c = mat.paint(i + (side > 0 ? 70 : 0), y - y0);
                // trim on the top row, dark trim on the bottom row
                if (y == top) { c = mat.trim; }
                else if (y == bot - 1) { c = mat.trimDark; }
                gfx.m_280509_(x, y, x + 1, y + 1, 0xFF000000 | c);
            }
        }
        // inner rim
        int innerX = beadX(bx, w - 1, side);
        // Drawn over the painted inner column, keeping its top trim and bottom trimDark pixels;
        // with prof[10] = 4 it spans 9 rows.
        gfx.m_280509_(innerX, y0 + prof[w - 1] + 1, innerX + 1, y0 + hOuter - prof[w - 1] - 1,
                0xFF000000 | shade(mat.trim, 0.6f));
        // per-body details
        int outerX = beadX(bx, 0, side);
        // Same body numbers as matFor; any other value gets the default marks.
        switch (body) {
            case 1 -> { // golem: two studs
                gfx.m_280509_(beadX(bx, 2, side), y0 + prof[2] + 1, beadX(bx, 2, side) + 1, y0 + prof[2] + 2, 0xFF5C7A32);
                gfx.m_280509_(beadX(bx, w - 4, side), y0 + hOuter - prof[w - 4] - 2, beadX(bx, w - 4, side) + 1, y0 + hOuter - prof[w - 4] - 1, 0xFF5C7A32);
            }
            case 3 -> { // wither: column beside the outer edge
                // One column outside the black outline column, so these marks sit beyond the
                // bead's edge.
                int sx = side < 0 ? bx - 2 : bx + w + 1;
                gfx.m_280509_(sx, by + 3, sx + 1, by + 4, 0xFF000000 | mat.trim);
                gfx.m_280509_(sx, by + 4, sx + 1, by + 5, 0xFF000000 | mat.trim);
                gfx.m_280509_(sx, by + 5, sx + 1, by + 6, 0xFF000000 | mat.trimDark);
            }
            case 5 -> { // warden: bolt at the outer edge
                int sx = side < 0 ? bx - 2 : bx + w + 1;
                gfx.m_280509_(sx, by + 2, sx + 1, by + 3, 0xFF000000 | mat.trim);
                gfx.m_280509_(sx, by + 3, sx + 1, by + 4, 0xFF000000 | mat.light);
                // This pixel lands on the outline column itself and replaces the black at row
                // by+4.
                gfx.m_280509_(side < 0 ? bx - 1 : bx + w, by + 4, side < 0 ? bx : bx + w + 1, by + 5, 0xFF000000 | mat.trimDark);
            }
            default -> { // lit marks on the outer column
                gfx.m_280509_(outerX, y0 + prof[0] + 2, outerX + 1, y0 + prof[0] + 3, 0xFF000000 | mat.trimLight);
                gfx.m_280509_(outerX, y0 + hOuter - prof[0] - 3, outerX + 1, y0 + hOuter - prof[0] - 2, 0xFF000000 | tint(mat.trim, 0.3f));
            }
        }
        // diamond-shaped gem
        int gx = bx + 2;
        int gy = by + 2;
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                int d = Math.abs(dx) + Math.abs(dy);
                if (d <= 3) {
                    // Manhattan distance 0-1 gives 5 gem pixels, distance 2 gives 8 gemDark
                    // pixels, and distance 3 gives 12 black pixels that outline the gem.
                    int c = d <= 1 ? mat.gem : d <= 2 ? mat.gemDark : 0;
                    gfx.m_280509_(gx + 3 + dx, gy + 3 + dy, gx + 4 + dx, gy + 4 + dy, 0xFF000000 | c);
                }
            }
        }
        // gem glint and shadow
        gfx.m_280509_(gx + 2, gy + 2, gx + 3, gy + 3, 0xFF000000 | tint(mat.gem, 0.40f));
        gfx.m_280509_(gx + 4, gy + 4, gx + 5, gy + 5, 0xFF000000 | shade(mat.gem, 0.30f));
    }

    /** Screen x of bead column i, mirrored for the right-hand bead. */
    private static int beadX(int bx, int i, int side) {
        // i = 0 maps to bx on the left bead and to bx+10 on the right, so column 0 is the outer
        // edge on both.
        return side < 0 ? bx + i : bx + BEAD_W - 1 - i;
    }

    // ========== Bar =========================================================================

    /** The material plate with the segmented progress fill inside it. */
    protected void drawBar(GuiGraphics gfx, int bx, int by, int bw, int bh, Mat mat, Pal p, float progress) {
        // the plate: material face inside a 1px black ring
        gfx.m_280509_(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF000000);
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                // One draw call per pixel, bw*bh per bar each frame: 1100 for a 100x11 plate.
                gfx.m_280509_(bx + x, by + y, bx + x + 1, by + y + 1, 0xFF000000 | mat.paint(x, y));
            }
        }
        // lit top/left, dark bottom/right
        gfx.m_280509_(bx, by, bx + bw, by + 1, 0xFF000000 | mat.trim);
        gfx.m_280509_(bx, by, bx + 1, by + bh, 0xFF000000 | mat.trim);
        // Drawn after the lit edges, so the bottom-left and top-right corners end up dark.
        gfx.m_280509_(bx, by + bh - 1, bx + bw, by + bh, 0xFF000000 | mat.trimDark);
        gfx.m_280509_(bx + bw - 1, by, bx + bw, by + bh, 0xFF000000 | mat.trimDark);
        // the empty slot behind the fill
        int sx = bx + 3;
        int sy = by + 3;
        // The slot is inset 3 on each side. The fill needs sh of at least 4, which means bh of at
        // least 10. At bh 11, sh is 5: edge, light, two mid rows, dark.
        int sw = bw - 6;
        int sh = bh - 6;
        gfx.m_280509_(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1, 0xFF000000);
        gfx.m_280509_(sx, sy, sx + sw, sy + sh, 0xFF06050B);
        gfx.m_280509_(sx, sy, sx + sw, sy + 1, 0xFF010103);
        // quarter notches
        int notch = shade(p.dark, 0.35f);
        for (int i = 1; i <= 3; i++) {
            // With sw 100 the notches sit at sx+25, 50 and 75. They are drawn before the fill,
            // which covers them wherever it reaches.
            int nx = sx + Math.round(sw * (i * 0.25f));
            gfx.m_280509_(nx, sy + 1, nx + 1, sy + sh - 1, 0xFF000000 | notch);
        }
        // the fill: edge line, light row, mid body, dark bottom, edge end and a highlight
        int fw = Math.round(sw * progress);
        if (fw > 0) {
            gfx.m_280509_(sx, sy, sx + fw, sy + 1, 0xFF000000 | p.edge);
            gfx.m_280509_(sx, sy + 1, sx + fw, sy + 2, 0xFF000000 | p.light);
            gfx.m_280509_(sx, sy + 2, sx + fw, sy + sh - 1, 0xFF000000 | p.mid);
            gfx.m_280509_(sx, sy + sh - 1, sx + fw, sy + sh, 0xFF000000 | p.dark);
            gfx.m_280509_(sx + fw - 1, sy, sx + fw, sy + sh, 0xFF000000 | p.edge);
            // Always at least one pixel wide; for fw of 3 or less it is only the pixel at sx+1.
            gfx.m_280509_(sx + 1, sy + 1, sx + Math.max(2, fw - 1), sy + 2, 0xFF000000 | tint(p.light, 0.25f));
        }
        // short joins between the plate and the beads
        int[][] bridges = {
                {bx - 2, bx + 1},
                {bx + bw - 1, bx + bw + 2},
        };
        // Each join spans 3 columns, one inside the plate and two beyond it. It crosses the black
        // ring on the top two and bottom two rows.
        for (int[] br : bridges) {
            gfx.m_280509_(br[0], by, br[1], by + 1, 0xFF000000 | mat.trim);
            gfx.m_280509_(br[0], by + 1, br[1], by + 2, 0xFF000000 | mat.trimDark);
            gfx.m_280509_(br[0], by + bh - 2, br[1], by + bh - 1, 0xFF000000 | mat.trimDark);
            gfx.m_280509_(br[0], by + bh - 1, br[1], by + bh, 0xFF000000 | shade(mat.trim, 0.35f));
        }
    }

    // ========== textures, colour ============================================================

    /** Deterministic 8-bit hash for the textures (no Random state, pure coords). */
    private static int rand(int x, int y, int seed) {
        // Int overflow wraps in Java, and the mixing depends on it. The same (x, y, seed) always
        // gives the same 0..255 value, so the texture is stable across frames.
        int h = x * 374761393 + y * 668265263 + seed * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (h ^ (h >>> 16)) & 0x7FFFFFFF & 0xFF;
    }

    /** Linear RGB mix: t=0 → c1, 1 → c2. */
    protected static int mix(int c1, int c2, float t) {
        // Works on 0xRRGGBB: any alpha in c1 or c2 is dropped, and the result has none. For
        // example, mix(0, 0xFFFFFF, 0.5) gives 0x808080, since 127.5 rounds up.
        int r = Math.round(((c1 >> 16) & 255) * (1 - t) + ((c2 >> 16) & 255) * t);
        int g = Math.round(((c1 >> 8) & 255) * (1 - t) + ((c2 >> 8) & 255) * t);
        int b = Math.round((c1 & 255) * (1 - t) + (c2 & 255) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Darken toward black. */
    protected static int shade(int c, float t) { return mix(c, 0, t); }

    /** Lighten toward white. */
    protected static int tint(int c, float t) { return mix(c, 0xFFFFFF, t); }
}
