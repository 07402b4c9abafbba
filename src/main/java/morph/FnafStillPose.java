package morph;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * SHIFT duran pozu: oyuncu sneak + yerde + hareketsiz halde
 * {@link FnafMorphPolicy#STILL_HOLD_TICKS} tick bekledigince FNAF morph'unda
 * duran poz klibi ({@link FnafMorphPolicy#pickStillClip}) oynatilir; birakilinca
 * idle klibine donulur.
 */
public final class FnafStillPose {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Her oyuncu icin: SHIFT tutusunun baslangic tick'i; duran poz uygulanmis fake sinifi. */
    private static final Map<Integer, Integer> HOLD_START = new ConcurrentHashMap<>();
    /**
     * Stores the class name of the posed fake. A morph with a different class therefore counts as
     * not posed and is posed again.
     */
    private static final Map<Integer, String> POSED = new ConcurrentHashMap<>();

/**
 * Grows by one entry per class#clip pair, which limits logging to once per pair.
 */
private static final Set<String> LOGGED =
        ConcurrentHashMap.newKeySet();

    private FnafStillPose() {
    }

    /** Her tick cagrilir; hem sayaci hem pozu gunceller. */
    public static void tick(Player player, LivingEntity fake) {
        if (player == null || fake == null) {
            return;
        }
        int pid = player.m_19879_();
        try {
            ResourceLocation key = EntityType.m_20613_(fake.m_6095_());
            // A non-FNAF morph drops both hold and pose state, so a later FNAF morph starts
            // counting from zero.
            if (key == null || !FnafMorphPolicy.isFnaf(key.m_135827_())) {
                clear(pid);
                return;
            }
            boolean moving = MowzieWalkState.isMoving(player.m_20184_());
            int holdTicks = holdTicks(player, moving);
            boolean active = FnafMorphPolicy.stillPoseActive(player.m_6144_(), player.m_20096_(), moving, holdTicks);
            String cls = fake.getClass().getName();
            // wasPosed is true only when the pose was recorded for this same fake class.
            boolean wasPosed = cls.equals(POSED.get(pid));

            // If enter finds no clip or the trigger fails, POSED stays unset and the attempt
            // repeats on the next active tick.
            if (active && !wasPosed) {
                enter(player, fake, cls);
            } else if (!active && wasPosed) {
                POSED.remove(pid);
                leave(fake);
            } else if (!active) {
                // Pozsuz: baska bir fake sinifina ait eski kaydi temizle.
                POSED.remove(pid);
            }
            // active && wasPosed: poz zaten uygulanmis, yeniden uygulamaya gerek yok.
        } catch (Throwable ignored) {
            // Hicbir hata tick'i bozmasin.
        }
    }

    /** SHIFT-tutus suresi: kosul saglanirken baslangictan bu yana gecen tick, aksi halde sifirla. */
    private static int holdTicks(Player player, boolean moving) {
        int pid = player.m_19879_();
        boolean counting = player.m_6144_() && player.m_20096_() && !moving;
        if (!counting) {
            HOLD_START.remove(pid);
            return 0;
        }
        int now = player.f_19797_;
        Integer start = HOLD_START.get(pid);
        // No stored start, or a counter below it, restarts the hold at 0 instead of returning a
        // negative count.
        if (start == null || now < start) {
            HOLD_START.put(pid, now);
            return 0;
        }
        // Example: start 200, now 300 gives 100, which meets STILL_HOLD_TICKS. The first counting
        // tick always returns 0.
        return now - start;
    }

    /** Duran poz klibini bulup tetikler; basariliysa pozu kaydeder ve klip basina bir kez loglar. */
    private static void enter(Player player, LivingEntity fake, String cls) {
        int pid = player.m_19879_();
        List<String> clips = GeckoLibClipSource.clipsFor(fake);
        String clip = FnafMorphPolicy.pickStillClip(clips);
        if (clip == null) {
            return;
        }
        if (!GeckoLibAnimationBridge.triggerExact(fake, clip)) {
            return;
        }
        // The pose is recorded only after the trigger succeeds.
        POSED.put(pid, cls);
        String key = fake.getClass().getName() + "#" + clip;
        if (LOGGED.add(key)) {
            LOGGER.info("[MorphFNAF] SHIFT {} tick: '{}' pozu -> '{}'",
                    FnafMorphPolicy.STILL_HOLD_TICKS, fake.getClass().getSimpleName(), clip);
        }
    }

    /** Birakinca idle klibine don. */
    private static void leave(LivingEntity fake) {
        List<String> clips = GeckoLibClipSource.clipsFor(fake);
        String idle = FnafMorphPolicy.pickIdleClip(clips);
        // With no usable idle clip, nothing is triggered and the fake keeps its current animation.
        if (idle != null) {
            GeckoLibAnimationBridge.triggerExact(fake, idle);
        }
    }

    /** Oyuncunun sayac ve poz durumunu temizler. */
    public static void clear(int playerId) {
        HOLD_START.remove(playerId);
        POSED.remove(playerId);
    }
}
