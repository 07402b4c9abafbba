// Stand-in for net.minecraft.core.particles.ParticleTypes (Minecraft 1.20.1): the vanilla particle kinds the mod names.
package net.minecraft.core.particles;

import net.minecraftforge.registries.ForgeRegistries;

/**
 * The stand-in does not carry the vanilla particle names: each kind's id is "minecraft:" plus its
 * field name, except sonic_boom, which the mob senses config names. Every one is registered in
 * ForgeRegistries.PARTICLE_TYPES when this class loads.
 */
public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("f_123744_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123745_ = register("f_123745_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123746_ = register("f_123746_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123747_ = register("f_123747_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123748_ = register("f_123748_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123750_ = register("f_123750_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123753_ = register("f_123753_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123754_ = register("f_123754_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123755_ = register("f_123755_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123756_ = register("f_123756_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("f_123759_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123760_ = register("f_123760_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = register("f_123762_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123765_ = register("f_123765_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123766_ = register("f_123766_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123767_ = register("f_123767_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123769_ = register("f_123769_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123775_ = register("f_123775_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123789_ = register("f_123789_", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> f_123794_ = register("f_123794_", new ParticleType<>(false));
    public static final SimpleParticleType f_123795_ = register("f_123795_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123796_ = register("f_123796_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123797_ = register("f_123797_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123798_ = register("f_123798_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123809_ = register("f_123809_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = register("f_123810_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123812_ = register("f_123812_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123813_ = register("f_123813_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175821_ = register("f_175821_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175827_ = register("f_175827_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175830_ = register("f_175830_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175833_ = register("f_175833_", new SimpleParticleType(false));
    public static final SimpleParticleType f_235898_ = register("f_235898_", new SimpleParticleType(false));
    public static final SimpleParticleType f_235900_ = register("f_235900_", new SimpleParticleType(false));
    public static final SimpleParticleType f_235902_ = register("sonic_boom", new SimpleParticleType(false));

    /**
     * Unlike this stub, the game's class registers each kind in BuiltInRegistries.PARTICLE_TYPE,
     * not in a Forge registry.
     */
    private static <T extends ParticleType<?>> T register(String name, T type) {
        ForgeRegistries.PARTICLE_TYPES.register("minecraft:" + name, type);
        return type;
    }
}
