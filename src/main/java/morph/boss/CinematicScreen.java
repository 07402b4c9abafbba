/*
 * A client-only full-screen overlay draws the boss cinematic each frame from BossCinematic's
 * state, interpolated with partialTick. It lays letterbox bars, a vignette, a stage title, and
 * either paged dialogue with position dots or a subtitle, then a progress line, a skip hint, and
 * finally a fade to black. The stage from BossCinematic picks the form whose accent tints the
 * bars, dots and progress line. Escape asks BossCinematic to skip, and closing the screen calls
 * BossCinematic.stop(false).
 */
package morph.boss;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class CinematicScreen extends Screen {
    public CinematicScreen() {
        super(Component.m_237119_());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /**
     * Escape asks the cinematic to skip rather than closing the screen.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            BossCinematic.requestSkip();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing the screen ends the cinematic through stop(false) instead of only removing the
        // screen.
        BossCinematic.stop(false);
    }

    @Override
    public void m_280273_(GuiGraphics guiGraphics) {
    }

    /**
     * Clamps x to the range 0 to 1 and returns 3x² − 2x³; for example, 0.5 gives 0.25 × 2 = 0.5.
     */
    private static float smoothstep(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Draws ten 6-pixel bands inward from all four edges, 60 pixels deep in all. Band i has alpha
     * 110 × strength × (1 − i/10), so at full strength the outer band has alpha 110 and the
     * innermost has 11. The corners, where bands overlap, come out darker.
     */
    private static void vignette(GuiGraphics graphics, int width, int height, float strength) {
        float clamped = Mth.m_14036_(strength, 0.0F, 1.0F);
        int bands = 10;
        int step = 6;
        for (int i = 0; i < bands; i++) {
            float falloff = 1.0F - (float) i / bands;
            int alpha = (int) (110.0F * clamped * falloff);
            if (alpha <= 0) {
                continue;
            }
            // A black colour whose only non-zero byte is the alpha in the top byte.
            int color = alpha << 24;
            int offset = i * step;
            graphics.m_280509_(0, offset, width, offset + step, color);
            graphics.m_280509_(0, height - offset - step, width, height - offset, color);
            graphics.m_280509_(offset, 0, offset + step, height, color);
            graphics.m_280509_(width - offset - step, 0, width - offset, height, color);
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int width = this.f_96543_;
        int height = this.f_96544_;
        float progress = BossCinematic.progress(partialTick);
        BossPhase phase = BossPhase.formForStage(BossCinematic.getStage());
        int accent = phase.accent();
        int accentRgb = accent & 0xFFFFFF;

        float open = BossCinematic.openAmount(partialTick);
        float textAlpha = open;
        float timeline = BossCinematic.timelineProgress(partialTick);

        // The vignette never drops below 35 % strength, even when the cinematic is closed.
        vignette(guiGraphics, width, height, 0.35F + 0.65F * open);

        // Each bar is 12 % of the screen height scaled by open; for a height of 240 at full open,
        // that gives 28 pixels.
        int bar = (int) (height * 0.12F * open);
        if (bar > 0) {
            guiGraphics.m_280509_(0, 0, width, bar, 0xFF000000);
            guiGraphics.m_280509_(0, height - bar, width, height, 0xFF000000);
        }
        int accentLine = (accentRgb) | ((int) (open * 140.0F) << 24);
        if (bar > 1) {
            guiGraphics.m_280509_(0, bar - 1, width, bar + 1, accentLine);
            guiGraphics.m_280509_(0, height - bar - 1, width, height - bar + 1, accentLine);
        }
        if (bar > 2) {
            // The glow is 460 pixels wide, or width − 40 if the screen is narrower. It is a
            // 34-pixel band below the top bar going from the accent at alpha 0x28 to transparent.
            int glow = Math.min(460, width - 40);
            guiGraphics.m_280024_(width / 2 - glow / 2, bar, width / 2 + glow / 2, bar + 34,
                    accentRgb | (0x28 << 24), 0x00000000);
        }

        float impact = BossCinematic.impactPulse(progress);
        // An impact pulse becomes a white flash with alpha up to 72; flashes at alpha 2 or below
        // are skipped.
        int flash = (int) (impact * 72.0F);
        if (flash > 2) {
            guiGraphics.m_280509_(0, 0, width, height, (flash << 24) | 0xFFFFFF);
        }

        int white = ((int) (textAlpha * 255.0F) << 24) | 0xFFFFFF;
        int soft = ((int) (textAlpha * 190.0F) << 24) | accentRgb;

        // The title sits 8 pixels lower when hidden and slides up to 12 pixels under the bar as
        // textAlpha reaches 1.
        int titleY = bar + 12 + (int) ((1.0F - textAlpha) * 8.0F);
        // The 0xFC000000 mask passes only when the alpha byte is at least 4, so nearly invisible
        // text is not drawn.
        if ((white & 0xFC000000) != 0) {
            guiGraphics.m_280653_(f_96547_, BossCinematic.stageTitle(), width / 2, titleY, white);
        }

        // The underline grows with textAlpha, up to the smaller of 280 pixels and 30 % of the
        // width.
        int underline = (int) (Math.min(280.0F, width * 0.30F) * textAlpha);
        if (underline > 2) {
            int underlineColor = accentRgb | ((int) (textAlpha * 200.0F) << 24);
            guiGraphics.m_280509_(width / 2 - underline / 2, titleY + 12, width / 2 + underline / 2, titleY + 13, underlineColor);
        }

        int lines = BossCinematic.dialogueLines();
        int textY = bar + (lines > 0 ? 44 : 38);

        if (lines > 0) {
            int index = BossCinematic.dialogueLineIndex(partialTick);
            float segment = 1.0F / lines;
            // local is progress within the current line's share of the timeline. With 4 lines, a
            // timeline of 0.6 and index 2, it is (0.6 − 0.5) / 0.25 = 0.4. The alpha then fades in
            // over the first fifth and out over the last fifth, and it is full at 0.4.
            float local = Mth.m_14036_((timeline - index * segment) / segment, 0.0F, 1.0F);
            float lineAlpha = Mth.m_14036_(local * 5.0F, 0.0F, 1.0F)
                    * Mth.m_14036_((1.0F - local) * 5.0F, 0.0F, 1.0F) * textAlpha;
            int lineColor = ((int) (lineAlpha * 255.0F) << 24) | 0xFFFFFF;

            // Long lines wrap to width − 80, but never narrower than 80 pixels, and each wrapped
            // row is 10 pixels lower.
            List<FormattedCharSequence> wrapped = f_96547_.m_92923_(BossCinematic.dialogueLine(partialTick),
                    Math.max(80, width - 80));
            int wrapY = textY;
            for (FormattedCharSequence seq : wrapped) {
                if ((lineColor & 0xFC000000) != 0) {
                    guiGraphics.m_280649_(f_96547_, seq, width / 2 - f_96547_.m_92724_(seq) / 2, wrapY, lineColor, false);
                }
                wrapY += 10;
            }

            // Dots are 4 pixels wide on an 8-pixel pitch, centred on the screen; for 3 lines they
            // start at width/2 − 8. The current line's dot is fully bright and the others are at
            // alpha 85.
            int dots = (lines - 1) * 8 / 2;
            for (int i = 0; i < lines; i++) {
                int dotX = width / 2 - dots + i * 8;
                int dotColor = i == index
                        ? accentRgb | ((int) (textAlpha * 255.0F) << 24)
                        : accentRgb | ((int) (textAlpha * 85.0F) << 24);
                guiGraphics.m_280509_(dotX, textY - 4, dotX + 4, textY - 2, dotColor);
            }
        } else if ((soft & 0xFC000000) != 0) {
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("morph.boss.cinematic.subtitle"), width / 2, textY, soft);
        }

        // The progress track sits 8 pixels below the top of the bottom bar. The filled part scales
        // with timeline, and a 4 × 6 marker is drawn once more than a pixel is filled.
        int lineY = height - bar + 8;
        int lineWidth = Math.min(360, width - 80);
        int lineX = (width - lineWidth) / 2;
        guiGraphics.m_280509_(lineX, lineY, lineX + lineWidth, lineY + 2, 0x66000000);
        int filled = (int) (lineWidth * timeline);
        guiGraphics.m_280509_(lineX, lineY, lineX + filled, lineY + 2, accentRgb | ((int) (open * 255.0F) << 24));
        if (filled > 1) {
            guiGraphics.m_280509_(lineX + filled - 2, lineY - 2, lineX + filled + 2, lineY + 4, accentRgb | 0xFF000000);
        }

        // textAlpha is clamped to at least 0.35, so the skip hint stays readable at alpha 89 while
        // the cinematic is still opening.
        int skip = ((int) (Mth.m_14036_(textAlpha, 0.35F, 1.0F) * 255.0F) << 24) | 0xBBBBBB;
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("morph.boss.cinematic.skip"), width / 2, height - bar + 18, skip);

        // The black fade is drawn last, so it covers everything above with alpha up to 235. Values
        // of 0.01 or less skip it.
        float fade = BossCinematic.fadeAlpha(partialTick);
        if (fade > 0.01F) {
            guiGraphics.m_280509_(0, 0, width, height, (int) (fade * 235.0F) << 24);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
