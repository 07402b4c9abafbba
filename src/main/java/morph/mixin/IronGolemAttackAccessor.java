/*
 * Gives other code direct control over IronGolem's attack and flower-offering animation counters:
 * attackAnimationTick can be read and set, offerFlowerTick only set.
 */
package morph.mixin;

import net.minecraft.world.entity.animal.IronGolem;

import org.spongepowered.asm.mixin.Mixin;

/** IronGolem.attackAnimationTick ve offerFlowerTick alanlarına erişim. */
@Mixin(IronGolem.class)
public interface IronGolemAttackAccessor {

    @org.spongepowered.asm.mixin.gen.Accessor("attackAnimationTick")
    int morphsofpkg$getAttackAnimationTick();

    @org.spongepowered.asm.mixin.gen.Accessor("attackAnimationTick")
    void morphsofpkg$setAttackAnimationTick(int tick);

    /**
     * No getter is declared for offerFlowerTick, so this interface cannot read it back.
     */
    @org.spongepowered.asm.mixin.gen.Accessor("offerFlowerTick")
    void morphsofpkg$setOfferFlowerTick(int tick);
}
