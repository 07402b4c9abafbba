package morph;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Shifter sorumluluğu — iki bağımsız kanal.
 *
 * <ul>
 *   <li><b>Genetik</b>: {@link #isShifter} — capability bayrağı;
 *       {@link #rollIfUndecided} veya {@link #setShifter} ile kurulur.</li>
 *   <li><b>Kemer</b>: {@link SoulBelt} takan oyuncu belt shifter sayılır.</li>
 * </ul>
 *
 * <p>{@link #role} iki kanalı birleştirir; ekranlar {@link #roleKey} ile
 * rolün çeviri anahtarını gösterir.</p>
 */
public final class ShifterGate {

    private ShifterGate() { }

    public enum Role {
        /** Biçim edinemez. */
        NONE,
        /** Genetik shifter — serbest biçim. */
        SHIFTER,
        /** Genetik olmayan, kemer takan oyuncu. */
        BELT_SHIFTER
    }

    /** Geçerli bağlam için shifter-only modu açık mı? */
    public static boolean modeOn() {
        return modeOn(singleplayerContext());
    }

    /**
     * Bağlamı dışarıdan alan sürüm; bağlamı {@link #singleplayerContext} üretir.
     */
    public static boolean modeOn(boolean singleplayer) {
        try {
            return singleplayer
                    ? Config.SHIFTER_ONLY_SINGLEPLAYER.get()
                    : Config.SHIFTER_ONLY.get();
        } catch (Throwable ignored) {
            return false; // yapılandırma hazır değil — güvenli varsayılan
        }
    }

    /** Tek oyunculu bağlamı mı (yerel entegre sunucu; dedicated {@code false})? */
    public static boolean singleplayerContext() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Singleplayer means a server exists and m_6982_() is false; when no server exists,
            // the answer is false.
            return server != null && !server.m_6982_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Rastgele açılış aktif mi? */
    public static boolean randomOnJoin() {
        try {
            return Config.SHIFTER_RANDOM_ON_JOIN.get();
        } catch (Throwable ignored) {
            // Each setting has its own fallback when the config cannot be read: random join true,
            // chance 0.25, mode off.
            return true;
        }
    }

    /** Rastgele shifter şansı (0–1). */
    public static double chance() {
        try {
            // The configured value passes through clampChance; the 0.25 fallback below is used
            // without clamping.
            return ShifterPolicy.clampChance(Config.SHIFTER_RANDOM_CHANCE.get());
        } catch (Throwable ignored) {
            return 0.25;
        }
    }

    /**
     * Capability'siz yol (yan etkisiz).
     * @see #role(Player) kemer kanalını da katan yol
     */
    public static boolean isShifter(IMorphCapability cap) {
        return cap != null && cap.isShifter();
    }

    /** Oyuncunun rolü — ekran ve sunucu aynı cevabı okur. */
    public static Role role(Player player) {
        if (player == null) return Role.NONE;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            // The genetic flag is checked first, so a genetic shifter who also wears the belt
            // reports SHIFTER.
            if (cap != null && cap.isShifter()) return Role.SHIFTER;
            if (SoulBelt.worn(player)) return Role.BELT_SHIFTER;
            return Role.NONE;
        } catch (Throwable ignored) {
            // Any failure reading the capability or the belt yields NONE, which also makes
            // canMorph false.
            return Role.NONE;
        }
    }

    /** Bu oyuncu şu an biçim edinebilir mi? */
    public static boolean canMorph(Player player) {
        return role(player) != Role.NONE;
    }

    /** Serbest biçim yolu: yalnız genetik shifter. */
    public static boolean canFreeMorph(Player player) {
        return role(player) == Role.SHIFTER;
    }

    /** Capability üstünden: yalnız genetik bayrak. */
    public static boolean canMorph(IMorphCapability cap) {
        // Unlike canMorph(Player), this ignores the belt.
        return isShifter(cap);
    }

    /** Ekranlar için rolün çeviri anahtarı. */
    public static String roleKey(Player player) {
        return switch (role(player)) {
            case SHIFTER -> "morph.role.shifter";
            case BELT_SHIFTER -> "morph.role.belt_shifter";
            // This branch covers NONE.
            default -> "morph.role.none";
        };
    }

    /** Genetik bayrak; kemeri saymaz. */
    public static boolean isShifter(Player player) {
        if (player == null) return false;
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(ShifterGate::isShifter)
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Shifter olmayan oyuncuya eylem çubuğunda uyarı göster. */
    public static void deny(Player player) {
        if (player == null) return;
        try {
            Component msg = Component.m_237115_("morph.race.not_shifter");
            // Bastırılan uyarı gösterilmez.
            if (MorphWarnings.shouldSuppress(msg)) return;
            player.m_5661_(msg, true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Henüz karara bağlanmamışsa rastgele şans at; bağlanmışsa mevcut değer
     * döner.
     *
     * @param dice şans zarı
     * @return güncel değer
     */
    public static boolean rollIfUndecided(IMorphCapability cap, double dice) {
        if (cap == null) return false;
        // Once the value is decided, it wins and the dice are ignored, so each capability is
        // rolled at most once.
        if (cap.isShifterDecided()) return cap.isShifter();
        boolean result = ShifterPolicy.roll(dice, chance());
        setShifter(cap, result);
        return result;
    }

    /** Değeri yaz + karara bağla. */
    public static void setShifter(IMorphCapability cap, boolean value) {
        if (cap == null) return;
        // The value and the decided flag are always set together, so a decided capability never
        // holds an unset roll.
        cap.setShifter(value);
        cap.setShifterDecided(true);
    }

    /** Tek kişiye sync (sunucu → kendi istemcisine). */
    public static void syncTo(ServerPlayer player, IMorphCapability cap) {
        if (player == null || cap == null) return;
        try {
            // Both the value and the decided flag are sent, so the client mirrors both.
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncShifterPacket(cap.isShifter(), cap.isShifterDecided()));
        } catch (Throwable ignored) {
        }
    }
}
