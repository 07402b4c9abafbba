package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Morflu oyuncunun birinci şahıs göz noktasını bakış yönünde yatay olarak ileri alır.
 */
public final class MorphEyePoint {

    /** Kalıcı veride ileri kaydırma miktarının anahtarı. */
    public static final String TAG_FORWARD = "morph_eye_forward";

    /** Oyuncu başına baş-taşıma menzili; yoksa taşıma yok. */
    private static final Map<UUID, Double> HEAD_FORWARD = new ConcurrentHashMap<>();

    /** Önbellekli {@code Config.EYE_ON_HEAD} değeri; {@link #syncConfig} ile yenilenir. */
    private static volatile boolean eyeOnHead = true;

    private MorphEyePoint() {}

    /** İleri kaydırma miktarını kaydeder (en çok 32); 0 ya da altı kaydı siler. */
    public static void remember(Entity entity, double forward) {
        if (entity == null) return;
        if (forward <= 0.0) { HEAD_FORWARD.remove(entity.m_20148_()); return; }
        // The value is capped here and again in forwardFor, because the persistent-data fallback
        // does not pass through this method.
        HEAD_FORWARD.put(entity.m_20148_(), Math.min(32.0, forward));
    }

    public static void forget(Entity entity) {
        if (entity == null) return;
        HEAD_FORWARD.remove(entity.m_20148_());
    }

    /** Config değerini önbelleğe alır; seçenek kapalıysa oyuncunun kaydını siler. */
    public static void syncConfig(Player player) {
        boolean on;
        // If the option can't be read, the shift stays enabled.
        try { on = Config.EYE_ON_HEAD.get(); } catch (Throwable ignored) { on = true; }
        eyeOnHead = on;
        // The cached flag is shared by all players, so the last sync decides for everyone. Only
        // this player's entry is dropped.
        if (!on) forget(player);
    }

    /** Morflu oyuncu için ileri kaydırma miktarı; yoksa 0. */
    public static double forwardFor(Entity entity) {
        if (entity == null || !eyeOnHead) return 0.0;
        if (!(entity instanceof Player p)) return 0.0;
        var cap = p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null || (cap.getCurrentMorph() == null
                && cap.getCurrentPlayerMorph() == null)) {
            // A player with no morph loses the in-memory offset. The TAG_FORWARD value in
            // persistent data is left as it is.
            HEAD_FORWARD.remove(entity.m_20148_());
            return 0.0;
        }
        Double tracked = HEAD_FORWARD.get(entity.m_20148_());
        if (tracked == null || tracked <= 0.0) {
            try {
                float fromTag = entity.getPersistentData().m_128457_(TAG_FORWARD);
                // The tag value is not written back to HEAD_FORWARD, so it is read again on each
                // call.
                if (fromTag > 0f) tracked = (double) fromTag;
            } catch (Throwable ignored) {}
        }
        if (tracked == null || tracked <= 0.0) return 0.0;
        return Math.min(32.0, tracked);
    }

    /** Göz noktasını bakış yönünde yatay olarak ileri kaydırır; null = dokunma. */
    public static Vec3 shift(Entity entity, float partialTicks, Vec3 eye) {
        return shift(entity, partialTicks, eye, true);
    }

    /**
     * Yalnızca birinci şahısta kaydırır; kaydırma, gövdedeki gözden atılan blok
     * çarpışma ışınıyla kırpılır.
     */
    public static Vec3 shift(Entity entity, float partialTicks, Vec3 eye, boolean firstPerson) {
        if (eye == null) return null;
        if (!firstPerson) return null;
        if (!(entity instanceof Player) || entity.m_5833_()) return null;
        double fwd = forwardFor(entity);
        if (fwd <= 0.0) return null;
        Vec3 look = entity.m_20252_(partialTicks);
        double dx = look.f_82479_ * fwd, dz = look.f_82481_ * fwd;
        // When looking almost straight up or down, the horizontal part is near zero, and the eye
        // is left alone.
        if (Math.abs(dx) < 1.0e-6 && Math.abs(dz) < 1.0e-6) return null;
        Vec3 displaced = eye.m_82520_(dx, 0.0, dz);
        try {
            // Distances and the ray are measured from the unshifted body eye, not from eye, so the
            // clip follows the path from the body's head.
            Vec3 refEye = bodyEye(entity, partialTicks);
            double wanted = displaced.m_82554_(refEye);
            double free = wanted;
            // Gövdedeki gözden kaydırılmış noktaya kadar blok engeli aranır.
            BlockHitResult blockHit = entity.m_9236_().m_45547_(new ClipContext(
                    refEye, displaced, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity));
            if (blockHit != null && blockHit.m_6662_() != HitResult.Type.MISS) {
                free = refEye.m_82554_(blockHit.m_82450_());
            }
            double allowed = MorphClipFit.clampForward(wanted, free);
            if (allowed <= 0.0) return null;
            // The small tolerance keeps float error from causing a needless rescale.
            if (allowed >= wanted - 0.0001) return displaced;
            // This shrinks the offset along the ray. For example, with wanted 2.0 and allowed 0.5,
            // the point lies a quarter of the way from refEye to displaced.
            return refEye.m_82549_(displaced.m_82546_(refEye).m_82490_(allowed / wanted));
        } catch (Throwable ignored) {
            // If the ray test fails, the full unclipped shift is used.
            return displaced;
        }
    }

    /** Gövdedeki (kaydırılmamış) göz noktası. */
    public static Vec3 bodyEye(Entity entity, float partialTicks) {
        if (entity == null) return Vec3.f_82478_;
        return entity.m_20318_(partialTicks)
                .m_82520_(0.0, entity.m_20192_(), 0.0);
    }
}
