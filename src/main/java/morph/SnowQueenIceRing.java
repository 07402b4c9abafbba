/*
 * Draws six ice-block cubes circling the player while the morph type's registry key is
 * twilightforest:snow_queen. Each frame, the time is the player's f_19797_ plus the partial tick.
 * That time drives each cube's orbit angle, vertical bob and two wobble rotations. Every cube is
 * drawn in its own pushed pose that a finally block pops, and any Throwable ends drawing silently.
 */
package morph;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Kar Kraliçesi biçiminde oyuncunun etrafında dönen altı buz küpü.
 */
public final class SnowQueenIceRing {

    private SnowQueenIceRing() { }

    /**
     * Matches the namespace and path that isSnowQueen compares separately.
     */
    public static final String ID = "twilightforest:snow_queen";

    /** Halkadaki küp sayısı. */
    public static final int RING_BLOCKS = 6;

    /** Yatay yarıçap (blok). */
    public static final double RADIUS = 1.0D;

    /** Dönüş hızı (derece/tik). */
    public static final double SPIN_DEGREES_PER_TICK = 5.0D;

    /** Halka yüksekliği. */
    public static final double Y_OFFSET = 0.1D;

    /** Küp sallanımı (blok). */
    public static final double BOB = 0.22D;

    /** Küp ölçeği. */
    public static final float CUBE_SIZE = 0.8F;

    /** Tür Kar Kraliçesi mi? */
    public static boolean isSnowQueen(EntityType<?> type) {
        if (type == null) return false;
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            // Any lookup failure counts as "not Snow Queen".
            return key != null && "twilightforest".equals(key.m_135827_())
                    && "snow_queen".equals(key.m_135815_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Küpleri oyuncunun etrafında çiz; tür Kar Kraliçesi değilse bir şey yapmaz.
     */
    public static void render(Player player, EntityType<?> type,
                              Vec3 focus, float partialTick,
                              PoseStack pose,
                              MultiBufferSource buffers,
                              int packedLight) {
        // Missing inputs stop the draw; focus is only null-checked and plays no part in placement.
        if (player == null || focus == null || pose == null || buffers == null) return;
        if (!isSnowQueen(type)) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Nothing is drawn while mc.f_91073_ is null.
            if (mc.f_91073_ == null) return;
            BlockState ice = Blocks.f_50568_.m_49966_();
            // Adding the partial tick makes the motion move smoothly between ticks.
            float time = player.f_19797_ + partialTick;
            for (int i = 0; i < RING_BLOCKS; i++) {
                // Cubes sit 60 degrees apart and advance 5 degrees per tick. For example, i = 2 at
                // time 10 gives 120 + 50 = 170 degrees.
                double angle = Math.toRadians(360.0D / RING_BLOCKS * i
                        + time * SPIN_DEGREES_PER_TICK);
                double x = Math.cos(angle) * RADIUS;
                double z = Math.sin(angle) * RADIUS;
                // The phase step of 1.05 rad per cube is close to 2π/6, so the bob is staggered
                // around the ring. y stays between 0.1 − 0.22 = −0.12 and 0.1 + 0.22 = 0.32.
                double y = Y_OFFSET + Math.sin(time * 0.15D + i * 1.05D) * BOB;
                pose.m_85836_();
                try {
                    pose.m_85837_(x, y, z);
                    // The first rotation uses the same angle as the cube's orbit position. The
                    // next two add wobbles of up to ±16 and ±14 degrees.
                    pose.m_252781_(Axis.f_252436_.m_252977_(
                            (float) (360.0D / RING_BLOCKS * i + time * SPIN_DEGREES_PER_TICK)));
                    pose.m_252781_(Axis.f_252529_.m_252977_(
                            (float) (Math.sin(time * 0.09D + i) * 16.0D)));
                    pose.m_252781_(Axis.f_252403_.m_252977_(
                            (float) (Math.cos(time * 0.07D + i) * 14.0D)));
                    pose.m_85841_(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE);
                    // The shift comes after the 0.8 scale, so the unit block model is centred on
                    // the orbit point in the two horizontal axes. Its bottom face stays at y.
                    pose.m_85837_(-0.5D, 0.0D, -0.5D);
                    mc.m_91289_().m_110912_(ice, pose, buffers,
                            packedLight, OverlayTexture.f_118083_);
                } finally {
                    // Popping in finally keeps the pose stack balanced even when block rendering
                    // throws.
                    pose.m_85849_();
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
