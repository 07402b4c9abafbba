// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters go in at the cursor while it is focused and editable. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean isEditable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setValue */
    public void m_94144_(String text) {
        // Minecraft's setValue first tests the text against the field's filter and ignores
        // rejected text; this stub has no filter and keeps any text, cut to maxLength.
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursorPos = value.length();
        onValueChange();
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange();
        }
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.isEditable = editable;
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        cursorPos += text.length();
        onValueChange();
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!f_93624_ || !m_93696_() || !isEditable) return false;
        // control characters and the section sign are not typed into the field
        if (codePoint < 32 || codePoint == 127 || codePoint == '\u00a7') return false;
        insert(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93624_ || !m_93696_()) return false;
        // This stub handles only these six keys, one character at a time, and moves the cursor
        // even while the field is not editable; Minecraft's field also has selection, clipboard
        // shortcuts and Ctrl word steps.
        switch (keyCode) {
            case 259: // backspace
                if (isEditable && cursorPos > 0) {
                    value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    cursorPos--;
                    onValueChange();
                }
                return true;
            case 261: // delete
                if (isEditable && cursorPos < value.length()) {
                    value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
                    onValueChange();
                }
                return true;
            case 262: // right
                cursorPos = Math.min(value.length(), cursorPos + 1);
                return true;
            case 263: // left
                cursorPos = Math.max(0, cursorPos - 1);
                return true;
            case 268: // home
                cursorPos = 0;
                return true;
            case 269: // end
                cursorPos = value.length();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) return false;
        boolean inside = m_5953_(mouseX, mouseY);
        if (inside && button == 0) {
            // Unlike Minecraft, which measures from the field's scrolled start, this stub has no
            // scroll offset: 16 pixels in with the stub's 6-pixel font gives (16 - 4) / 6 = 2.
            int chars = (int) (mouseX - m_252754_() - 4) / Math.max(1, font.m_92895_("_"));
            cursorPos = Math.max(0, Math.min(value.length(), chars));
            return true;
        }
        return false;
    }

    /** renderWidget: only its text is drawn, or the hint while it is empty and not focused */
    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int textY = m_252907_() + (f_93619_ - 8) / 2;
        if (!value.isEmpty()) guiGraphics.m_280488_(font, value, m_252754_() + 4, textY, 0xE0E0E0);
        else if (hint != null && !m_93696_()) guiGraphics.m_280614_(font, hint, m_252754_() + 4, textY, 0x707070, true);
    }
}
