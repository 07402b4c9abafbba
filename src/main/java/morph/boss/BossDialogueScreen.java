/*
 * Shows a client-side dialogue panel for a living TransformingVillagerEntity, opened through open
 * with an entity id and an accent index. The constructor picks an accent from ACCENTS and a random
 * starting line, and the setup method computes the panel rectangle that both the buttons and the
 * render method read. Four option buttons call choose, which either closes the screen or stores
 * the option as both the highlighted row and the shown line. Each tick checks the boss and closes
 * when it stops qualifying, and closing sends a BossDialogueClosePacket with the boss id to the
 * server.
 */
package morph.boss;

import morph.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BossDialogueScreen extends Screen {
    private static final int[] ACCENTS = {0xFF9A6BFF, 0xFF52E0C4, 0xFFFFC857};
    private final TransformingVillagerEntity boss;
    private final int accent;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int lineIndex;
    private int selected = -1;
    private int openTicks;

    private BossDialogueScreen(TransformingVillagerEntity boss, int accent) {
        super(Component.m_237115_("morph.boss.dialogue.title"));
        this.boss = boss;
        // floorMod keeps any int in range, so an accent of -1 picks index 2 and an accent of 4
        // picks index 1.
        this.accent = ACCENTS[Math.floorMod(accent, ACCENTS.length)];
        this.lineIndex = Math.floorMod((int) (Math.random() * 4), 4);
    }

    public static void open(int entityId, int accent) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing opens without a loaded level or while BossCinematic is active, and an id that
        // doesn't resolve to a living boss is silently ignored.
        if (mc.f_91073_ == null || BossCinematic.isActive()) return;
        Entity entity = mc.f_91073_.m_6815_(entityId);
        if (entity instanceof TransformingVillagerEntity boss && boss.m_6084_()) {
            mc.m_91152_(new BossDialogueScreen(boss, accent));
        }
    }

    @Override
    protected void m_7856_() {
        // A screen 300 wide gives panelWidth min(380, 260) = 260 and panelLeft 20, keeping a
        // 20-pixel margin on each side.
        this.panelWidth = Math.min(380, this.f_96543_ - 40);
        this.panelHeight = 236;
        this.panelLeft = (this.f_96543_ - panelWidth) / 2;
        this.panelTop = (this.f_96544_ - panelHeight) / 2;
        int buttonX = panelLeft + 138;
        int buttonWidth = panelWidth - 158;
        int buttonY = panelTop + 146;

        for (int i = 0; i < 4; i++) {
            int option = i;
            // Buttons stack 20 apart at panelTop + 146, 166, 186 and 206, each 18 high; option is
            // copied so each lambda keeps its own index.
            this.m_142416_(Button.m_253074_(
                            Component.m_237115_("morph.boss.dialogue.option." + i),
                            button -> choose(option))
                    .m_252987_(buttonX, buttonY + i * 20, buttonWidth, 18)
                    .m_253136_());
        }

        this.m_142416_(Button.m_253074_(Component.m_237113_("×"), button -> m_7379_())
                .m_252987_(panelLeft + panelWidth - 22, panelTop + 8, 14, 14)
                .m_253136_());
    }

    private void choose(int option) {
        // the last option ends the conversation
        if (option >= 3) {
            m_7379_();
            return;
        }
        selected = option;
        lineIndex = option;
        // The sound is skipped when there is no local player.
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.5F, 1.2F);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        openTicks++;
        // The screen closes once the boss is removed or dead, or once its stage is non-zero and
        // its phase is not terminal.
        if (boss == null || boss.m_213877_() || !boss.m_6084_() || (boss.getStage() != 0 && !boss.getPhase().isTerminal())) {
            m_7379_();
        } else if (openTicks > 20 && !boss.isTalking()) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * With an empty body the inherited backdrop is not drawn; the render method paints its own
     * dimming fill.
     */
    @Override
    public void m_280273_(GuiGraphics guiGraphics) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x66000000);
        int left = panelLeft;
        int top = panelTop;
        int right = left + panelWidth;
        int bottom = top + panelHeight;

        graphics.m_280509_(left - 2, top - 2, right + 2, bottom + 2, 0xB0000000);
        graphics.m_280024_(left, top, right, bottom, 0xF0120A24, 0xF006030C);
        graphics.m_280509_(left, top, right, top + 2, 0xFF000000 | accent);
        graphics.m_280509_(left, bottom - 2, right, bottom, 0x88000000 | accent);
        graphics.m_280509_(left, top, left + 2, bottom, 0x66000000 | accent);

        graphics.m_280653_(this.f_96547_, this.f_96539_, left + panelWidth / 2, top + 8, 0xFFF8F2FF);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("morph.boss.dialogue.subtitle"), left + panelWidth / 2, top + 21, 0xFFC9BEE6);
        graphics.m_280653_(this.f_96547_, Component.m_237115_(boss.getPhase().phaseKey()), left + panelWidth / 2, top + 33, accent);

        int portraitX = left + 74;
        int portraitY = top + 92;
        graphics.m_280509_(left + 18, top + 50, left + 130, top + 130, 0x40000000);
        graphics.m_280637_(left + 18, top + 50, 112, 80, accent & 0x66FFFFFF);
        // The mouse offsets from the portrait centre make the boss model follow the cursor.
        InventoryScreen.m_274545_(graphics, portraitX, portraitY, 26, portraitX - mouseX, portraitY - mouseY, boss);

        Component line = Component.m_237115_("morph.boss.dialogue.line." + lineIndex);
        graphics.m_280554_(this.f_96547_, line, left + 140, top + 55, panelWidth - 160, 0xFFEDE6FF);
        Component hint = Component.m_237115_("morph.boss.dialogue.hint");
        graphics.m_280614_(this.f_96547_, hint, left + 140, top + 112, accent & 0xCCFFFFFF, false);

        if (selected >= 0) {
            // The marker's y of top + 150 + selected * 20 lines up with the matching button row at
            // top + 146.
            graphics.m_280056_(this.f_96547_, "»", left + 126, top + 150 + selected * 20, accent, false);
        }
        // The inherited render runs last so the buttons draw over the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // The server is told before the screen closes, whatever triggered the close.
        NetworkHandler.CHANNEL.sendToServer(new BossDialogueClosePacket(boss.m_19879_()));
        super.m_7379_();
    }
}
