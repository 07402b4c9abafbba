package morph;

import java.util.Locale;

import net.minecraft.world.entity.player.Player;

/**
 * Slime ailesi biçimleri için yürüme kapısı: zemindeyken düz yürüyüş engellenir.
 */
public final class SlimeHop {

    private SlimeHop() { }

    /**
     * Bunun üstündeki dikey hız (blok/tik) zıplama sayılır.
     */
    public static final double JUMP_EPSILON = 0.03D;

    /**
     * Kimlik yolunda aranan slime ailesi parçaları.
     */
    private static final String[] SLIME_HINTS = { "slime", "magma_cube", "sludge" };

    /** Kimlik yolu slime ailesine mi işaret ediyor? (Salt dize — test edilebilir.) */
    public static boolean isSlimeFamily(String mobId) {
        if (mobId == null) return false;
        String id = mobId.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) return false;
        // Only the part after the first colon is matched, so a namespace such as "slimemod:cow"
        // does not count; "minecraft:magma_cube" gives path "magma_cube", which matches.
        String path = id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id;
        for (String hint : SLIME_HINTS) {
            // This is a substring match, so "big_slime" and "slime_king" both qualify.
            if (path.contains(hint)) return true;
        }
        return false;
    }

    /** {@link MorphRooted#currentMorphId} üstünden: şu oyuncu slime ailesinde mi? */
    public static boolean isSlimeMorph(Player player) {
        return player != null && isSlimeFamily(MorphRooted.currentMorphId(player));
    }

    /**
     * Bu oyuncunun düz yürüyüşü engellenmeli mi?
     *
     * <p>Yalnız slime ailesinde, zemin temasındayken ve zıplamıyorken; izleyici,
     * binen, süzülen, uçan ve su/lav içindeki oyuncu hariç.</p>
     */
    public static boolean blocksWalk(Player player) {
        if (player == null) return false;
        if (!isSlimeMorph(player)) return false;
        if (player.m_5833_() || player.m_20159_() || player.m_21255_()) return false;
        if (player.m_150110_().f_35935_) return false;
        if (player.m_20069_() || player.m_20077_()) return false;
        // Players not on the ground are never blocked.
        if (!player.m_20096_()) return false;
        // Gerçek bir zıplayış yürüme kapısını kaldırır.
        if (player.m_20184_().f_82480_ > JUMP_EPSILON) return false;
        return true;
    }
}
