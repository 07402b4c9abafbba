// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private static final ShaderInstance POSITION_SHADER = new ShaderInstance("position");
    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_SHADER = new ShaderInstance("position_tex");

    /** mainCamera */
    private final Camera f_109054_ = new Camera();

    /** The entity whose post effect (spectator view shader) is on, or null. */
    private Entity postEffectEntity;

    /** getPositionShader */
    public static ShaderInstance m_172808_() {
        return POSITION_SHADER;
    }

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR_SHADER;
    }

    /** getPositionTexShader */
    public static ShaderInstance m_172817_() {
        return POSITION_TEX_SHADER;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return f_109054_;
    }

    /** checkEntityPostEffect */
    public void m_109106_(Entity entity) {
        this.postEffectEntity = entity;
    }
}
