package morph;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client side of the mob senses: keeps the last MobSensesPacket for the local player and shows
 * it. The screen gets the sense's overlay (a tint in the overlay colour and alpha; "static"
 * flickers, "spider" darkens the edges), a pulsing red fear rim while a hunter is near, and a red
 * rim while angered at a target still there; the camera shakes during a shake pulse and takes the sense's field of view;
 * moving creatures within the sound radius give off the sense's particle. Entities named by a
 * warden sniff glow for WardenSniffPacket.DURATION_TICKS client ticks.
 */
public class MobSensesClient {

    /** The sense state in force; the inactive packet when none is. */
    private static volatile MobSensesPacket current = MobSensesPacket.inactive();
    /** Shake and anger ticks left, counted down each client tick from the packet's values. */
    private static int shakeTicksLeft = 0;
    private static int angerTicksLeft = 0;
    /** Client ticks seen; the clock for sniff glow and particle intervals. */
    private static long clientTicks = 0L;
    /** Sniffed entity id -> client tick its glow ends. */
    private static final Map<Integer, Long> SNIFF_UNTIL = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    /** Degrees of camera shake at strength 1. */
    private static final float SHAKE_DEGREES = 2.5F;
    /** Below this squared horizontal speed a creature counts as silent. */
    private static final double SILENT_SPEED_SQR = 1.0E-4;

    /** Takes over the server's sense state for the local player. */
    public static void apply(MobSensesPacket msg) {
        if (msg == null) return;
        current = msg;
        shakeTicksLeft = msg.active ? Math.max(0, msg.shakeTicks) : 0;
        angerTicksLeft = msg.active && msg.angered ? Math.max(0, msg.angerTicksLeft) : 0;
    }

    /** Makes these entities glow for the sniff duration. */
    public static void showSniff(int[] entityIds) {
        if (entityIds == null) return;
        long until = clientTicks + WardenSniffPacket.DURATION_TICKS;
        for (int id : entityIds) SNIFF_UNTIL.put(id, until);
    }

    public static boolean isSniffGlowing(Entity entity) {
        if (entity == null) return false;
        Long until = SNIFF_UNTIL.get(entity.m_19879_());
        return until != null && clientTicks < until;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        clientTicks++;
        SNIFF_UNTIL.values().removeIf(until -> clientTicks >= until);
        if (shakeTicksLeft > 0) shakeTicksLeft--;
        if (angerTicksLeft > 0) angerTicksLeft--;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Leaving the world drops the sense state; the server sends it again on return.
            current = MobSensesPacket.inactive();
            shakeTicksLeft = 0;
            angerTicksLeft = 0;
            SNIFF_UNTIL.clear();
            return;
        }
        MobSensesPacket s = current;
        if (!s.active || !s.soundVisuals || s.soundRadius <= 0.0F || mc.m_91104_()) return;
        if (clientTicks % Math.max(1, s.particleIntervalTicks) != 0) return;
        ParticleOptions particle = particle(s.particleId);
        if (particle == null) return;
        Player player = mc.f_91074_;
        Level level = mc.f_91073_;
        double r = s.soundRadius;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(r),
                e -> e != player && e.m_6084_() && e.m_20280_(player) <= r * r)) {
            // Only creatures that make noise show: moving and not sneaking.
            double vx = e.m_20184_().f_82479_;
            double vz = e.m_20184_().f_82481_;
            if (vx * vx + vz * vz < SILENT_SPEED_SQR || e.m_6144_()) continue;
            level.m_7106_(particle, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(),
                    0.0, 0.0, 0.0);
        }
    }

    /** A particle with no options of its own, by id; null for unknown ids and other kinds. */
    private static ParticleOptions particle(String id) {
        try {
            ResourceLocation key = ResourceLocation.m_135820_(id);
            Object type = key == null ? null : ForgeRegistries.PARTICLE_TYPES.getValue(key);
            return type instanceof ParticleOptions options ? options : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        MobSensesPacket s = current;
        if (s.active && s.fov > 0.0F) event.setFOV(s.fov);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        MobSensesPacket s = current;
        if (!s.active || shakeTicksLeft <= 0 || s.shakeStrength <= 0.0F) return;
        float amount = s.shakeStrength * SHAKE_DEGREES;
        event.setYaw(event.getYaw() + (RANDOM.nextFloat() - 0.5F) * amount);
        event.setPitch(event.getPitch() + (RANDOM.nextFloat() - 0.5F) * amount);
        event.setRoll(event.getRoll() + (RANDOM.nextFloat() - 0.5F) * amount);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        MobSensesPacket s = current;
        if (!s.active) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        drawOverlay(g, w, h, s);
        if (s.hunterNear && s.fearOverlay && present(mc, s.hunterEntityId)) {
            // Pulses about once a second; alpha runs between about 26 and 77.
            float pulse = 0.65F + 0.35F * (float) Math.sin(clientTicks * 0.3);
            drawRim(g, w, h, (int) (70.0F * pulse), 0x6A0000);
        }
        if (angerTicksLeft > 0 && present(mc, s.angerTargetId)) drawRim(g, w, h, 60, 0x8A1010);
    }

    /**
     * The hunter or anger target the server named is still alive in the client's level; no id
     * (-1) counts as present.
     */
    private static boolean present(Minecraft mc, int entityId) {
        if (entityId < 0) return true;
        Entity e = mc.f_91073_.m_6815_(entityId);
        return e != null && e.m_6084_();
    }

    private static void drawOverlay(GuiGraphics g, int w, int h, MobSensesPacket s) {
        int alpha = Math.round(Math.max(0.0F, Math.min(1.0F, s.overlayAlpha)) * 255.0F);
        if (alpha <= 0 || "none".equals(s.overlayTexture)) return;
        int color = s.overlayColor & 0xFFFFFF;
        switch (s.overlayTexture) {
            case "static" -> {
                // Flickers between 60 % and 100 % of the alpha each frame.
                int a = Math.round(alpha * (0.6F + 0.4F * RANDOM.nextFloat()));
                g.m_280509_(0, 0, w, h, (a << 24) | color);
            }
            case "spider" -> drawRim(g, w, h, alpha, color);
            default -> g.m_280509_(0, 0, w, h, (alpha << 24) | color);
        }
    }

    /** Nested bands from each screen edge inwards, so the edges are darkest. */
    private static void drawRim(GuiGraphics g, int w, int h, int alpha, int color) {
        int bands = 6;
        int a = Math.max(1, alpha / bands);
        for (int i = 1; i <= bands; i++) {
            int bx = Math.round(w * 0.2F * i / bands);
            int by = Math.round(h * 0.2F * i / bands);
            int c = (a << 24) | color;
            g.m_280509_(0, 0, bx, h, c);
            g.m_280509_(w - bx, 0, w, h, c);
            g.m_280509_(bx, 0, w - bx, by, c);
            g.m_280509_(bx, h - by, w - bx, h, c);
        }
    }
}
