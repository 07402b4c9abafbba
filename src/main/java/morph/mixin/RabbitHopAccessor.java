/*
 * Mixin accessor interface that reads and writes the Rabbit fields jumpDuration and jumpTicks, so
 * code holding a Rabbit cast to this interface can inspect and drive its hop timing.
 */
package morph.mixin;

import net.minecraft.world.entity.animal.Rabbit;

import org.spongepowered.asm.mixin.Mixin;

/** Rabbit.jumpDuration ve jumpTicks alanlarına erişim (MorphRabbitHop). */
@Mixin(Rabbit.class)
public interface RabbitHopAccessor {

    @org.spongepowered.asm.mixin.gen.Accessor("jumpDuration")
    int morphsofpkg$getJumpDuration();

    @org.spongepowered.asm.mixin.gen.Accessor("jumpDuration")
    void morphsofpkg$setJumpDuration(int duration);

    @org.spongepowered.asm.mixin.gen.Accessor("jumpTicks")
    int morphsofpkg$getJumpTicks();

    @org.spongepowered.asm.mixin.gen.Accessor("jumpTicks")
    void morphsofpkg$setJumpTicks(int ticks);
}
