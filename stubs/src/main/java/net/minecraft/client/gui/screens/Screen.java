// Stand-in for net.minecraft.client.gui.screens.Screen (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A screen with its widgets. Minecraft#setScreen calls init (m_6575_) with the gui-scaled window size;
 * input goes to the widgets (clicks to the one under the mouse, keys to the focused one); Escape closes it.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    /** title */
    protected final Component f_96539_;
    /** children */
    private final List<GuiEventListener> f_96540_ = new ArrayList<>();
    /** renderables */
    private final List<Renderable> f_169369_ = new ArrayList<>();
    /** minecraft */
    protected Minecraft f_96541_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(minecraft, width, height) */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** init */
    protected void m_7856_() {
    }

    /** tick */
    public void m_86600_() {
    }

    /** removed: called when another screen (or none) takes its place */
    public void m_7861_() {
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : f_169369_) {
            renderable.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics guiGraphics) {
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // GLFW Escape
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return f_96540_;
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        f_96540_.add(widget);
        return widget;
    }

    /** clearWidgets */
    protected void m_169413_() {
        f_169369_.clear();
        f_96540_.clear();
    }

    /** hasControlDown */
    public static boolean m_96637_() {
        return InputConstants.m_84830_(0L, 341) || InputConstants.m_84830_(0L, 345);
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return InputConstants.m_84830_(0L, 340) || InputConstants.m_84830_(0L, 344);
    }
}
