package morph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Air bubbles for a water-mob morph out of water: while MorphCommonEventHandler counts the local
 * player's ticks on land, a row of ten bubbles where the vanilla air bar sits (right of the
 * hotbar, above the food bar) shows how much of the land time is left before the drying damage
 * starts. That time is 600 ticks for a turtle morph and 300 for every other water mob, as in
 * MorphCommonEventHandler.
 */
public class DryingBubbleOverlay {

    private static final int BUBBLES = 10;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        // -1 means no count: not a water mob, in water, or a player who takes no damage.
        int landTicks = MorphCommonEventHandler.getAquaticLandTicks(mc.f_91074_.m_20148_());
        if (landTicks < 0) return;
        IMorphCapability cap = mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null || cap.getCurrentMorph() == null) return;
        int maxAir = cap.getCurrentMorph() == EntityType.f_20490_ ? 600 : 300;
        // Bubbles left, rounded up, so the last one stays until the damage starts.
        int left = Math.max(0, (int) Math.ceil(BUBBLES * (maxAir - landTicks) / (double) maxAir));
        GuiGraphics g = event.getGuiGraphics();
        int right = g.m_280182_() / 2 + 91;
        int y = g.m_280206_() - 49;
        for (int i = 0; i < BUBBLES; i++) {
            int x = right - i * 8 - 9;
            if (i < left) {
                bubble(g, x, y, 0xFF6AB8FF, 0xFFD8F0FF);
            } else {
                // An emptied bubble leaves a faint outline.
                bubble(g, x, y, 0x556AB8FF, 0x00000000);
            }
        }
    }

    /** A 7x7 round-cornered bubble with a highlight in its upper left. */
    private static void bubble(GuiGraphics g, int x, int y, int rim, int shine) {
        g.m_280509_(x + 1, y, x + 6, y + 1, rim);
        g.m_280509_(x + 1, y + 6, x + 6, y + 7, rim);
        g.m_280509_(x, y + 1, x + 1, y + 6, rim);
        g.m_280509_(x + 6, y + 1, x + 7, y + 6, rim);
        if ((shine >>> 24) != 0) g.m_280509_(x + 2, y + 2, x + 4, y + 4, shine);
    }
}
