/*
 * Hooks several Entity methods so a player's morph changes how vanilla treats them: who controls a
 * ridden player, pushability, whether movement is allowed, step and swim sounds, eye height and
 * the eye position. Most hooks inject at HEAD and set a result only when the morph has something
 * to say; otherwise vanilla runs unchanged. Morph state comes from the MORPH_CAP capability and
 * the player's persistent data, while the step cooldown keeps its own static per-UUID maps, one
 * per logical side. getEyePosition is shifted by MorphEyePoint, but pick() is redirected to the
 * body eye, so the pick ray and the reported eye point can differ.
 */
package morph.mixin;

import java.util.UUID;

import morph.MorphEyePoint;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@link Entity} hooks for morphed players: rider control, pushing, movement
 * lock, step and swim sounds, eye height and eye point.
 */
@Mixin(Entity.class)
public abstract class EntityMixin {

    /**
     * When MorphRiderState names a controlling passenger for this player, that rider is returned
     * in place of vanilla's answer; non-players and a null rider fall through to vanilla.
     */
    @Inject(method = "getControllingPassenger", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$riderControl(CallbackInfoReturnable<LivingEntity> cir) {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player player)) return;
        LivingEntity rider = morph.MorphRiderState.controllingPassenger(player);
        if (rider != null) cir.setReturnValue(rider);
    }

    /**
     * A player holding one of a few specific morphs is not pushable.
     */
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$isPushable(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Player player)) return;
        player.getCapability(morph.MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            net.minecraft.world.entity.EntityType<?> currentMorph = cap.getCurrentMorph();
            if (currentMorph == null) return;
            // Only these three types force false; any other morph, no morph, or a missing
            // capability leaves vanilla's pushability, which is never forced to true here.
            if (currentMorph == net.minecraft.world.entity.EntityType.f_20521_
                    || currentMorph == net.minecraft.world.entity.EntityType.f_20518_
                    || currentMorph == net.minecraft.world.entity.EntityType.f_217015_) {
                cir.setReturnValue(false);
            }
        });
    }

    /**
     * Tutulan morph hareket edemez; engellenen hareket
     * {@link morph.MorphHeldStill#noteBlocked} ile bildirilir.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true, require = 0)
    private void morphsofpkg$heldStillCannotMove(net.minecraft.world.entity.MoverType type,
                                                 net.minecraft.world.phys.Vec3 vec,
                                                 org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Unlike the other hooks this applies to any entity, not just players. noteBlocked records
        // the attempted vector before the whole move is cancelled; with require = 0 the hook
        // quietly does nothing if the move signature is not matched.
        if (morph.MorphHeldStill.blocksMovement(self)) {
            morph.MorphHeldStill.noteBlocked(self, vec);
            ci.cancel();
        }
    }

    /**
     * Minimum wall-clock gap between step sounds per player UUID and logical side. With steps at 0, 300 and 450 ms,
     * the 300 ms step is cancelled, and the 450 ms step plays and restarts the timer.
     */
    private static final long STEP_COOLDOWN_MS = 400L;
    /**
     * Last step time per UUID for levels that are not client-side.
     */
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long> LAST_STEP_TIME =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Separate client-side map, so a client and an integrated server sharing these static maps in
     * one JVM do not throttle each other's steps.
     */
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long> LAST_STEP_TIME_CLIENT =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Art arda gelen playStepSound çağrıları bekleme süresiyle süzülür;
     * sessiz profilde ya da morph sesi çalındığında vanilla ses iptal edilir.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "playStepSound", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void morphsofpkg$playStepSound(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState block,
                                         org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        Entity self = (Entity) (Object)this;
        if (!(self instanceof Player player)) return;
        // A null profile means the morph has no say: vanilla's step sound plays and no cooldown
        // timestamp is written.
        morph.MorphStepSounds.Profile profile = morph.MorphStepSounds.resolve(player, pos, block);
        if (profile == null) return;

        long now = System.currentTimeMillis();
        java.util.concurrent.ConcurrentHashMap<UUID, Long> lastStepTimes =
                player.m_9236_().f_46443_ ? LAST_STEP_TIME_CLIENT : LAST_STEP_TIME;
        Long last = lastStepTimes.get(player.m_20148_());
        // Steps inside the cooldown are cancelled, vanilla's included, and do not refresh the
        // timestamp. With steps every 300 ms, sounds play at 0, 600 and 1200 ms.
        if (last != null && now - last < STEP_COOLDOWN_MS) {
            ci.cancel();
            return;
        }
        // The timestamp is written before the silent and sound checks, so silent profiles and
        // profiles without a sound start a cooldown too; in the latter case vanilla plays but
        // stays rate-limited.
        lastStepTimes.put(player.m_20148_(), now);

        if (profile.silent) {
            ci.cancel();
            return;
        }
        if (profile.sound == null) return;

        // Volume is capped by maxVolume(): a profile volume of 1.5 with a cap of 1.0 plays at 1.0.
        // The morph sound is played on the player and vanilla's is cancelled, so only one is
        // heard.
        float volume = Math.min(profile.volume, morph.MorphStepSounds.maxVolume());
        player.m_5496_(profile.sound, volume, profile.pitch);
        ci.cancel();
    }

    /** Morph'un yüzme sesi varsa vanilla ses yerine o döndürülür. */
    @org.spongepowered.asm.mixin.injection.Inject(method = "getSwimSound", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void morphsofpkg$getSwimSound(org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.sounds.SoundEvent> cir) {
        Entity self = (Entity) (Object)this;
        if (!(self instanceof Player player)) return;
        net.minecraft.sounds.SoundEvent morphSwim = morph.MorphSoundHandler.getSwimSound(player);
        // A null from MorphSoundHandler leaves vanilla's swim sound in place.
        if (morphSwim != null) cir.setReturnValue(morphSwim);
    }

    /** Morph'lu oyuncunun göz yüksekliği: oyuncu morph'u, kaldıraç değeri,
     * kayıtlı boyut etiketleri ya da morph verisinden hesaplanır. */
    @org.spongepowered.asm.mixin.injection.Inject(method = "getEyeHeight(Lnet/minecraft/world/entity/Pose;)F", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void morphsofpkg$getEyeHeight(net.minecraft.world.entity.Pose pose, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Float> cir) {
        Entity self = (Entity) (Object)this;
        if (!(self instanceof Player player)) return;
        player.getCapability(morph.MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            net.minecraft.world.entity.EntityType<?> currentMorph = cap.getCurrentMorph();
            // With no morph, or with the one type excluded here, no value is set and vanilla's eye
            // height is used.
            if (currentMorph == null || currentMorph == net.minecraft.world.entity.EntityType.f_20532_) return;

            if (cap.getCurrentPlayerMorph() != null) {
                // Player-skin morphs take the usual standing eye height of 1.62, adjusted for pose
                // by MorphEyeHeight.
                cir.setReturnValue(morph.MorphEyeHeight.poseEyeHeight(pose, 1.62f));
                return;
            }

            // Kaldıraç açık ve bu türün standing-eye override'ı varsa ondan al.
            float master = morph.MorphEyeHeight.standingEyeFor(player);
            // Only a positive value counts as an override; zero or less falls through.
            if (master > 0f) {
                cir.setReturnValue(morph.MorphEyeHeight.poseEyeHeight(pose, master));
                return;
            }

            net.minecraft.nbt.CompoundTag persist = player.getPersistentData();
            morph.MorphVariant currentVariant = cap.getCurrentVariant();
            net.minecraft.resources.ResourceLocation morphKey = net.minecraft.world.entity.EntityType.m_20613_(currentMorph);
            String variantKeyTag = currentVariant != null ? currentVariant.getVariantKey() : "";
            // Stored dimension tags are used only when both the type id and the variant key equal
            // the current morph's, so values saved for an earlier morph or variant do not leak
            // into this one.
            boolean tagsMatchMorph = morphKey != null
                    && persist.m_128461_("morph_dims_type").equals(morphKey.toString())
                    && persist.m_128461_("morph_dims_variant").equals(variantKeyTag);

            if (tagsMatchMorph && persist.m_128441_("morph_eye_height")) {
                float eh = persist.m_128457_("morph_eye_height");
                // A stored value of zero or less is skipped and the height is computed from cached
                // morph data instead.
                if (eh > 0f) {
                    cir.setReturnValue(morph.MorphEyeHeight.poseEyeHeight(pose, eh));
                    return;
                }
            }

            // The variant's NBT and size scale are used only when the variant belongs to the
            // current morph type; a leftover variant of another type counts as none.
            boolean variantMatches = currentVariant != null && currentVariant.getType() == currentMorph;
            net.minecraft.nbt.CompoundTag variantNbt = variantMatches ? currentVariant.getNbtData() : null;
            boolean isBaby = variantNbt != null && variantNbt.m_128471_("IsBaby");
            morph.MorphDataCache.MorphData data = isBaby
                    ? morph.MorphDataCache.getBabyData(currentMorph, player.m_9236_())
                    : morph.MorphDataCache.getDataForVariant(currentMorph, player.m_9236_(), variantNbt);

            // Without cached data nothing is set and vanilla's eye height stands.
            if (data != null) {
                float variantScale = variantMatches ? morph.MorphVariant.variantSizeScale(currentVariant) : 1.0f;
                float dimsH = currentMorph.m_20680_().f_20378_ * variantScale;
                // For types CobblemonSupport recognises, the body height comes from the variant
                // NBT's dimensions when it returns any, replacing type height times scale.
                if (variantMatches && morph.CobblemonSupport.isCobblemonType(currentMorph)) {
                    net.minecraft.world.entity.EntityDimensions cd = morph.CobblemonSupport.variantDimensions(variantNbt);
                    if (cd != null) dimsH = cd.f_20378_;
                }
                // Falls back to 85% of the data height when no eye height is recorded, then scales
                // by the variant. The result is clamped between 0.1 and 0.1 below body height.
                // Example: height 2.0, no eye height, scale 1.0, body height 1.8 gives raw 1.7,
                // max 1.7, result 1.7; with body height 1.5 the result is 1.4.
                float rawEye = (data.eyeHeight > 0 ? data.eyeHeight : data.height * 0.85f) * variantScale;
                float maxEye = Math.max(0.1f, dimsH - 0.1f);
                cir.setReturnValue(morph.MorphEyeHeight.poseEyeHeight(pose, Math.max(0.1f, Math.min(rawEye, maxEye))));
            }
        });
    }

    // getEyePosition(float) dönüşü yakalanır ve MorphEyePoint'in kaydırdığı
    // göz noktası varsa onunla değiştirilir.
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "getEyePosition(F)Lnet/minecraft/world/phys/Vec3;",
            at = @org.spongepowered.asm.mixin.injection.At("RETURN"), cancellable = true)
    private void morphsofpkg$eyePointForward(float partialTicks,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.world.phys.Vec3> cir) {
        // Every getEyePosition(float) call gets the shifted point except the one inside pick,
        // which is redirected to bodyEye below.
        net.minecraft.world.phys.Vec3 shifted =
                MorphEyePoint.shift((Entity)(Object)this, partialTicks, cir.getReturnValue());
        if (shifted != null) {
            cir.setReturnValue(shifted);
        }
    }

    /**
     * pick() ışını kaydırılmış göz yerine gövde gözünden başlatılır.
     */
    @org.spongepowered.asm.mixin.injection.Redirect(
            method = "pick",
            at = @org.spongepowered.asm.mixin.injection.At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;getEyePosition(F)Lnet/minecraft/world/phys/Vec3;"))
    private net.minecraft.world.phys.Vec3 morphsofpkg$pickBodyEye(Entity self, float partialTicks) {
        // The redirect replaces pick's own getEyePosition call, so the RETURN hook above never
        // runs for it and the ray starts at the body eye.
        return MorphEyePoint.bodyEye(self, partialTicks);
    }
}
