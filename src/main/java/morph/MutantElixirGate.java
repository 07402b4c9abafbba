package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Mutant formlarını Mutant Chemical X ({@code MUTANT_CHEMICAL_X}) emilimine bağlar.
 *
 * <p>Emilim {@link IMorphCapability#hasAbsorbed} ile sınanır; iksirsiz mutant formu kapatılır
 * ve oyuncuya uyarı gösterilir.
 */
public final class MutantElixirGate {
    private MutantElixirGate() {}

    /** oyuncu -> son uyarı zamanı (ms). */
    private static final Map<UUID, Long> WARNED = new ConcurrentHashMap<>();
    /**
     * 4000 ms, so each player sees at most one warning every 4 seconds.
     */
    private static final long WARN_INTERVAL_MS = 4000L;

    /**
     * Tür mutant mı? {@code mutantmonsters} namespace'li veya {@code mutant_} önekli id'ler.
     */
    public static boolean isMutantType(EntityType<?> type) {
        if (type == null) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        if (id == null) return false;
        // Anything in this namespace counts. In any other namespace, only paths starting with
        // "mutant_" count, such as "x:mutant_zombie".
        if ("mutantmonsters".equals(id.m_135827_())) return true;
        return id.m_135815_().startsWith("mutant_");
    }

    /** iksire sahip mi? {@link IMorphCapability#hasAbsorbed} ile sınanıyor; exceptionless. */
    public static boolean hasElixir(IMorphCapability cap) {
        try {
            // Any exception from hasAbsorbed counts as having no elixir, so enforce will then
            // clear the form.
            return cap != null && cap.hasAbsorbed(AbsorbedAbility.MUTANT_CHEMICAL_X);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Mutant form kullanımına izin var mı? Yalnızca iksir emilimine bakar.
     */
    public static boolean allowed(Player player, IMorphCapability cap) {
        return hasElixir(cap);
    }

    /**
     * İksirsiz mutant formu kapatır ve oyuncuyu uyarır.
     *
     * @param player morf'lu oyuncu
     * @param cap    oyuncunun morph capability'si
     * @return {@code true} form kapatıldıysa
     */
    public static boolean enforce(Player player, IMorphCapability cap) {
        if (player == null || cap == null) return false;
        EntityType<?> type = cap.getCurrentMorph();
        if (type == null || !isMutantType(type)) return false;
        if (hasElixir(cap)) return false; // iksir var
        // The form is always cleared here. Only the message below is throttled.
        cap.clearMorph();
        warn(player);
        return true;
    }

    /** Uyarı mesajı; oyuncu başına en fazla 4 sn'de bir, yalnız sunucuda. */
    private static void warn(Player player) {
        UUID id = player.m_20148_();
        long now = System.currentTimeMillis();
        Long last = WARNED.get(id);
        if (last != null && now - last < WARN_INTERVAL_MS) return;
        // The timestamp is stored before the side check, so calls on the logical client also start
        // the 4 s interval in this shared static map.
        WARNED.put(id, now);
        if (player.m_9236_().f_46443_) return; // yalnız sunucuda gönder
        player.m_5661_(Component.m_237115_("morph.mutant.chem_needed").m_130940_(ChatFormatting.RED), true);
    }
}
