/*
 * Forces the glowing state on entities that MobSensesClient marks as sniff-glowing, on top of
 * vanilla's own glowing rules.
 */
package morph.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Sniffer koku glow'u: istemcide {@link morph.MobSensesClient#isSniffGlowing}
 * ile işaretlenen entity'ler parlıyor sayılır.
 */
@Mixin(Entity.class)
public abstract class EntitySniffGlowMixin {

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "isCurrentlyGlowing",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
            cancellable = true)
    private void morphsofpkg$sniffGlow(
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // The level must be present and client-side before MobSensesClient is asked; on the server
        // vanilla decides. This hook only ever forces true, never false.
        if (self.m_9236_() != null && self.m_9236_().m_5776_()
                && morph.MobSensesClient.isSniffGlowing(self)) {
            cir.setReturnValue(true);
        }
    }
}
