/*
 * Exposes Entity's setSharedFlag and getSharedFlag through invokers, so other code can read or
 * change an entity's shared flag bits by index.
 */
package morph.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
public interface EntitySharedFlagInvoker {
    @org.spongepowered.asm.mixin.gen.Invoker("setSharedFlag")
    void morphsofpkg$setSharedFlag(int flag, boolean value);
    
    @org.spongepowered.asm.mixin.gen.Invoker("getSharedFlag")
    boolean morphsofpkg$getSharedFlag(int flag);
}
