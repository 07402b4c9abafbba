package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// The SPOUSE / NOT_SPOUSE interaction gates. 'this' is the Constraint enum constant, matched by name,
// so a villager bound to the player reads as the player's spouse.
@Pseudo
@Mixin(targets = "forge.net.mca.entity.interaction.Constraint")
public abstract class McaConstraintMixin {

    @Inject(method = "test(Lforge/net/mca/entity/VillagerLike;Lnet/minecraft/server/level/ServerPlayer;)Z",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphsofpkg$boundSpouseConstraint(@Coerce Object villagerLike,
                                                   ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // Going through Object lets the instanceof compile, since this class itself is not an
        // Enum.
        Object self = this;
        if (!(self instanceof Enum<?> constant)) return;
        String name = constant.name();
        // Matching is by exact name, so a renamed constant would silently fall back to stock
        // behaviour.
        boolean spouse = "SPOUSE".equals(name);
        boolean notSpouse = "NOT_SPOUSE".equals(name);
        if (!(spouse || notSpouse)) return; // only the spouse-gated constants; everything else stock
        // A villager-like that is not an Entity, or a null player, keeps the stock test.
        if (!(villagerLike instanceof Entity villager) || player == null) return;
        // Unbound villagers always get the stock result.
        if (!McaSupport.isBoundToOwner(villager, player)) return;
        cir.setReturnValue(spouse); // a bound villager passes SPOUSE and fails NOT_SPOUSE
    }
}
