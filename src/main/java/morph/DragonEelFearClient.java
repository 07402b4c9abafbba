package morph;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Eel-fear for the local player while morphed as a dragon (the server-side fear in DragonEelFear
 * skips players).
 *
 * If the local player is morphed as a dragon and an eel threat is near, they get:
 *   1. Red veins and a crimson vignette drawn over the screen.
 *   2. A dash directly away from the eel, every tick, that overrides the player's own horizontal
 *      movement.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DragonEelFearClient {
    private DragonEelFearClient() {}

    /** Client game time until which the dragon is in eel-panic (hysteresis for the dash + visual). */
    private static long fearedUntil;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so this runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || mc.m_91104_()) return;

        // Resetting here ends the overlay at once when the player is no longer a dragon.
        if (!isDragonMorph(player)) {
            fearedUntil = 0L;
            return;
        }

        long now = mc.f_91073_.m_46467_();
        Vec3 eelSource = DragonEelFear.nearestEelSource(mc.f_91073_, player, DragonMorphPolicy.EEL_FEAR_RELEASE_RADIUS);
        if (eelSource == null) {
            // No eel in range, stop panicking so normal play resumes.
            fearedUntil = 0L;
            return;
        }

        // Stays true across consecutive ticks because each tick in range renews fearedUntil. Once
        // panicking, the 8-block threshold no longer applies.
        boolean already = now <= fearedUntil;
        double dist = player.m_20182_().m_82554_(eelSource);
        if (dist > DragonMorphPolicy.EEL_FEAR_TRIGGER_RADIUS && !already) return; // hysteresis
        fearedUntil = now + 10L; // keep the panic for a few ticks after the eel leaves

        // Setting the horizontal velocity every client tick overrides the player's movement input,
        // so they are dragged straight away.
        Vec3 away = DragonEelFear.fleeVector(player, eelSource);
        double speed = 0.28600000000000003;
        // Vertical motion is kept as is, so jumping and falling still work during the dash. The
        // horizontal speed is 0.286 blocks per tick.
        player.m_20334_(away.f_82479_ * speed, player.m_20184_().f_82480_, away.f_82481_ * speed);
        player.f_19864_ = true;
    }

    /** True while the local player is morphed as a dragon form. */
    private static boolean isDragonMorph(Player player) {
        // An array lets the lambda set the result; it stays false when the capability is absent or
        // no morph is set.
        final boolean[] out = {false};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> current = cap.getCurrentMorph();
            if (current == null) return;
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(current);
            out[0] = key != null && DragonMorphPolicy.isDragonKey(key.m_135827_(), key.m_135815_());
        });
        return out[0];
    }

    // ---- Red veins overlay ----

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        long now = mc.f_91073_.m_46467_();
        if (now > fearedUntil) return;
        drawFear(event.getGuiGraphics(), mc);
    }

    private static void drawFear(GuiGraphics g, Minecraft mc) {
        int w = g.m_280182_();
        int h = g.m_280206_();
        long time = mc.f_91073_.m_46467_();
        // Gentle pulse so the panic reads as alive, not a static overlay.
        float pulse = 0.65f + 0.35f * (float) Math.sin(time * 0.35);
        // Alpha ranges from about 11 to 38 and is shifted into the top byte of the ARGB colour.
        int base = (int) (38.0f * pulse);
        // Crimson vignette: stronger at the screen edges than the centre.
        g.m_280509_(0, 0, w, h, (base << 24) | 0x4A0000);
        int bands = 8;
        for (int i = 0; i < bands; i++) {
            // Band alpha runs from 24 (i=0) to 80 (i=7) at full pulse. Every band starts at the
            // edge, so the edges get all the layers.
            int a = (int) ((24 + i * 8) * pulse);
            int color = (a << 24) | 0x3A0000;
            float t = (i + 1) / (float) bands;
            // t*0.45 caps the widest band at 22.5% of the width. For w=800, band 0 spans 23 px and
            // band 7 spans 180 px.
            int bx = Math.round((w * 0.5f) * (t * 0.45f));
            int by = Math.round((h * 0.5f) * (t * 0.45f));
            int edge = Math.max(2, w / 60);
            g.m_280509_(0, 0, bx, h, color);
            g.m_280509_(w - bx, 0, w, h, color);
            g.m_280509_(0, 0, w, by, color);
            g.m_280509_(0, h - by, w, h, color);
            if (edge <= 0) break;
        }
        drawVeins(g, w, h, time, pulse);
    }

    private static void drawVeins(GuiGraphics g, int w, int h, long time, float pulse) {
        // The fixed seed gives the same vein layout every frame; only the wobble and pulse
        // animate. Adding or removing a random call shifts every later vein.
        Random random = new Random(24301L);
        int alpha = ((int) (122.0f * pulse)) << 24;
        int color = alpha | 0x9B0000;
        int roots = 12;
        for (int r = 0; r < roots; r++) {
            // Even roots start in the top or bottom 18% and grow vertically toward the centre. Odd
            // roots start in the left or right 18% and grow horizontally.
            boolean vertical = (r & 1) == 0;
            float x = vertical ? random.nextFloat() * w : random.nextBoolean() ? random.nextFloat() * w * 0.18f : w - random.nextFloat() * w * 0.18f;
            float y = vertical ? (random.nextBoolean() ? random.nextFloat() * h * 0.18f : h - random.nextFloat() * h * 0.18f) : random.nextFloat() * h;
            float dx = vertical ? 0 : (x < w / 2f ? 1 : -1);
            float dy = vertical ? (y < h / 2f ? 1 : -1) : 0;
            // Each root has 4 to 6 segments, each 10 to 25 px long with ±9 px sideways jitter.
            int segments = 4 + random.nextInt(3);
            for (int s = 0; s < segments; s++) {
                float nx = x + dx * (10 + random.nextInt(16)) + (vertical ? random.nextFloat() * 18f - 9f : 0);
                float ny = y + dy * (10 + random.nextInt(16)) + (vertical ? 0 : random.nextFloat() * 18f - 9f);
                // A slow crawl so the veins feel like they're spreading.
                float wobble = (float) Math.sin(time * 0.15 + r + s) * 1.5f;
                drawLine(g, x + wobble, y, nx + wobble, ny, 2, color);
                x = nx; y = ny;
                // There is a 35% chance of a side branch reaching up to 11 px each way.
                if (random.nextFloat() < 0.35f) {
                    float bx = x + (random.nextFloat() * 22f - 11f);
                    float by = y + (random.nextFloat() * 22f - 11f);
                    drawLine(g, x, y, bx, by, 1, color);
                }
            }
        }
    }

    private static void drawLine(GuiGraphics g, float x1, float y1, float x2, float y2, int thickness, int color) {
        // Steps roughly equal the length in pixels, with at least 2. Both ends are drawn, so a 10
        // px line gets 11 squares.
        int steps = Math.max(2, (int) Math.hypot(x2 - x1, y2 - y1));
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            int px = Math.round(x1 + (x2 - x1) * t);
            int py = Math.round(y1 + (y2 - y1) * t);
            g.m_280509_(px, py, px + thickness, py + thickness, color);
        }
    }
}
