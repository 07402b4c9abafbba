// Stand-in for net.minecraft.client.Camera (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private float xRot;
    private float yRot;
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);

    /** setRotation(yaw, pitch) */
    protected void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        Quaternionf rotation = new Quaternionf().rotationYXZ(-yRot * ((float) Math.PI / 180F),
                xRot * ((float) Math.PI / 180F), 0.0F);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
    }

    /** setPosition */
    protected void m_90584_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getXRot */
    public float m_90589_() {
        return xRot;
    }

    /** getYRot */
    public float m_90590_() {
        return yRot;
    }

    /** getUpVector */
    public Vector3f m_253028_() {
        return up;
    }
}
