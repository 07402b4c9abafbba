/*
 * Sizes and centers a popup list of variants. compute derives the box from screen size, item count
 * and widest label. The returned Box answers row positions and hit tests for a given scroll
 * offset, and its maxScroll is what the caller clamps scrolling to. A negative scroll is treated
 * as 0.
 */
package morph;

public final class VariantPopupLayout {
    public static final int ITEM_HEIGHT = 26;
    public static final int HEADER_HEIGHT = 32;
    public static final int MIN_WIDTH = 240;
    public static final int MAX_WIDTH = 560;
    public static final int SCREEN_MARGIN = 16;
    public static final int MAX_HEIGHT = 320;
    public static final int LIST_PAD = 3;

    private VariantPopupLayout() {
    }

    /**
     * listTop and listBottom bound the row area inside the LIST_PAD padding. visibleHeight is
     * their distance and itemCount is the count after negatives are clamped.
     */
    public record Box(int x, int y, int width, int height, int itemHeight, int headerHeight, int listTop, int listBottom,
            int visibleHeight, int maxScroll, int itemCount) {
        public int itemY(int index, int scroll) {
            // Top edge of a row shifted up by the scroll. With listTop 175, index 2 and scroll 30,
            // this gives 175 + 52 - 30 = 197.
            return listTop + index * itemHeight - Math.max(0, scroll);
        }

        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        /**
         * Returns the row under the mouse or -1. The top bound is the lower of listTop and the
         * first row's edge, so the header and padding never select a row. With yOffset 145 and
         * mouseY 180, the row is floor(35 / 26) = 1.
         */
        public int indexAt(double mouseX, double mouseY, int scroll) {
            if (mouseX < x || mouseX >= x + width) return -1;
            int yOffset = itemY(0, scroll);
            if (mouseY < Math.max(listTop, yOffset)) return -1;
            if (mouseY >= listBottom) return -1;
            int index = (int) Math.floor((mouseY - yOffset) / itemHeight);
            return index >= 0 && index < itemCount ? index : -1;
        }
    }

    public static int widthFor(int screenWidth, int widestLabel) {
        // The cap is the screen width minus both margins, kept between MIN_WIDTH and MAX_WIDTH.
        // For a screen 800 wide and a label of 300, the cap is 560, wanted is 324, and the result
        // is 324. Even on a narrow screen the width never drops below MIN_WIDTH.
        int max = Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, screenWidth - SCREEN_MARGIN * 2));
        int wanted = Math.max(MIN_WIDTH, widestLabel + 24);
        return Math.max(MIN_WIDTH, Math.min(max, wanted));
    }

    /**
     * Height covers the header, the rows and both pads. It is clamped between header plus one row
     * and the smaller of MAX_HEIGHT and the screen minus margins. For a screen 600 high with 20
     * items, wanted is 558, height 320, y 140, list 175 to 457, visible 282 and maxScroll 238.
     * Zero or negative counts still give a height of 58.
     */
    public static Box compute(int screenWidth, int screenHeight, int itemCount, int widestLabel) {
        int count = Math.max(0, itemCount);
        int width = widthFor(screenWidth, widestLabel);
        int maxHeight = Math.min(MAX_HEIGHT, Math.max(HEADER_HEIGHT + ITEM_HEIGHT, screenHeight - SCREEN_MARGIN * 2));
        int wanted = HEADER_HEIGHT + count * ITEM_HEIGHT + 2 * LIST_PAD;
        int height = Math.max(HEADER_HEIGHT + ITEM_HEIGHT, Math.min(maxHeight, wanted));
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        int listTop = y + HEADER_HEIGHT + LIST_PAD;
        int listBottom = y + height - LIST_PAD;
        int visibleHeight = Math.max(0, listBottom - listTop);
        int maxScroll = Math.max(0, count * ITEM_HEIGHT - visibleHeight);
        return new Box(x, y, width, height, ITEM_HEIGHT, HEADER_HEIGHT, listTop, listBottom, visibleHeight, maxScroll, count);
    }

    public static String countKey(boolean scrollable) {
        return scrollable
                ? "morph.gui.variant_count_scroll"
                : "morph.gui.variant_count";
    }

    public static String countLabel(int count, boolean scrollable, String template) {
        String text = template == null ? "" : template;
        // A null template gives "", and a template with no %s comes back unchanged. Otherwise
        // every %s becomes the count.
        if (text.indexOf("%s") < 0) return text;
        return text.replace("%s", String.valueOf(count));
    }
}
