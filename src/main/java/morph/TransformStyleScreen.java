package morph;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The transform style menu: one button per style (glitch, mutation, shadow, aura, overcharge).
 * Styles switched off in the config cannot be clicked; the current choice is shown in yellow.
 * Clicking stores the choice through MorphTransformStyle and returns to the morph menu. A second
 * column chooses the absorb animation style (MorphAbsorptionStyle); that pick stays on this screen.
 *
 * <p>The first-choice form opens before the morph menu while the player has not chosen a style
 * yet: picking one opens the menu, closing it without a pick goes back to the game.</p>
 */
public class TransformStyleScreen extends Screen {
    private static final int BUTTON_W = 160;
    private static final int BUTTON_H = 20;
    private static final int GAP = 4;

    /** Opened before the morph menu because no style was chosen yet. */
    private final boolean firstChoice;

    /** Top of the button column, computed in init() to centre it. */
    private int top;

    public TransformStyleScreen() {
        this(false);
    }

    public TransformStyleScreen(boolean firstChoice) {
        super(Component.m_237115_("morph.transform.title"));
        this.firstChoice = firstChoice;
    }

    /** The local player's UUID, or null without a player. */
    private UUID playerId() {
        return f_96541_ == null || f_96541_.f_91074_ == null ? null : f_96541_.f_91074_.m_20148_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Five buttons of 20 with 4 between them make a 116 pixel column.
        int columnH = MorphTransformStyle.COUNT * (BUTTON_H + GAP) - GAP;
        // The floor of 24 keeps the title, drawn 14 pixels above the column, on screen.
        this.top = Math.max(24, (this.f_96544_ - columnH) / 2);
        UUID id = playerId();
        // Only a style the player really chose is marked; the config default is not.
        int current = id != null && MorphTransformStyle.hasChosen(id) ? MorphTransformStyle.get(id) : -1;
        for (int i = 0; i < MorphTransformStyle.COUNT; i++) {
            final int style = i;
            MutableComponent label = Component.m_237115_(
                    "morph.transform.style." + MorphTransformStyle.styleKey(style));
            boolean enabled = MorphTransformStyle.isEnabled(style);
            if (!enabled) {
                label = label.m_130940_(ChatFormatting.DARK_GRAY);
            } else if (style == current) {
                label = label.m_130940_(ChatFormatting.YELLOW);
            }
            Button button = Button.m_253074_(label, b -> pick(style))
                    .m_252987_(this.f_96543_ / 2 - BUTTON_W - GAP / 2, top + i * (BUTTON_H + GAP), BUTTON_W, BUTTON_H)
                    .m_253136_();
            button.f_93623_ = enabled;
            m_142416_(button);
        }
        // The absorb style in effect (the config default until one is chosen) is shown in yellow.
        int absorb = id == null ? -1 : MorphAbsorptionStyle.get(id);
        for (int i = 0; i < MorphAbsorptionStyle.COUNT; i++) {
            final int style = i;
            MutableComponent label = Component.m_237115_("morph.absorb.style." + MorphAbsorptionStyle.nameKey(style));
            if (style == absorb) label = label.m_130940_(ChatFormatting.YELLOW);
            m_142416_(Button.m_253074_(label, b -> pickAbsorb(style))
                    .m_252987_(this.f_96543_ / 2 + GAP / 2, top + i * (BUTTON_H + GAP), BUTTON_W, BUTTON_H)
                    .m_253136_());
        }
    }

    /** Stores the absorb style and rebuilds the buttons to mark it. */
    private void pickAbsorb(int style) {
        UUID id = playerId();
        if (id == null) return;
        MorphAbsorptionStyle.set(id, style);
        m_6575_(f_96541_, f_96543_, f_96544_);
    }

    /** Stores the style and moves on to the morph menu. */
    private void pick(int style) {
        UUID id = playerId();
        // A disabled button cannot be clicked; the check also covers a config change while open.
        if (id == null || !MorphTransformStyle.isEnabled(style)) return;
        MorphTransformStyle.set(id, style);
        f_96541_.m_91152_(new MorphMenuScreen());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top - 14, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public void m_7379_() {
        if (f_96541_ == null) return;
        // Opened from the morph menu's gear, closing goes back there. The first-choice form has no
        // menu behind it: without a pick the player returns to the game and is asked again next
        // time.
        f_96541_.m_91152_(firstChoice ? null : new MorphMenuScreen());
    }

    /** Does not pause the game. */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
