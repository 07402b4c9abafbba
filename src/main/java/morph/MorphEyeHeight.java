package morph;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.mixin.EntityEyeHeightAccessor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Morf aktifken oyuncunun göz yüksekliğini yönetir. Ayakta göz yüksekliği ve morf
 * kutu yüksekliği oyuncu UUID'si başına tutulur; alan erişimci üzerinden ayarlanır
 * ve gerektiğinde boyutlar yeniden hesaplatılarak geri yüklenir.
 */
public final class MorphEyeHeight {

    /** Çömelirken göz = bazın bu oranı (en az {@link #CROUCH_FLAT_DROP} kadar düşer). */
    private static final float CROUCH_RATIO = 0.784F;

    /** Çömelmede göz en az bu kadar iner. */
    private static final float CROUCH_FLAT_DROP = 0.35F;

    /** Çömelmede göz yüksekliğinin alt sınırı. */
    private static final float MIN_EYE = 0.25F;

    /** Morfun ayakta göz yüksekliği. */
    private static final Map<UUID, Float> STANDING_EYE = new ConcurrentHashMap<>();
    /** Morfun kutu yüksekliği. */
    private static final Map<UUID, Float> MORPH_HEIGHT = new ConcurrentHashMap<>();
    /** Göz alanı değiştirilmiş oyuncular. */
    private static final Set<UUID> FIELD_DIRTY = ConcurrentHashMap.newKeySet();

    private MorphEyeHeight() {}

    /** Poza göre göz yüksekliği; çömelmede düşürülür. */
    public static float poseEyeHeight(Pose pose, float base) {
        if (pose == Pose.CROUCHING) {
            // Whichever drop is larger wins, and the result is then floored. For base 1.62 the
            // values are 1.27 and 1.270, so the result is 1.27. For base 3.0 they are 2.65 and
            // 2.352, giving 2.352. For base 0.5 they are 0.15 and 0.392, so 0.15 is taken and
            // raised to 0.25.
            return Math.max(MIN_EYE, Math.min(base - CROUCH_FLAT_DROP, base * CROUCH_RATIO));
        }
        return base;
    }

    public static void remember(Entity entity, float standingEyeHeight) {
        remember(entity, standingEyeHeight, 0f);
    }

    /**
     * @param morphHeight morfun kutu yüksekliği. Bilinmiyorsa 0.
     */
    public static void remember(Entity entity, float standingEyeHeight, float morphHeight) {
        // Non-positive heights are ignored, so a bad reading never replaces a stored one.
        if (entity == null || standingEyeHeight <= 0f) return;
        STANDING_EYE.put(entity.m_20148_(), standingEyeHeight);
        // A morph height of 0 or less clears the entry, so morphHeightFor then reports 0.
        if (morphHeight > 0f) {
            MORPH_HEIGHT.put(entity.m_20148_(), morphHeight);
        } else {
            MORPH_HEIGHT.remove(entity.m_20148_());
        }
    }

    /** Morf kutu yüksekliği (yoksa 0). */
    public static float morphHeightFor(Entity entity) {
        if (entity == null) return 0f;
        Float h = MORPH_HEIGHT.get(entity.m_20148_());
        return h != null ? h : 0f;
    }

    /** Yalnızca kayıt yoksa saklar. */
    public static void rememberIfAbsent(Entity entity, float standingEyeHeight) {
        if (entity == null || standingEyeHeight <= 0f) return;
        // Unlike remember, this never touches MORPH_HEIGHT.
        STANDING_EYE.putIfAbsent(entity.m_20148_(), standingEyeHeight);
    }

    public static void forget(Entity entity) {
        if (entity == null) return;
        STANDING_EYE.remove(entity.m_20148_());
        MORPH_HEIGHT.remove(entity.m_20148_());
        // The forward eye offset is cleared too, so a forgotten entity has no eye shift left.
        MorphEyePoint.forget(entity);
    }

    /**
     * Alan değiştirilmişse (ya da {@code force} ise) boyutları yeniden hesaplatarak
     * göz alanını geri yükler.
     */
    public static void restoreField(Player player, boolean force) {
        if (player == null) return;
        // remove both reads and clears the flag, so a second call without force does nothing.
        boolean dirty = FIELD_DIRTY.remove(player.m_20148_());
        if (!dirty && !force) return;
        try {
            // Failures are ignored. The flag is already cleared, so the call is not retried unless
            // force is set.
            player.m_6210_();
        } catch (Throwable ignored) {
        }
    }

    public static void restoreFieldIfDirty(Player player) {
        restoreField(player, false);
    }

    /** Ayakta göz yüksekliğini döndürür; kayıt yoksa -1. */
    public static float standingEyeFor(Entity entity) {
        if (entity == null) return -1f;
        Float standing = STANDING_EYE.get(entity.m_20148_());
        return standing != null ? standing : -1f;
    }

    /**
     * Oyuncunun göz yüksekliği alanını ayakta değere, poza ve morf boyuna göre ayarlar.
     * Bellekte kayıt yoksa kalıcı veriden okunur.
     */
    public static void applyField(Player player) {
        if (player == null) return;
        // This runs first so that, with EYE_ON_HEAD off, the player's forward offset is dropped
        // before the field is set.
        MorphEyePoint.syncConfig(player);
        Float standing = STANDING_EYE.get(player.m_20148_());
        if (standing == null) {
            try {
                // The persistent value is not cached in STANDING_EYE, so it is read again on every
                // call until remember runs.
                float stored = player.getPersistentData().m_128457_("morph_eye_height");
                if (stored > 0f) standing = stored;
            } catch (Throwable ignored) {
            }
        }
        if (standing == null) return;
        float desired = poseEyeHeight(player.m_20089_(), standing);
        float morphHeight = morphHeightFor(player);
        desired = (float) MorphViewScale.eyeCap(desired, morphHeight, player.m_20206_());
        try {
            EntityEyeHeightAccessor accessor = (EntityEyeHeightAccessor) player;
            // The tolerance skips writes for float noise.
            if (Math.abs(accessor.morphsofpkg$getEyeHeight() - desired) > 0.0005f) {
                accessor.morphsofpkg$setEyeHeight(desired);
            }
            // The flag is set even when no write was needed, so the next restoreFieldIfDirty
            // always recomputes once.
            FIELD_DIRTY.add(player.m_20148_());
        } catch (Throwable ignored) {
            // Erişimci yoksa yutulur.
        }
    }
}
