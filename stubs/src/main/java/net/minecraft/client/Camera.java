// Stand-in for net.minecraft.client.Camera (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/** The view: a position and a rotation, set up from the entity it follows. */
public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private float xRot;
    private float yRot;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /**
     * setup: at the entity's eye position, turned as the entity looks; a detached (third person) camera is
     * turned round when reversed and moved 4 blocks back along its view (no collision with blocks here).
     */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        m_90572_(entity.m_146908_(), entity.m_146909_());
        m_90584_(entity.m_20299_(partialTick).f_82479_, entity.m_20299_(partialTick).f_82480_,
                entity.m_20299_(partialTick).f_82481_);
        if (detached) {
            if (thirdPersonReverse) m_90572_(yRot + 180.0F, -xRot);
            double distance = 4.0D;
            m_90568_(-distance, 0.0D, 0.0D);
        }
    }

    /** move: along the view (distance), up (vertical) and left (horizontal) */
    protected void m_90568_(double distanceOffset, double verticalOffset, double horizontalOffset) {
        double dx = forwards.x() * distanceOffset + up.x() * verticalOffset + left.x() * horizontalOffset;
        double dy = forwards.y() * distanceOffset + up.y() * verticalOffset + left.y() * horizontalOffset;
        double dz = forwards.z() * distanceOffset + up.z() * verticalOffset + left.z() * horizontalOffset;
        m_90584_(position.f_82479_ + dx, position.f_82480_ + dy, position.f_82481_ + dz);
    }

    /** setRotation(yaw, pitch) */
    protected void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        Quaternionf rotation = new Quaternionf().rotationYXZ(-yRot * ((float) Math.PI / 180F),
                xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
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
