package morph;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A small countdown above the hotbar while the local player's morph ability cools down: the time
 * left (the longest of all the player's ability cooldowns) over a bar that empties. Morphs whose
 * abilities MorphAbilityHud already lists with their own cooldown rows get nothing here, so the
 * two never show the same countdown twice.
 */
public class AbilityCooldownOverlay {

    private static final int BAR_W = 40;
    private static final int BAR_H = 2;
    private static final int TEXT_COLOR = 0xFFFFAF3F;
    private static final int BAR_TRACK = 0x66000000;
    private static final int BAR_FILL = 0xFFFFAF3F;

    /**
     * The longest remaining time seen since the countdown began; the bar is drawn against it. A
     * rise in the remaining time starts a new countdown.
     */
    private static long countdownFrom = 0L;
    private static long lastRemaining = 0L;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        UUID id = mc.f_91074_.m_20148_();
        long remaining = MorphManager.getAbilityCooldownRemaining(id);
        if (remaining > lastRemaining) countdownFrom = remaining;
        lastRemaining = remaining;
        if (remaining <= 0L || listedByHud(mc)) return;

        GuiGraphics g = event.getGuiGraphics();
        int cx = g.m_280182_() / 2;
        int y = g.m_280206_() - 58;
        String text = MorphAbilityHud.cooldownText(remaining);
        g.m_280056_(mc.f_91062_, text, cx - mc.f_91062_.m_92895_(text) / 2, y - 10, TEXT_COLOR, true);
        int left = cx - BAR_W / 2;
        int fill = countdownFrom <= 0L ? 0 : (int) (BAR_W * Math.min(1.0, remaining / (double) countdownFrom));
        g.m_280509_(left, y, left + BAR_W, y + BAR_H, BAR_TRACK);
        g.m_280509_(left, y, left + fill, y + BAR_H, BAR_FILL);
    }

    /** The morph has ability rows of its own in MorphAbilityHud (with that HUD switched on). */
    private static boolean listedByHud(Minecraft mc) {
        if (!Config.ABILITY_HUD.get()) return false;
        IMorphCapability cap = mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        EntityType<?> type = cap == null ? null : cap.getCurrentMorph();
        ResourceLocation key = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
        return key != null && MorphAbilityHud.drawsFor(key.m_135827_(), key.m_135815_());
    }
}
