package morph;

import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * The look of a running transformation (MorphTransition) in the player's transform style
 * (MorphTransformStyle.getEffective): dust in the style's colour swirls around every
 * transforming player in view, and the local player's own screen shows the style's effect,
 * strongest halfway through:
 * <ul>
 *   <li>glitch: torn horizontal bands in split red and cyan;</li>
 *   <li>mutation: a pulsing green rim;</li>
 *   <li>shadow: the screen darkens;</li>
 *   <li>aura: a golden rim of light;</li>
 *   <li>overcharge: flickering electric-blue flashes.</li>
 * </ul>
 */
public class GlitchFxHandler {

    /** Dust colour per style, in MorphTransformStyle order. */
    private static final float[][] STYLE_RGB = {
            {0.2F, 1.0F, 1.0F},
            {0.3F, 0.9F, 0.2F},
            {0.15F, 0.1F, 0.2F},
            {1.0F, 0.85F, 0.3F},
            {0.35F, 0.6F, 1.0F}};

    private static final Random RANDOM = new Random();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        Level level = mc.f_91073_;
        if (level == null || mc.m_91104_()) return;
        for (Player player : level.m_6907_()) {
            UUID id = player.m_20148_();
            if (!MorphTransition.isActive(id)) continue;
            float[] rgb = STYLE_RGB[MorphTransformStyle.getEffective(id)];
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(rgb[0], rgb[1], rgb[2]), 1.0F);
            // Four puffs a tick on a ring that turns with the transition.
            float progress = MorphTransition.getProgress(id);
            double radius = Math.max(0.6, player.m_20205_());
            for (int i = 0; i < 4; i++) {
                double a = progress * Math.PI * 6.0 + i * (Math.PI / 2.0);
                level.m_7106_(dust,
                        player.m_20185_() + Math.cos(a) * radius,
                        player.m_20186_() + RANDOM.nextDouble() * player.m_20206_(),
                        player.m_20189_() + Math.sin(a) * radius,
                        0.0, 0.03, 0.0);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        UUID id = mc.f_91074_.m_20148_();
        if (!MorphTransition.isActive(id)) return;
        // 0 at the start and end, 1 halfway.
        float strength = (float) Math.sin(Math.PI * MorphTransition.getProgress(id));
        if (strength <= 0.0F) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        switch (MorphTransformStyle.getEffective(id)) {
            case MorphTransformStyle.MUTATION -> rim(g, w, h, (int) (90 * strength
                    * (0.7F + 0.3F * (float) Math.sin(mc.f_91074_.f_19797_ * 0.6))), 0x2EA01E);
            case MorphTransformStyle.SHADOW -> g.m_280509_(0, 0, w, h, ((int) (200 * strength) << 24));
            case MorphTransformStyle.AURA -> rim(g, w, h, (int) (110 * strength), 0xFFD24C);
            case MorphTransformStyle.OVERCHARGE -> {
                // A flash on about a third of the frames.
                if (RANDOM.nextFloat() < 0.35F) {
                    g.m_280509_(0, 0, w, h, ((int) (90 * strength) << 24) | 0x5A9BFF);
                }
            }
            default -> glitchBands(g, w, h, strength);
        }
    }

    /** Up to eight torn bands, each drawn twice, shifted apart in red and cyan. */
    private static void glitchBands(GuiGraphics g, int w, int h, float strength) {
        int bands = Math.round(8 * strength);
        int alpha = (int) (120 * strength);
        for (int i = 0; i < bands; i++) {
            int y = RANDOM.nextInt(Math.max(1, h));
            int bh = 2 + RANDOM.nextInt(Math.max(1, h / 30));
            int shift = (int) ((RANDOM.nextFloat() - 0.5F) * 24 * strength);
            g.m_280509_(shift, y, w + shift, y + bh, (alpha << 24) | 0xFF2040);
            g.m_280509_(-shift, y + 1, w - shift, y + bh + 1, (alpha << 24) | 0x20FFFF);
        }
    }

    /** Nested bands from each screen edge inwards, so the edges glow brightest. */
    private static void rim(GuiGraphics g, int w, int h, int alpha, int color) {
        int layers = 5;
        int c = (Math.max(1, alpha / layers) << 24) | color;
        for (int i = 1; i <= layers; i++) {
            int bx = Math.round(w * 0.15F * i / layers);
            int by = Math.round(h * 0.15F * i / layers);
            g.m_280509_(0, 0, bx, h, c);
            g.m_280509_(w - bx, 0, w, h, c);
            g.m_280509_(bx, 0, w - bx, by, c);
            g.m_280509_(bx, h - by, w - bx, h, c);
        }
    }
}
