// Stand-in for net.minecraft.world.level.block.SoundType (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Only the step sound can be read here; the game also exposes break, place, hit and fall sounds.
 */
public class SoundType {
    /** STONE */
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F, sound("block.stone.break"), sound("block.stone.step"),
            sound("block.stone.place"), sound("block.stone.hit"), sound("block.stone.fall"));

    public final float f_56731_;
    public final float f_56732_;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.f_56731_ = volume;
        this.f_56732_ = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** getStepSound */
    public SoundEvent m_56776_() {
        return stepSound;
    }

    private static SoundEvent sound(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", path));
    }
}
