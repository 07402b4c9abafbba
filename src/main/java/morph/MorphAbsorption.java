/*
 * Runs the server side of the kill animation: tryStart checks the kill, hides the victim, records
 * a Pending entry keyed by the player's UUID and sends a start packet to the player and to clients
 * tracking them. onServerTick, at the end of each server tick, walks those entries and aborts
 * those whose player is gone, dead or in another dimension. It removes entries whose time is up,
 * which only logs. abort is the one path that tells clients to stop, and the logout and
 * dimension-change events call it at once. testScene sends the same start packet without recording
 * anything, so the tick loop never sees it.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * MorphsOfPKG özel öldürme animasyonu akışı (SUNUCU tarafı).
 *
 * Oyuncu bir kurbanı öldürünce seçili tarza göre başlatma paketi oyuncuya ve
 * onu izleyenlere yollanır; sahne süresi dolunca sıra kapatılır. Bu akış
 * yalnızca animasyondur, dönüşüm yapmaz. Oyuncu çıkarsa, ölürse, boyut
 * değiştirirse ya da yeni bir öldürme gelirse sıra iptal edilir.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphAbsorption {

    private static final Logger LOGGER = LogUtils.getLogger();

    private MorphAbsorption() {}

    /** Oyuncu başına süren animasyon sırası. */
    private static final class Pending {
        final UUID playerId;                 // oyuncu
        final int playerEntityId;            // paketin bağlandığı varlık
        final String morphTypeId;            // kurbanın tür kimliği
        final int absorptionIndex;           // sahneyi sürecek tarz dizini
        final ResourceKey<Level> dimension;
        /**
         * Read from the same player's f_19797_ counter that onServerTick passes to elapsed, so
         * both ends use one clock.
         */
        final int startTick;                 // başlangıç tick'i (oyuncunun tick sayacı)
        final int durationTicks;             // toplam sahne süresi (tarza bağlı)

        Pending(UUID playerId, int playerEntityId, String morphTypeId, int absorptionIndex,
                int durationTicks, int startTick, ResourceKey<Level> dimension) {
            this.playerId = playerId;
            this.playerEntityId = playerEntityId;
            this.morphTypeId = morphTypeId;
            this.absorptionIndex = absorptionIndex;
            this.durationTicks = durationTicks;
            this.startTick = startTick;
            this.dimension = dimension;
        }

        /**
         * Example: started at tick 100 with style 0 (70 ticks); at tick 170 this gives 70, which
         * meets durationTicks and ends the entry.
         */
        int elapsed(int tick) { return tick - startTick; }
    }

    /**
     * Holds at most one entry per player. The concurrent map lets onServerTick remove keys while
     * iterating keySet without a ConcurrentModificationException.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    // ───────────────────────────────────────────────────────────────────────────
    // BAŞLATMA
    // ───────────────────────────────────────────────────────────────────────────

    /** Bu oyuncunun sunucuda kayıtlı tarz dizini. */
    public static int resolveIndex(ServerPlayer player) {
        // An out-of-range result is harmless here, because durationTicks and nameKey fall back to
        // style 0.
        return SyncAbsorbStylePacket.serverStyle(player.m_20148_());
    }

    /**
     * Kurban öldükten sonra animasyonu başlatır. Kurban gizlenir, aynı oyuncunun
     * önceki sırası iptal edilir ve başlatma paketi yollanır. Başladıysa {@code true}.
     */
    public static boolean tryStart(ServerPlayer player, LivingEntity victim, EntityType<?> deadType) {
        try {
            // Null arguments return before the victim is hidden or any entry is stored.
            if (player == null || victim == null || deadType == null) return false;
            // Unboxing throws if the config value is null. The outer catch then turns
            // that into false.
            if (!Config.ABSORPTION_ENABLED.get()) return false;
            if (deadType == EntityType.f_20532_) return false;                  // oyunculara uygulanmaz

            // typeIdOf yields "" for an unregistered type, and then the blacklist check is
            // skipped, so the animation still runs.
            String typeId = typeIdOf(deadType);
            if (!typeId.isEmpty() && Config.isMobDisabled(typeId)) return false;   // kara liste

            // Azami mesafenin ötesindeki kurban göğse çekilmez, yerinde dağılır.
            double maxDist = Config.ABSORPTION_MAX_DISTANCE.get();
            // A limit of zero or less turns the check off. With a limit of 8, a value of 10 from
            // m_20270_ marks the victim remote.
            boolean remote = maxDist > 0.0 && player.m_20270_(victim) > maxDist;
            int index = resolveIndex(player);
            // The duration is fixed here and stored in the entry, so a later style change does not
            // stretch or cut a running scene.
            int ticks = MorphAbsorptionStyle.durationTicks(index);
            try {
                // A failure to hide the victim is swallowed so that the scene still starts.
                victim.m_6842_(true);
            } catch (Throwable ignored) {}

            // Must run before put: abort removes whatever entry the player has, so calling it
            // afterwards would delete the new entry and send an abort for it.
            if (PENDING.containsKey(player.m_20148_())) abort(player.m_20148_(), "yeni oldurme devraldi");

            // The dimension is saved so the tick loop can cancel the scene if the player ends up
            // elsewhere.
            PENDING.put(player.m_20148_(), new Pending(player.m_20148_(), player.m_19879_(), typeId, index,
                    ticks, player.f_19797_, player.m_9236_().m_46472_()));

            // Stays null when the type has no variants or extraction throws; the packet is then
            // sent with null.
            CompoundTag variantNbt = null;
            try {
                if (MorphVariant.supportsVariants(victim.m_6095_())) {
                    variantNbt = MorphVariant.extractVariantNBT(victim);
                }
            } catch (Throwable ignored) {}

            // The victim's position, rotations and size are sent so clients can rebuild it where
            // it died.
            sendStart(player, typeId, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), victim.m_146908_(),
                    victim.f_20883_, victim.m_20205_(), victim.m_20206_(), ticks, index, remote, variantNbt);
            if (debugEnabled())
                LOGGER.info("[MorphAbsorb] basladi: oyuncu={} kurban={} animasyon={}#{} sure={}t ({} sn) mesafe={}",
                        player.m_7755_().getString(), typeId, MorphAbsorptionStyle.nameKey(index), index, ticks,
                        MorphAbsorptionStyle.durationSeconds(index),
                        remote ? "uzak (yerinde dagilir)" : "yakin (gogse cekilir)");
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[MorphAbsorb] baslatilamadi: {}", t.toString());
            return false;
        }
    }

    private static void sendStart(ServerPlayer player, String typeId, double x, double y, double z, float yaw,
            float bodyYaw, float width, float height, int ticks, int index, boolean remote, CompoundTag variantNbt) {
        // Reaches the player and every client tracking them. The packet is keyed by the player's
        // entity id, which abort later reuses.
        NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                MorphAbsorbPacket.start(player.m_19879_(), typeId, x, y, z, yaw, bodyYaw, width, height, ticks,
                        index, remote, variantNbt));
    }

    /**
     * Öldürme olmadan sahneyi oyuncunun önünde oynatır (sıra kaydı açılmaz).
     * Geçersiz dizin varsayılan tarza düşer.
     */
    public static boolean testScene(ServerPlayer player, EntityType<?> type, int index, CompoundTag variantNbt) {
        try {
            if (player == null || type == null || type == EntityType.f_20532_) return false;
            // Unlike durationTicks, which falls back to style 0, an invalid index here falls back
            // to the configured default.
            int style = MorphAbsorptionStyle.isValid(index) ? index : MorphAbsorptionStyle.defaultIndex();
            int ticks = MorphAbsorptionStyle.durationTicks(style);
            double distance = 2.5;
            // Offsets x and z by 2.5 times the two components of m_20154_ and keeps y; with an x
            // component of 1.0, x grows by 2.5.
            double x = player.m_20185_() + player.m_20154_().f_82479_ * distance;
            double y = player.m_20186_();
            double z = player.m_20189_() + player.m_20154_().f_82481_ * distance;
            // With no live victim, width and height come from the type's m_20680_ dimensions, and
            // remote is always false.
            sendStart(player, typeIdOf(type), x, y, z, player.m_146908_(), player.f_20883_, type.m_20680_().f_20377_,
                    type.m_20680_().f_20378_, ticks, style, false, variantNbt);
            if (debugEnabled())
                LOGGER.info("[MorphAbsorb] TEST sahnesi: oyuncu={} tip={} animasyon={}#{} sure={}t",
                        player.m_7755_().getString(), typeIdOf(type), MorphAbsorptionStyle.nameKey(style),
                        style, ticks);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[MorphAbsorb] test sahnesi kurulamadi: {}", t.toString());
            return false;
        }
    }

    // ───────────────────────────────────────────────────────────────────────────
    // BAKIM
    // ───────────────────────────────────────────────────────────────────────────

    /**
     * Her sunucu tick'i sonunda sıraları denetler: oyuncu yoksa, öldüyse ya da
     * boyut değiştirdiyse iptal eder; süresi dolanı bitirir. Hata veren sıra atılır.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each entry is checked once per tick.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        if (event.getServer() == null) return;
        for (UUID id : PENDING.keySet()) {
            try {
                // May be null if abort removed the key after iteration reached it.
                Pending p = PENDING.get(id);
                if (p == null) continue;
                ServerPlayer player = event.getServer().m_6846_().m_11259_(id);
                if (player == null) {
                    abort(id, "oyuncu yok (cikis)");
                    continue;
                }
                if (player.m_21224_()) {
                    abort(id, "oyuncu oldu");
                    continue;
                }
                if (player.m_9236_().m_46472_() != p.dimension) {
                    abort(id, "boyut degisti");
                    continue;
                }
                // Removed before finish, so completion sends no packet and only logs.
                if (p.elapsed(player.f_19797_) >= p.durationTicks) {
                    PENDING.remove(id);
                    finish(player, p);
                }
            } catch (Throwable t) {
                // A throwing entry is dropped without an abort packet, so it cannot fail again on
                // every tick.
                PENDING.remove(id);
                LOGGER.warn("[MorphAbsorb] sira takildi ve temizlendi: oyuncu={} sebep={}", id, t.toString());
            }
        }
    }

    private static void finish(ServerPlayer player, Pending p) {
        if (debugEnabled())
            LOGGER.info("[MorphAbsorb] bitti (donusum YOK, yalnizca animasyon): oyuncu={} kurban={} animasyon={}",
                    player.m_7755_().getString(), p.morphTypeId, MorphAbsorptionStyle.nameKey(p.absorptionIndex));
    }

    /** Süren sırayı düşür ve istemcilere iptal paketini yolla. */
    public static void abort(UUID playerId, String reason) {
        if (playerId == null) return;
        // Removing first means repeated calls, for example the dimension event and then the tick
        // check, send at most one abort packet.
        Pending p = PENDING.remove(playerId);
        if (p == null) return;
        try {
            // Sent to all clients rather than only the trackers; a send failure still leaves the
            // entry removed.
            NetworkHandler.CHANNEL.send(PacketDistributor.ALL.noArg(),
                    MorphAbsorbPacket.abort(p.playerEntityId));
        } catch (Throwable ignored) {}
        if (debugEnabled()) LOGGER.info("[MorphAbsorb] iptal: oyuncu={} kurban={} sebep={}",
                p.playerId, p.morphTypeId, reason);
    }

    /** Oyuncu çıkınca sırasını iptal et ve seçimini bellekten at. */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() == null) return;
        UUID id = event.getEntity().m_20148_();
        // The scene is cancelled before the player's saved style is forgotten.
        abort(id, "oyuncu cikti");
        SyncAbsorbStylePacket.forget(id);
    }

    private static String typeIdOf(EntityType<?> type) {
        try {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            // "" marks an unknown type; tryStart then skips the blacklist.
            return key == null ? "" : key.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Cancels at once on the event instead of waiting for the tick loop's dimension check.
        if (event.getEntity() != null) abort(event.getEntity().m_20148_(), "boyut degisti");
    }

    // ───────────────────────────────────────────────────────────────────────────
    // TANI
    // ───────────────────────────────────────────────────────────────────────────

    /** Animasyonun başlatılmadığı yolları günlüğe yazar (yalnız hata ayıklama açıkken). */
    public static void debugSkip(ServerPlayer player, String reason) {
        if (!debugEnabled()) return;
        debug(player, "{}", reason);
    }

    private static boolean debugEnabled() {
        try {
            // Either the system property or the config flag turns logging on.
            return Boolean.getBoolean("morphsofpkg.absorbDebug") || Config.ABSORPTION_DEBUG.get();
        } catch (Throwable ignored) {
            // Config henüz hazır değilse yalnız sistem özelliğine bakılır.
            return Boolean.getBoolean("morphsofpkg.absorbDebug");
        }
    }

    private static void debug(ServerPlayer player, String fmt, Object... args) {
        if (!debugEnabled()) return;
        // fmt is appended after the player placeholder, so the player's name fills the first {}
        // and args fill the rest.
        LOGGER.info("[MorphAbsorb] atlandi: oyuncu={} " + fmt, simpleArgs(player, args));
    }

    private static Object[] simpleArgs(ServerPlayer player, Object[] args) {
        // Example: args ["x"] becomes [name, "x"]; a null player becomes "?".
        Object[] out = new Object[args.length + 1];
        out[0] = player != null ? player.m_7755_().getString() : "?";
        System.arraycopy(args, 0, out, 1, args.length);
        return out;
    }
}
