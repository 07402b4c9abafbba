// Stand-in for net.minecraft.core.particles.DustParticleOptions (Minecraft 1.20.1): a coloured dust particle.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false);
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> m_6012_() {
        // Unregistered; the game's getType returns ParticleTypes.DUST instead.
        return DUST;
    }
}
