/*
 * Overrides three save-data accessors with answers that McaSupport derives for the player's
 * identity. Each hook runs at the head, and a non-null answer cancels the original body. The
 * family-entry and gender hooks first read both the save data's world and its player UUID back
 * through McaSupport, while the UUID hook needs only the UUID. A null at any step, or any thrown
 * Throwable, leaves the callback untouched, so the original method runs as if unhooked.
 */
package morph.mixin;

import java.util.UUID;

import morph.McaSupport;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MCA {@code PlayerSaveData} erisimcilerine (aile girdisi / UUID / cinsiyet)
 * oyuncunun kimligini ver.
 * <p>
 * Kayit dunyasi veya oyuncu UUID'si cozulemezse ya da kimlik bulunamazsa hicbir
 * sey yapmayiz; metot normal akisiyla devam eder. Hatalar yutulur.
 */
@Pseudo
@Mixin(
    targets = "forge.net.mca.server.world.data.PlayerSaveData",
    remap = false
)
public abstract class McaPlayerSaveDataMixin {

  /**
   * require = 0 lets the hook be dropped without error when getFamilyEntry is absent. cancellable
   * is what allows setReturnValue to end the call early.
   */
  @Inject(method = "getFamilyEntry", at = @At("HEAD"), cancellable = true, require = 0)
  private void morphsofpkg$borrowedFamilyEntry(CallbackInfoReturnable<Object> cir) {
    try {
      Object self = this;
      ServerLevel world = McaSupport.saveDataWorld(self);
      UUID playerUuid = McaSupport.saveDataUuid(self);
      // identityFamilyNode takes both values, so lacking either one skips the lookup and keeps the
      // original entry.
      if (world == null || playerUuid == null) {
        return;
      }
      Object node = McaSupport.identityFamilyNode(world, playerUuid);
      if (node != null) {
        cir.setReturnValue(node);
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * identityOf maps the stored player UUID on its own, so no world is resolved here.
   */
  @Inject(method = "getUUID", at = @At("HEAD"), cancellable = true, require = 0)
  private void morphsofpkg$borrowedUuid(CallbackInfoReturnable<UUID> cir) {
    try {
      UUID playerUuid = McaSupport.saveDataUuid(this);
      if (playerUuid == null) {
        return;
      }
      UUID identity = McaSupport.identityOf(playerUuid);
      if (identity != null) {
        cir.setReturnValue(identity);
      }
    } catch (Throwable ignored) {
    }
  }

  @Inject(method = "getGender", at = @At("HEAD"), cancellable = true, require = 0)
  private void morphsofpkg$borrowedGender(CallbackInfoReturnable<Object> cir) {
    try {
      Object self = this;
      ServerLevel world = McaSupport.saveDataWorld(self);
      UUID playerUuid = McaSupport.saveDataUuid(self);
      if (world == null || playerUuid == null) {
        return;
      }
      // The gender object is passed through as Object, so its type is never checked here.
      Object gender = McaSupport.identityGender(world, playerUuid);
      if (gender != null) {
        cir.setReturnValue(gender);
      }
    } catch (Throwable ignored) {
    }
  }
}
