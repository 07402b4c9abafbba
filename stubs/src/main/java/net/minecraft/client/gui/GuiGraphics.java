// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Draws nothing; keeps the pose stack and the scissor areas, reports text ends as Minecraft does, and keeps the
 * texts it is asked to draw (the example host prints them).
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissorStack = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Host side: the texts drawn so far, in drawing order. */
    public List<String> texts() {
        return texts;
    }

    /** guiWidth */
    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    /** guiHeight */
    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** flush */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissorStack.push(new int[]{x1, y1, x2, y2});
    }

    /** disableScissor */
    public void m_280618_() {
        if (scissorStack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissorStack.pop();
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    /** renderOutline */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** drawString(font, text, x, y, color): returns the x where the text ends */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(font, text, x, y, color, dropShadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        texts.add(text);
        return x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    /** drawString(font, component, x, y, color, dropShadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        texts.add(text.getString());
        return x + font.m_92852_(text) + (dropShadow ? 1 : 0);
    }

    /** drawString(font, sequence, x, y, color, dropShadow) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        StringBuilder chars = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            chars.appendCodePoint(codePoint);
            return true;
        });
        texts.add(chars.toString());
        return x + font.m_92724_(text) + (dropShadow ? 1 : 0);
    }

    /** drawCenteredString(font, text, centerX, y, color) */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    /** drawCenteredString(font, component, centerX, y, color) */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280614_(font, text, centerX - font.m_92852_(text) / 2, y, color, true);
    }

    /** drawWordWrap */
    public void m_280554_(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, lineWidth)) {
            m_280649_(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    /** renderTooltip(font, component, mouseX, mouseY) */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        texts.add(text.getString());
    }

    /** renderTooltip(font, lines, image, mouseX, mouseY) */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        for (Component line : lines) texts.add(line.getString());
    }

    /** renderTooltip(font, stack, mouseX, mouseY) */
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** renderItemDecorations */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }
}
