package morph.mixin;

import morph.MorphAbilityHandler;
import morph.MorphCapabilityProvider;
import morph.MorphHeldStill;
import morph.MorphNeck;
import morph.MorphRooted;
import morph.MorphSoundHandler;
import morph.MorphUseItemAccess;
import morph.SculptorGeomancy;
import morph.SoulLedger;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applied to every LivingEntity, not only players, so most handlers below return early unless the
 * entity is a Player.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /**
     * The cast goes through Object because the compiler sees this class as unrelated to
     * LivingEntity. At runtime the code runs inside LivingEntity, so the cast always holds.
     */
    private LivingEntity morphsofpkg$self() {
        return (LivingEntity) (Object) this;
    }

    // Marks that the use-item wipe guard ran, then skips vanilla's use-item update while
    // the gauntlet use state has to be kept.
    @Inject(method = "updatingUsingItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void morphsofpkg$keepGauntletUse(CallbackInfo ci) {
        // The marker is set on every call, before the check, so it is recorded even when the
        // vanilla update then runs normally.
        MorphUseItemAccess.markWipeGuardApplied();
        if (SculptorGeomancy.keepsGauntletUseState(morphsofpkg$self())) {
            ci.cancel();
        }
    }

    /**
     * Blocks soul effects as decided by {@link SoulLedger}. Returning false tells the caller the
     * effect was NOT added.
     */
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void morphsofpkg$blockSoulEffects(MobEffectInstance effect, Entity source,
        CallbackInfoReturnable<Boolean> cir) {
        // Only the blocked case is overridden. Otherwise the vanilla add runs and decides the
        // result itself.
        if (SoulLedger.shouldBlockSoulEffect(morphsofpkg$self(), source, effect)) {
            cir.setReturnValue(false);
        }
    }

    // Rooted morphs may not walk: movement is blocked before travel runs.
    @Inject(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), require = 0)
    private void morphsofpkg$rootedMorphCannotWalk(Vec3 travelVector, CallbackInfo ci) {
        // Both travel injections run at HEAD. This one acts on the entity itself, and the next one
        // rewrites the travel vector that vanilla then uses.
        MorphRooted.blockMovement(morphsofpkg$self());
    }

    /**
     * argsOnly means the returned vector replaces the travel parameter. With require = 0, a
     * missing target skips the injection instead of failing the load.
     */
    @ModifyVariable(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"),
        argsOnly = true, require = 0)
    private Vec3 morphsofpkg$rootedMorphNoInput(Vec3 travelVector) {
        return MorphRooted.blockMovementVector(morphsofpkg$self(), travelVector);
    }

    /**
     * Replace the player's hurt sound with the morph's hurt sound, or suppress it entirely.
     */
    @Inject(method = "getHurtSound", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$getHurtSound(DamageSource source, CallbackInfoReturnable<SoundEvent> cir) {
        LivingEntity self = morphsofpkg$self();
        // Non-player entities always keep their vanilla hurt sound.
        if (!(self instanceof Player player)) return;
        // Disabled by config => stay fully vanilla (do not overwrite the return value).
        if (!MorphSoundHandler.hurtSoundsEnabled()) return;
        // Suppression is checked before the morph lookup, so it wins even when the morph has its
        // own hurt sound.
        if (MorphSoundHandler.shouldSuppressHurtSound(player, source)) {
            // A null return is the suppression case. A null morph sound below instead leaves
            // vanilla's sound in place.
            cir.setReturnValue(null);
            return;
        }
        SoundEvent morphHurt = MorphSoundHandler.getHurtSound(player);
        if (morphHurt != null) cir.setReturnValue(morphHurt);
    }

    /**
     * Replace the player's death sound with the morph's death sound.
     */
    @Inject(method = "getDeathSound", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$getDeathSound(CallbackInfoReturnable<SoundEvent> cir) {
        LivingEntity self = morphsofpkg$self();
        if (!(self instanceof Player player)) return;
        // Death sounds share the hurt-sound switch, so turning it off restores vanilla for both
        // and skips the marker below.
        if (!MorphSoundHandler.hurtSoundsEnabled()) return;
        // Record that the death sound was requested for this player.
        MorphSoundHandler.markDeathSoundServed(player);
        SoundEvent morphDeath = MorphSoundHandler.getDeathSound(player);
        if (morphDeath != null) cir.setReturnValue(morphDeath);
    }

    /**
     * Use the morph's sound volume when one is set; otherwise stay vanilla.
     */
    @Inject(method = "getSoundVolume", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$getSoundVolume(CallbackInfoReturnable<Float> cir) {
        LivingEntity self = morphsofpkg$self();
        if (!(self instanceof Player player)) return;
        // Volume is not gated by the hurt-sound switch, so a morph volume applies even when that
        // switch is off.
        Float morphVolume = MorphSoundHandler.getSoundVolume(player);
        if (morphVolume != null) cir.setReturnValue(morphVolume);
    }

    /**
     * Use the morph's voice pitch when one is set; a null value leaves vanilla untouched.
     */
    @Inject(method = "getVoicePitch", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$getVoicePitch(CallbackInfoReturnable<Float> cir) {
        LivingEntity self = morphsofpkg$self();
        if (!(self instanceof Player player)) return;
        // Like volume, pitch ignores the hurt-sound switch.
        Float morphPitch = MorphSoundHandler.getSoundPitch(player);
        if (morphPitch != null) cir.setReturnValue(morphPitch);
    }

    /** Replace both the small and big fall-damage sounds with the morph's single fall sound, if it has one. */
    @Inject(method = "getFallSounds", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$getFallSounds(CallbackInfoReturnable<LivingEntity.Fallsounds> cir) {
        LivingEntity self = morphsofpkg$self();
        if (!(self instanceof Player player)) return;
        SoundEvent fall = MorphSoundHandler.getFallSound(player);
        // Both slots get the same sound, so small and big falls sound alike while morphed.
        if (fall != null) cir.setReturnValue(new LivingEntity.Fallsounds(fall, fall));
    }

    /**
     * Only ever forces true, and only for lava walkers. Every other case falls through to
     * vanilla's answer.
     */
    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$canStandOnFluid(FluidState fluid, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = morphsofpkg$self();
        if (!(self instanceof Player player)) return;
        if (!MorphAbilityHandler.isLavaWalker(player)) return;
        // Stand on lava, or on an empty fluid state while in contact with lava.
        if (fluid.m_205070_(FluidTags.f_13132_) || (fluid.m_76178_() && MorphAbilityHandler.hasLavaContact(player))) {
            cir.setReturnValue(true);
        }
    }

    // While a Lava Walker is airborne but touching lava, use its plain speed instead of the
    // friction-influenced one.
    @Inject(method = "getFrictionInfluencedSpeed", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$frictionInfluencedSpeed(float friction, CallbackInfoReturnable<Float> cir) {
        // The global switch is checked first. When it is off, vanilla friction applies to every
        // entity.
        if (!MorphAbilityHandler.lavaWalkerSurfaceControl()) return;
        LivingEntity self = morphsofpkg$self();
        if (!(self instanceof Player player)) return;
        if (self.m_20096_()) return;
        if (!MorphAbilityHandler.isLavaWalker(player)) return;
        if (!MorphAbilityHandler.hasLavaContact(player)) return;
        // The friction argument is ignored entirely in this case.
        cir.setReturnValue(self.m_6113_());
    }

    /**
     * A mob may not attack a player who is currently morphed into the mob's own entity type.
     */
    @Inject(method = "canAttack", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$canAttack(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        // Here self is the attacker and the filter is on the target, unlike the other handlers.
        LivingEntity self = morphsofpkg$self();
        if (!(target instanceof Player player)) return;
        // A player without the capability makes ifPresent a no-op, so vanilla decides.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morph = cap.getCurrentMorph();
            if (morph == null) return;
            // EntityType values are registry singletons, so == compares types. This handler only
            // ever forces false and never grants an attack.
            if (morph == self.m_6095_()) cir.setReturnValue(false);
        });
    }

    // After a fake entity ticks, let the neck handler refresh its body yaw.
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void morphsofpkg$refreshMorphBodyYaw(CallbackInfo ci) {
        LivingEntity self = morphsofpkg$self();
        // Real entities skip the neck update entirely.
        if (MorphHeldStill.isFake(self)) {
            MorphNeck.afterFakeTick(self);
        }
    }
}
