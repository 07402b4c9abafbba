/*
 * After the GUI overlay renders, draws a controls panel in the top-left corner that pairs each
 * morph key's current binding text with a translated description. It is gated by
 * Config.SHOW_KEYBIND_HINTS. lines() rebuilds the rows on every call, so a rebound key shows up in
 * the next frame. panelHeight uses the same row count and line height, so other code can reserve
 * exactly the panel's height.
 */
package morph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class KeybindHudHandler {

    private static final int PADDING = 4;

    /**
     * Each row is {key text, description}; the key text is drawn in the first colour and the
     * description in the second. The prev and next keys share one row, so eight mappings produce
     * seven rows.
     */
    private static String[][] lines() {
        String menu = KeyBindings.MORPH_KEY.m_90863_().getString();
        String demorph = KeyBindings.DEMORPH_KEY.m_90863_().getString();
        String prev = KeyBindings.PREV_MORPH_KEY.m_90863_().getString();
        String next = KeyBindings.NEXT_MORPH_KEY.m_90863_().getString();
        String ability = KeyBindings.ABILITY_KEY.m_90863_().getString();
        String fav = KeyBindings.FAVORITE_KEY.m_90863_().getString();
        String hint = KeyBindings.HINTS_KEY.m_90863_().getString();
        String recall = KeyBindings.RECALL_SOULS_KEY.m_90863_().getString();

        // Rows are drawn in this order.
        return new String[][] {
                { menu, Component.m_237115_("morph.hint.menu").getString() },
                { demorph, Component.m_237115_("morph.hint.demorph").getString() },
                { prev + " / " + next, Component.m_237115_("morph.hint.nextprev").getString() },
                { ability, Component.m_237115_("morph.hint.ability").getString() },
                { fav, Component.m_237115_("morph.hint.favorite").getString() },
                { recall, Component.m_237115_("key.morph.recall").getString() },
                { hint, Component.m_237115_("morph.hint.toggle").getString() },
        };
    }

    /** Controls panel height (lines + padding); 0 if disabled. */
    public static int panelHeight(net.minecraft.client.gui.Font font) {
        // Returns 0 whenever the render handler would draw nothing. With seven rows the result is
        // 4*2 + 7*11 = 85.
        if (!Config.SHOW_KEYBIND_HINTS.get() || font == null)
            return 0;
        // 9 = font line height
        return PADDING * 2 + lines().length * (9 + 2);
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        if (!Config.SHOW_KEYBIND_HINTS.get())
            return;

        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn until both a player and a font exist.
        if (mc.f_91074_ == null || mc.f_91062_ == null)
            return;

        GuiGraphics g = event.getGuiGraphics();
        net.minecraft.client.gui.Font font = mc.f_91062_;
        String[][] lines = lines();

        // Max width
        int boxW = 0;
        int lineH = 9 + 2;
        for (String[] line : lines) {
            // Row width is left padding + key text + gap + description + right padding. The widest
            // row sets boxW so that every row fits.
            int w = PADDING * 2 + font.m_92895_(line[0]) + PADDING + font.m_92895_(line[1]);
            if (w > boxW)
                boxW = w;
        }
        // Seven rows give 8 + 77 = 85, the same value panelHeight reports.
        int boxH = PADDING * 2 + lines.length * lineH;

        int x = PADDING, y = PADDING;

        // Background
        g.m_280509_(x, y, x + boxW, y + boxH, 0xA0000000);
        // Border
        g.m_280509_(x, y, x + boxW, y + 1, 0xFF404040);
        // Together with the strip above, these four 1-pixel strips outline the box. They come
        // after the background fill so they are drawn on top of it.
        g.m_280509_(x, y + boxH - 1, x + boxW, y + boxH, 0xFF404040);
        g.m_280509_(x, y, x + 1, y + boxH, 0xFF404040);
        g.m_280509_(x + boxW - 1, y, x + boxW, y + boxH, 0xFF404040);

        // Lines
        int ty = y + PADDING + 1;
        // Rows start one pixel below the top padding and move down by lineH each time. The
        // description's x is the key width plus PADDING, the same offset the width loop used, so
        // text stays inside boxW.
        for (String[] line : lines) {
            g.m_280488_(font, line[0], x + PADDING, ty, 0xFFFFD700);
            g.m_280488_(font, line[1], x + PADDING + font.m_92895_(line[0]) + PADDING, ty, 0xFFFFFFFF);
            ty += lineH;
        }
    }
}
