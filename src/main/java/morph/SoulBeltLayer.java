package morph;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws the {@link SoulBeltModel} on the player's waist while a Soul Belt is
 * worn, unless the player is invisible or the regalia belt slot is hidden.
 */
@OnlyIn(Dist.CLIENT)
public class SoulBeltLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("morphsofpkg", "textures/armor/soul_belt.png");

    /** Lift in px applied to the belt while the player is crouching. */
    public static final float CROUCH_LIFT_PX = 1.0F;

    private final SoulBeltModel model;

    public SoulBeltLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
        // The model is baked once per layer instance. Its part poses are then overwritten every
        // frame by setupAnim.
        this.model = new SoulBeltModel(SoulBeltModel.createBodyLayer().m_171564_());
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // This uses the same check as the ability gate, so the belt is drawn for any slot
        // wornStack finds.
        if (player == null || !SoulBelt.worn(player)) return;
        if (player.m_20145_()) return;

        // The regalia belt slot is set to hidden → suppress this layer.
        if (RegaliaCompat.isBeltSlotHidden(player)) return;

        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));

        // Every early return comes before this push, so each push is paired with the pop at the
        // end.
        poseStack.m_85836_();

        // Apply the player model's body transform, then draw the model in that
        // local space so the belt follows the body animation.
        this.m_117386_().f_102810_.m_104299_(poseStack);

        // Lift the belt while crouching.
        if (player.m_6047_()) {
            // Model units are sixteenths of a block and Y points down, so 1 px lifts the belt by
            // 0.0625. Because it is applied after the body transform, the lift follows the body's
            // tilt.
            poseStack.m_252880_(0.0F, -CROUCH_LIFT_PX / 16.0F, 0.0F);
        }

        // The sway is set before rendering, so each frame draws the current pose.
        model.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        model.m_7695_(poseStack, buffer, packedLight,
                OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);

        poseStack.m_85849_();
    }
}
