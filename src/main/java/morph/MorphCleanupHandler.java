package morph;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logout/yeniden başlatma temizliği.
 *
 * <p>Oyuncu çıkışında oyuncu başına tutulan sayaç/harita/önbellekleri boşaltır.
 * Forge eventi olduğu için sunucuda da, istemcide de çalışır.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MorphCleanupHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // UUID-keyed stores are cleared by uuid and entity-id-keyed stores by entityId. Both
        // values are read before any step runs.
        UUID uuid = event.getEntity().m_20148_();
        int entityId = event.getEntity().m_19879_();

        // Her adım bağımsızdır; birinin hatası diğerlerini durdurmaz.
        safe("abilities", () -> MorphManager.clearPlayer(uuid));
        safe("transition", () -> MorphTransition.clear(uuid));
        safe("common-events", () -> MorphCommonEventHandler.clearPlayer(uuid));
        safe("neck", () -> MorphNeck.forget(uuid));
        safe("mca-identity", () -> McaSupport.clearIdentity(uuid));
        // İstemci tarafı bekçileri
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // These steps run only on the client dist, so client-only classes are never called on
            // a dedicated server.
            safe("render-cache", () -> RenderHandler.clearPlayer(uuid));
            safe("client-events", () -> MorphEventHandler.clearPlayer(uuid));
            safe("anim-cache", () -> MorphEventHandler.clearAnimationCache(entityId));
            safe("mutant-bridge", () -> MutantMonsterBridge.clearPlayer(entityId));
            safe("slide-watch", () -> MorphSlideWatch.forget(uuid));
            safe("held-still", () -> MorphHeldStill.forget(uuid));
            safe("transition-watcher", () -> MorphTransitionWatcher.clear(uuid));
        }
        safe("biomass", () -> BiomassHandler.clearPlayer(uuid));
        // This clears the shared command cache rather than a per-player entry, so any logout drops
        // it for everyone.
        safe("command-cache", MorphCommand::clearCache);
    }

    /**
     * Catches Throwable, including Errors, and logs only toString without a stack trace. The step
     * name shows which store failed.
     */
    private static void safe(String step, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            // Tek bir temizlik adımının hatası diğerlerini durdurmasın — ama log kalsın.
            LOGGER.warn("[Morph] Çıkış temizliği '{}' tamamlanamadı: {}", step, t.toString());
        }
    }

    /** Server başladığında önbelleğe alınmış komut verisini geçersiz kıl. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Runs on every ServerStartedEvent, so cached command data from an earlier start is never
        // reused.
        MorphCommand.clearCache();
        // SecurityCraft varsa kafa-kandırmasını aç; yoksa no-op.
        SecurityCraftCompatHelper.enableHeadTrick();
        McaSupport.onServerStart();
    }

    /**
     * SecurityCraft'ın "kafa taklidi" bayrağını, çalışan SC'nin config nesnesi
     * üzerinde yansımayla açan yardımcı. SC yoksa yalnızca log yazar.
     */
    public static final class SecurityCraftCompatHelper {
        /**
         * This logger has a separate name from the outer class's LOGGER.
         */
        private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

        /** Idempotent elle-set; SC/konfig yoksa no-op. */
        public static synchronized void enableHeadTrick() {
            // A missing class, field or method, or a failed set, lands in the catch and is logged
            // at info. A null SERVER returns without any log.
            try {
                Class<?> cfgHandler = Class.forName("net.geforcemods.securitycraft.ConfigHandler");
                Object server = cfgHandler.getField("SERVER").get(null);
                if (server == null) return;
                Object val = server.getClass().getField("trickScannersWithPlayerHeads").get(server);
                // Calls set(Object) with true on the config value. The method is synchronized, so
                // concurrent calls cannot interleave.
                val.getClass().getMethod("set", Object.class).invoke(val, true);
                LOGGER.info("[MorphSC] trickScannersWithPlayerHeads = true (SecurityCraft kafa-kandırması açıldı)");
            } catch (Throwable t) {
                // SC yok / konfig hazır değil / yansıma değişti → çökme yok.
                LOGGER.info("[MorphSC] SecurityCraft head-trick açılamadı: {}", t.toString());
            }
        }
    }
}
