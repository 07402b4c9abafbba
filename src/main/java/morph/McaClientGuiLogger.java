package morph;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Her istek türü için yalnız <b>bir kez</b> günlükler: eldeki eşya ve açık ekranın sınıfı; teşhis izi.
 */
public final class McaClientGuiLogger {

    /**
     * A concurrent set lets log run from any thread. Its atomic add ensures each type is logged
     * once.
     */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /** Türü ilk görüşte günlüğe yazar, sonrakileri atlar. */
    public static void log(String type) {
        // The type is marked before logging, so a failed attempt is never retried.
        if (type == null || !LOGGED.add(type)) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            // "?" when there is no player, and "yok" when no screen is open.
            String item = mc != null && mc.f_91074_ != null
                    ? String.valueOf(ForgeRegistries.ITEMS.getKey(mc.f_91074_.m_21205_().m_41720_()))
                    : "?";
            String screen = mc != null && mc.f_91080_ != null
                    ? mc.f_91080_.getClass().getName()
                    : "yok";
            LogUtils.getLogger().info("[MorphMCA] istemci GUI istegi: tur={} el={} acilanEkran={}",
                    type, item, screen);
        } catch (Throwable ignored) {
            // günlük yazma hatası çağıranı asla düşürmez
        }
    }

    private McaClientGuiLogger() {}
}
