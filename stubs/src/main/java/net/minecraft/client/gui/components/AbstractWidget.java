// Stand-in for net.minecraft.client.gui.components.AbstractWidget (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A box on the screen with a message; a left click inside it while active calls onClick. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    /** isHovered */
    protected boolean f_93622_;
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        this.f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget */
    protected abstract void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    /** getX */
    public int m_252754_() {
        return x;
    }

    /** getY */
    public int m_252907_() {
        return y;
    }

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** isHovered */
    public boolean m_198029_() {
        return f_93622_;
    }

    /** onClick */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** onRelease */
    public void m_7691_(double mouseX, double mouseY) {
    }

    /** isValidClickButton: the left button */
    protected boolean m_7972_(int button) {
        return button == 0;
    }

    /** clicked */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && m_7972_(button) && m_93680_(mouseX, mouseY)) {
            // Minecraft plays the button-click sound before calling onClick here; this stub plays
            // no sound and goes straight to onClick.
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (m_7972_(button)) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }
}
