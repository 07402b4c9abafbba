package morph.mixin;

import morph.WebWalkImmunity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Web benzeri bloklarda Entity.makeStuckInBlock, ağa karşı bağışık oyuncu
 * için iptal edilir. İptal YALNIZCA Player için uygulanır (başka
 * entity'lere dokunmuyoruz).
 */
@Mixin(Entity.class)
public abstract class EntityWebStuckMixin {

    @Inject(method = "makeStuckInBlock", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$noWebStuck(BlockState blockState, Vec3 multiplier,
            CallbackInfo ci) {
        // Non-players and non-web blocks keep the vanilla slowdown. For immune players, the cancel
        // skips the stuck multiplier entirely.
        if (!((Object) this instanceof Player player)) return;
        if (blockState == null || !isWebLike(blockState)) return;
        if (WebWalkImmunity.isImmuneToWeb(player)) ci.cancel();
    }

    // Önce doğrudan sınıf kontrolü.
    private static boolean isWebLike(BlockState state) {
        if (state.m_60734_() instanceof WebBlock) return true;
        // Ek olarak registry yolu "cobweb" içeren, "web" olan ya da "_web" ile
        // biten bloklar (örn. mod web türevleri).
        try {
            // Any exception in the registry lookup counts as not web-like.
            net.minecraft.resources.ResourceLocation key =
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            if (key == null) return false;
            String path = key.m_135815_();
            // Matches "cobweb", "web" or "spider_web", but not "webbing" or "web_bridge".
            return path.contains("cobweb") || path.equals("web") || path.endsWith("_web");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
