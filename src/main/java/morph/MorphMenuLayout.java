package morph;

/**
 * Pure layout/geometry math for the morph menu, free of Minecraft classes.
 * Coordinates are screen pixels, origin top-left.
 */
public final class MorphMenuLayout {

    /* ---------------- constants (layout-relevant) ---------------- */

    public static final int ITEM_SIZE = 44;
    /** Gap between grid cells. */
    public static final int ITEM_SPACING = 6;

    /** Search box band. */
    public static final int SEARCH_BOX_TOP = 48;
    public static final int SEARCH_BOX_HEIGHT = 20;
    /**
     * SCISSOR_TOP (72) is this bottom plus SEARCH_GRID_GAP, and GRID_TOP (76) sits 4 further down.
     * Both are literals, so moving the search band means updating them by hand.
     */
    public static final int SEARCH_BOX_BOTTOM = SEARCH_BOX_TOP + SEARCH_BOX_HEIGHT;   // 68
    /** Gap below the search box before the grid. */
    public static final int SEARCH_GRID_GAP = 4;

    /** Scissor/clip region top edge. */
    public static final int SCISSOR_TOP = 72;
    /** Card grid top edge. */
    public static final int GRID_TOP = 76;
    /** CLEAR button height. */
    public static final int CLEAR_BUTTON_HEIGHT = 18;
    /**
     * clearButtonY puts the button's bottom this far above the screen bottom: height 240 gives 240
     * - 2 - 18 = 220.
     */
    public static final int CLEAR_BUTTON_BOTTOM_MARGIN = 2;

    /** Footer text/pager layout. */
    public static final int FOOTER_TEXT_TOP_OFFSET = 12;
    public static final int FOOTER_TEXT_GAP = 4;
    public static final int CONTENT_BUTTON_GAP = 6;

    public static final int PAGE_BAR_HEIGHT = 16;

    /**
     * Gap between the content bottom and the page bar top; see contentBottom.
     */
    public static final int PAGE_BAR_GAP = FOOTER_TEXT_GAP;
    /**
     * An uncapped bar leaves 17 px each side of the label. That is room for compact arrows (2 + 8
     * + 6 = 16) but not for full-size ones (2 + 11 + 6 = 19).
     */
    public static final int PAGE_LABEL_PADDING = 34;
    public static final int PAGE_ARROW_SIZE = 11;
    public static final int PAGE_ARROW_GAP = 6;
    /**
     * The page bar is capped to the screen width minus the left padding and this margin.
     */
    public static final int PAGE_BAR_SIDE_MARGIN = 4;
    /** Compact pager arrow size, used when the full-size arrows don't fit. */
    public static final int PAGE_ARROW_COMPACT = 8;

    /** Optional side panel dimensions. */
    public static final int SIDE_PANEL_W = 124;
    /** Gap between panel and card grid. */
    public static final int SIDE_PANEL_GAP = 10;
    /**
     * columnsFor keeps the grid, an 8 px gap, this rail and 2 px more all left of the panel.
     */
    public static final int SCROLL_RAIL_W = 16;
    /** Minimum screen width at which the side panel is shown. */
    public static final int MIN_SIDE_PANEL_SCREEN_W = 884;
    public static final int MIN_COLS_WITHOUT_PANEL = 8;

    public static final int SCREEN_PADDING = 16;     // ~min window padding
    /** Horizontal/vertical distance between neighbouring cards. */
    public static final int COL_PITCH = ITEM_SIZE + ITEM_SPACING;   // 50

    public static final int MIN_GUI_HEIGHT = 240;

    private MorphMenuLayout() {}

    /** Whether the window is wide enough for the side panel. */
    public static boolean hasSidePanel(int screenWidth) {
        return screenWidth >= MIN_SIDE_PANEL_SCREEN_W;
    }

    /** Horizontal reservation consumed by the panel, including the gap. */
    public static int sidePanelCost(int screenWidth) {
        return hasSidePanel(screenWidth)
                ? SIDE_PANEL_W + SIDE_PANEL_GAP : 0;
    }

    /**
     * Columns that fit the usable width, clamped to
     * [min(minCols, fit(padding)), maxCols] — so a narrow screen drops
     * below minCols (or to a single column when even the padding fit can't
     * reach it). With the side panel present, columns are dropped until the
     * centered grid and its scroll rail clear the panel.
     */
    public static int columnsFor(int screenWidth, int minCols, int maxCols) {
        int usable = screenWidth - 2 * SCREEN_PADDING;
        int target = usable - ITEM_SPACING
                - sidePanelCost(screenWidth);
        // At width 884: usable 852, target 852 - 6 - 134 = 712, so 14 columns.
        int cols = target / (ITEM_SIZE + ITEM_SPACING);
        int fitPadding = Math.max(1, (screenWidth - 2 * SCREEN_PADDING)
                / (ITEM_SIZE + ITEM_SPACING));
        // Floor is minCols, lowered to what fits inside the padding, and at least 1 when minCols
        // is at least 1. If maxCols is below this floor, the floor wins.
        int padsafe = Math.min(minCols, fitPadding);
        int result = Math.max(padsafe, Math.min(maxCols, cols));
        if (hasSidePanel(screenWidth)) {
            // Hard cap: the columns that fit left of the panel.
            int room = usable - ITEM_SPACING - sidePanelCost(screenWidth) - 2;
            int limit = Math.max(1, room / (ITEM_SIZE + ITEM_SPACING));
            // Drop columns until the centered grid plus its scroll rail clears the panel.
            for (; result > 1; result--) {
                int startX = gridStartX(screenWidth, result);
                int railRight = startX + gridWidth(result) + 8 + SCROLL_RAIL_W;
                // With maxCols of 14 or more at width 884, 14 columns start at 28 and the rail
                // ends at 746, past the panel at 744. 13 columns end at 721 and stop the loop.
                if (railRight + 2 <= sidePanelX(screenWidth)) {
                    break;
                }
            }
            // Applied after the loop, so it can only lower the count.
            result = Math.min(result, limit);
            return result;
        }
        return result;
    }

    /** Grid width for a column count (no trailing spacing). */
    public static int gridWidth(int cols) {
        // 12 columns give 594; 0 columns give -6.
        return cols * (ITEM_SIZE + ITEM_SPACING) - ITEM_SPACING;
    }

    /** Centered start X for a screen width, with the panel cost included
     *  in the centered content; never closer than the padding to an edge. */
    public static int gridStartX(int screenWidth, int cols) {
        // The panel cost is centered together with the grid, so the grid sits left of center by
        // half of it. At 884 px with 12 columns: content 728, start 78.
        int contentW = gridWidth(cols) + sidePanelCost(screenWidth);
        int midpoint = (screenWidth - contentW) / 2;
        int minStart = SCREEN_PADDING;
        // When the content is wider than the screen minus both paddings, maxStart falls to the
        // padding and the grid starts at 16, overflowing to the right.
        int maxStart = Math.max(minStart, screenWidth - SCREEN_PADDING - contentW);
        return Math.max(minStart, Math.min(midpoint, maxStart));
    }

    public static int pageCount(int height, int gridTop, int totalEntries) {
        int perPage = Math.max(1, rowsPerPage(height, gridTop));
        // Ceiling division with a floor of one page; negative totals count as 0. 7 entries at 3
        // per page give 3 pages.
        return Math.max(1, (Math.max(0, totalEntries) + perPage - 1)
                / perPage);
    }

    /* ---------------- panel geometry ---------------- */

    /**
     * Panel X, always RIGHT. Returns -1 when the panel is disabled so an
     * accidental draw lands off-screen rather than over the grid.
     */
    public static int sidePanelX(int screenWidth) {
        if (!hasSidePanel(screenWidth)) {
            return -1;
        }
        // Width 884 gives 744.
        return screenWidth - SCREEN_PADDING - SIDE_PANEL_W;
    }

    /** Panel top: the scissor top, pushed down by the recent strip's height. */
    public static int sidePanelTop(int recentStripHeight) {
        return SCISSOR_TOP + recentStripHeight;
    }
    public static int sidePanelBottom(int height) {
        // Shares contentBottom so the panel and the grid end on the same line.
        return contentBottom(height);
    }

    /**
     * CLEAR button Y, pinned to the bottom margin and floored just below the
     * scissor top.
     */
    public static int clearButtonY(int height) {
        // Floored at 81 so a very short screen keeps the button below the scissor top; height 90
        // would otherwise give 70.
        return Math.max(SCISSOR_TOP + 9, height - CLEAR_BUTTON_BOTTOM_MARGIN - CLEAR_BUTTON_HEIGHT);
    }

    /** Bottom-most drawn chrome band. */
    public static int bottomStripTop(int height) { return clearButtonY(height); }
    public static int footerTextTop(int height) { return clearButtonY(height) + 5; }
    /**
     * Height 240 gives a page bar from 221 to 237, indicator text at 224 and arrows from 222.
     */
    public static int pageBarTop(int height) { return clearButtonY(height) + 1; }
    public static int pageBarBottom(int height) { return pageBarTop(height) + PAGE_BAR_HEIGHT; }
    public static int pageIndicatorTextY(int height) { return pageBarTop(height) + PAGE_BAR_HEIGHT / 2 - 5; }
    public static int pageArrowTop(int height) { return pageIndicatorTextY(height) - 2; }
    /**
     * Always sized for full-size arrows; the int overload below returns 0 when no arrows are
     * placed.
     */
    public static int pageArrowHeight() { return PAGE_ARROW_SIZE + 2; }
    public static int pageArrowWidth(int arrowSize) { return Math.max(0, arrowSize); }
    public static int pageBarWidth(int labelW) { return labelW + PAGE_LABEL_PADDING; }
    public static int pageBarLeft(int screenWidth, int labelW) {
        // Each of these accessors rebuilds the whole PageLayout. Reading several values from one
        // pageLayout call keeps them consistent.
        return pageLayout(screenWidth, labelW).barLeft;
    }
    public static int pageBarRight(int screenWidth, int labelW) {
        return pageLayout(screenWidth, labelW).barRight;
    }
    public static int pageArrowX(int screenWidth, int labelW, boolean right) {
        return pageLayout(screenWidth, labelW).arrowX(right);
    }

    /** Shared pager geometry keeps the arrows and the clipped label from
     *  overlapping. Tight footers drop the arrows rather than overlap. */
    public static final class PageLayout {
        public final int barLeft;
        public final int barRight;
        public final int labelLeft;
        public final int labelRight;
        public final int leftArrowX;
        public final int rightArrowX;
        /**
         * 0 when no arrows are placed, in which case both arrow X fields are -1.
         */
        public final int arrowSize;

        private PageLayout(int barLeft, int barRight,
                           int labelLeft, int labelRight,
                           int leftArrowX, int rightArrowX, int arrowSize) {
            this.barLeft = barLeft;
            this.barRight = barRight;
            this.labelLeft = labelLeft;
            this.labelRight = labelRight;
            this.leftArrowX = leftArrowX;
            this.rightArrowX = rightArrowX;
            this.arrowSize = arrowSize;
        }

        public boolean hasArrow(boolean forward) {
            // -1 marks an arrow that was not placed.
            return (forward ? rightArrowX : leftArrowX) >= 0;
        }

        public int arrowX(boolean forward) {
            int value = forward ? rightArrowX : leftArrowX;
            // A missing arrow reports the bar edge instead of -1, so callers still get a
            // coordinate inside the bar.
            return value >= 0 ? value : forward ? barRight : barLeft;
        }
    }

    public static PageLayout pageLayout(int screenWidth, int labelW) {
        // Negative label widths count as 0.
        labelW = Math.max(0, labelW);
        int containerLeft = SCREEN_PADDING;
        // Bar width is at least 1 px even when the screen is narrower than the padding. Screen 100
        // with label 80: 114 is capped to 80.
        int barW = Math.min(pageBarWidth(labelW),
                Math.max(1, screenWidth - containerLeft - PAGE_BAR_SIDE_MARGIN));
        int barLeft = containerLeft;
        int barRight = barLeft + barW;

        int labelLeft = barLeft + Math.max(0, (barW - labelW) / 2);
        // Keeps the label's end inside the bar. For labels wider than the bar this goes left of
        // barLeft and is pulled back below, with labelRight clipped to barRight.
        labelLeft = Math.min(labelLeft, barRight - labelW);
        if (labelLeft < barLeft) {
            labelLeft = barLeft;
        }
        int labelRight = Math.min(barRight, labelLeft + labelW);

        // Try the full-size arrows first, then the compact ones.
        for (int arrowSize : new int[]{PAGE_ARROW_SIZE, PAGE_ARROW_COMPACT}) {
            // Arrows sit 2 px inside the bar ends and need PAGE_ARROW_GAP of clearance from the
            // label on their side.
            int leftArrowX = barLeft + 2;
            int rightArrowX = barRight - 2 - arrowSize;
            boolean leftFits = leftArrowX + arrowSize + PAGE_ARROW_GAP <= labelLeft;
            boolean rightFits = rightArrowX >= labelRight + PAGE_ARROW_GAP;
            if (leftFits && rightFits) {
                return new PageLayout(barLeft, barRight, labelLeft, labelRight,
                        leftArrowX, rightArrowX, arrowSize);
            }
        }
        // When neither size fits, both arrows are dropped together, never just one.
        return new PageLayout(barLeft, barRight, labelLeft, labelRight,
                -1, -1, 0);
    }

    /** Whether the arrows fit (both are placed or neither is). */
    public static boolean pageArrowsActive(int screenWidth, int labelW) {
        // Checking one side is enough, since both arrows are placed or neither is.
        return pageLayout(screenWidth, labelW).hasArrow(false);
    }

    public static int pageArrowHeight(int arrowSize) {
        return arrowSize <= 0 ? 0 : arrowSize + 2;
    }

    /** Bottom edge of the scroll content area, just above the page bar. */
    public static int contentBottom(int height) {
        // Height 240 gives 221 - 4 = 217.
        return pageBarTop(height) - PAGE_BAR_GAP;
    }

    public static int rowsPerPage(int height, int gridTop) {
        int usable = contentBottom(height) - gridTop;
        // Height 240 with grid top 76 leaves 141 px, so 2 rows. The result is at least 1 even when
        // the grid top is below the content bottom.
        return Math.max(1, usable / COL_PITCH);
    }

    public static int cardX(int startX, int index, int cols) {
        // Column counts below 1 count as 1, and negative indices land in column 0 (row 0 in
        // cardY). Index 13 with 12 columns gives x = startX + 50 and y = gridTop + 50.
        return startX + Math.max(0, index % Math.max(1, cols)) * COL_PITCH;
    }
    public static int cardY(int gridTop, int index, int cols) {
        return gridTop + Math.max(0, index / Math.max(1, cols)) * COL_PITCH;
    }

    /**
     * Whether a cell intersects the vertical band [scissorTop, contentBottom].
     */
    public static boolean cardVisible(int cardY, int cellSize, int scissorTop,
                                      int contentBottom) {
        // Both ends are inclusive, so a cell that only touches the band still counts as visible.
        return cardY + cellSize >= scissorTop && cardY <= contentBottom;
    }

    /**
     * Hit-test the full square slot of a card.
     */
    public static boolean cardHovered(int mouseX, int mouseY, int cx, int cy,
                                      int cellSize) {
        // Half-open on the right and bottom, so the slot covers exactly cellSize pixels each way.
        return mouseX >= cx && mouseX < cx + cellSize
                && mouseY >= cy && mouseY < cy + cellSize;
    }
}
