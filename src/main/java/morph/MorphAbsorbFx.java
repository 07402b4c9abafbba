package morph;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Draws the kill-absorb scenes MorphAbsorbPacket keeps on this client. The server hides the real
 * victim; here a copy of it (type, variant, position, rotation) plays the style's four stages,
 * timed by MorphAbsorptionStyle and stretched over the scene's own length:
 * <ol>
 *   <li>entry: the victim twists by the style's entry twist and squashes to its entry squash;</li>
 *   <li>pull: it flies to the player's chest (a remote victim stays where it is), spiralling on
 *   the SPIRAL path;</li>
 *   <li>consume: it shrinks into the player (sinks into the ground on the SINK path);</li>
 *   <li>fade: it shrinks away.</li>
 * </ol>
 * Dust in the style's colour rises from the victim, turning towards the style's fade colour once
 * the consume stage is over.
 */
public class MorphAbsorbFx {

    /** The copy drawn for one scene; rebuilt when the player's scene is replaced. */
    private record Stand(MorphAbsorbPacket scene, LivingEntity victim) {}

    /** Drawn copies by player entity id. */
    private static final Map<Integer, Stand> STANDS = new ConcurrentHashMap<>();

    /** Size the victim shrinks to by the end of the consume stage. */
    private static final float CONSUMED_SCALE = 0.15F;
    /** Full brightness: the scene glows regardless of light. */
    private static final int FULL_BRIGHT = 15728880;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            STANDS.clear();
            return;
        }
        Set<Integer> running = new HashSet<>();
        for (MorphAbsorbPacket scene : MorphAbsorbPacket.scenes()) {
            running.add(scene.playerEntityId);
            Stand stand = stand(mc.f_91073_, scene);
            if (stand == null || mc.m_91104_()) continue;
            // Two puffs of dust a tick at the victim's current place in the scene.
            Vec3 at = victimPos(mc.f_91073_, scene, sceneSeconds(scene), 0.0F);
            float[] color = dustColor(scene);
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(color[0], color[1], color[2]), 1.0F);
            for (int i = 0; i < 2; i++) {
                mc.f_91073_.m_7106_(dust,
                        at.f_82479_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * scene.width,
                        at.f_82480_ + mc.f_91073_.f_46441_.m_188500_() * scene.height,
                        at.f_82481_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * scene.width,
                        0.0, 0.02, 0.0);
            }
        }
        // Ended, aborted and replaced scenes drop their copies.
        STANDS.entrySet().removeIf(e -> !running.contains(e.getKey())
                || MorphAbsorbPacket.scene(e.getKey()) != e.getValue().scene());
    }

    /** The scene's copy, built on first use; null when the type cannot be made on this client. */
    private static Stand stand(Level level, MorphAbsorbPacket scene) {
        Stand stand = STANDS.get(scene.playerEntityId);
        if (stand != null && stand.scene() == scene) return stand;
        STANDS.remove(scene.playerEntityId);
        try {
            ResourceLocation id = ResourceLocation.m_135820_(scene.typeId);
            EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
            Entity made = type == null ? null : type.m_20615_(level);
            if (!(made instanceof LivingEntity victim)) return null;
            if (scene.variantNbt != null) {
                victim.m_20258_(MorphRenderScaleFix.seed(type, scene.variantNbt));
                MorphVariantHandler.applyVariantToEntity(victim, type, scene.variantNbt);
            }
            MorphRenderScaleFix.applyTo(victim);
            victim.m_6034_(scene.x, scene.y, scene.z);
            victim.m_146922_(scene.yaw);
            victim.f_19859_ = scene.yaw;
            victim.f_20883_ = scene.bodyYaw;
            victim.f_20884_ = scene.bodyYaw;
            victim.f_20885_ = scene.yaw;
            victim.f_20886_ = scene.yaw;
            stand = new Stand(scene, victim);
            STANDS.put(scene.playerEntityId, stand);
            return stand;
        } catch (Throwable t) {
            MorphDiag.swallow("absorb-fx", scene.typeId, t);
            return null;
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (STANDS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float partialTick = event.getPartialTick();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();
        for (Stand stand : STANDS.values()) {
            MorphAbsorbPacket scene = stand.scene();
            if (MorphAbsorbPacket.scene(scene.playerEntityId) != scene) continue;
            float seconds = sceneSeconds(scene);
            int style = scene.styleIndex;
            int stage = MorphAbsorptionStyle.stageAt(style, seconds);
            float p = stageProgress(style, stage, seconds);
            Vec3 at = victimPos(mc.f_91073_, scene, seconds, partialTick);
            float twist = MorphAbsorptionStyle.entryTwist(style) * (stage == 0 ? p : 1.0F);
            float squash = stage == 0
                    ? 1.0F + (MorphAbsorptionStyle.entrySquash(style) - 1.0F) * p
                    : MorphAbsorptionStyle.entrySquash(style);
            float size = switch (stage) {
                case 0, 1 -> 1.0F;
                case 2 -> 1.0F + (CONSUMED_SCALE - 1.0F) * p;
                default -> CONSUMED_SCALE * (1.0F - p);
            };
            if (size <= 0.0F) continue;
            pose.m_85836_();
            try {
                pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252977_(-twist));
                pose.m_85841_(size, size * squash, size);
                mc.m_91290_().m_114384_(stand.victim(), 0.0, 0.0, 0.0, scene.yaw, partialTick,
                        pose, buffers, FULL_BRIGHT);
            } catch (Throwable t) {
                MorphDiag.swallow("absorb-fx", scene.typeId, t);
            } finally {
                pose.m_85849_();
            }
        }
        buffers.m_109911_();
    }

    /**
     * Seconds into the style's timeline: the scene's real age stretched from its own length onto
     * the style's duration, and held at the end.
     */
    private static float sceneSeconds(MorphAbsorbPacket scene) {
        float total = MorphAbsorptionStyle.durationSeconds(scene.styleIndex);
        float length = Math.max(1, scene.ticks) * 0.05F;
        float age = (System.currentTimeMillis() - scene.receivedAtMillis) / 1000.0F;
        return Math.max(0.0F, Math.min(total, age / length * total));
    }

    /** 0..1 through the current stage (stageEndSeconds counts stages from 1). */
    private static float stageProgress(int style, int stage, float seconds) {
        float start = stage == 0 ? 0.0F : MorphAbsorptionStyle.stageEndSeconds(style, stage);
        float end = MorphAbsorptionStyle.stageEndSeconds(style, stage + 1);
        if (end <= start) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, (seconds - start) / (end - start)));
    }

    /** Where the victim is at this scene time. */
    private static Vec3 victimPos(Level level, MorphAbsorbPacket scene, float seconds, float partialTick) {
        Vec3 origin = new Vec3(scene.x, scene.y, scene.z);
        int style = scene.styleIndex;
        int stage = MorphAbsorptionStyle.stageAt(style, seconds);
        float p = stageProgress(style, stage, seconds);
        MorphAbsorptionStyle.Victim path = MorphAbsorptionStyle.victim(style);
        if (stage == 0 || scene.remote) {
            // A remote victim never leaves its place; on the SINK path it still sinks.
            if (scene.remote && path == MorphAbsorptionStyle.Victim.SINK && stage >= 2) {
                return origin.m_82520_(0.0, -scene.height * (stage == 2 ? p : 1.0F), 0.0);
            }
            return origin;
        }
        Entity player = level.m_6815_(scene.playerEntityId);
        // Without the player on this client the victim plays the scene where it stands.
        if (player == null) return origin;
        Vec3 chest = player.m_20318_(partialTick).m_82520_(0.0, player.m_20206_() * 0.6, 0.0);
        if (stage == 1) {
            // Eased so the pull starts slowly and speeds up.
            double e = p * p;
            Vec3 pos = origin.m_82549_(chest.m_82546_(origin).m_82490_(e));
            if (path == MorphAbsorptionStyle.Victim.SPIRAL) {
                double r = (1.0 - e) * Math.max(0.5, scene.width);
                double a = p * Math.PI * 4.0;
                pos = pos.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r);
            }
            return pos;
        }
        if (path == MorphAbsorptionStyle.Victim.SINK) {
            return chest.m_82520_(0.0, -player.m_20206_() * 0.6 * (stage == 2 ? p : 1.0F), 0.0);
        }
        return chest;
    }

    /**
     * The style's colour, turning towards its fade colour over the part of the scene after the
     * consume stage. The fade colour mixes white, the style colour and black by the fade mix.
     */
    private static float[] dustColor(MorphAbsorbPacket scene) {
        int style = scene.styleIndex;
        float[] tint = MorphAbsorptionStyle.tint(style);
        float[] mix = MorphAbsorptionStyle.fadeMix(style);
        float total = MorphAbsorptionStyle.durationSeconds(style);
        float f = total <= 0.0F ? 1.0F : sceneSeconds(scene) / total;
        float fadeFrom = MorphAbsorptionStyle.stageFraction(style, 3);
        float k = fadeFrom >= 1.0F ? 0.0F : Math.max(0.0F, Math.min(1.0F, (f - fadeFrom) / (1.0F - fadeFrom)));
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            float fade = mix[0] + mix[1] * tint[i];
            out[i] = tint[i] + (fade - tint[i]) * k;
        }
        return out;
    }
}
