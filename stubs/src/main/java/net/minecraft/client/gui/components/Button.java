// Stand-in for net.minecraft.client.gui.components.Button (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    /** DEFAULT_NARRATION */
    public static final CreateNarration f_252438_ = Supplier::get;

    protected final OnPress f_93717_;
    /**
     * This stub stores the narration factory but never reads it, whereas Minecraft builds the
     * button's narration message from it.
     */
    protected final CreateNarration f_252514_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
        this.f_252514_ = createNarration;
    }

    /** builder */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void m_5691_() {
        f_93717_.m_93750_(this);
    }

    /** renderWidget: only its label is drawn (as text) */
    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + f_93618_ / 2,
                m_252907_() + (f_93619_ - 8) / 2, 0xFFFFFF);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private CreateNarration createNarration = f_252438_;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** pos */
        public Builder m_252794_(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /** size */
        public Builder m_253046_(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** bounds */
        public Builder m_252987_(int x, int y, int width, int height) {
            return m_252794_(x, y).m_253046_(width, height);
        }

        /** build */
        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress, createNarration);
        }
    }

    @FunctionalInterface
    public interface CreateNarration {
        /** createNarrationMessage */
        MutableComponent m_253229_(Supplier<MutableComponent> defaultMessage);
    }

    @FunctionalInterface
    public interface OnPress {
        /** onPress */
        void m_93750_(Button button);
    }
}
