/*
 * Keeps a per-player list of dragon part entities on the server, keyed by player UUID in a
 * concurrent map. At the end of each server tick, every player in every level goes through
 * maintain. It discards the list when the render size is zero or the list no longer matches the
 * player, spawns a fresh list when none is tracked, and otherwise pushes the current size to each
 * part. Logout and dimension change both call clear, which removes the entry and discards its live
 * parts.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dragon-bilinci morph parca state makinesi (server).
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphPartHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("morphsofpkg/parts");

    /** oyuncu uuid -> dragon part hitbox listesi */
    private static final Map<UUID, List<MorphPartEntity>> TRACKED = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in both START and END phases, so filtering to END keeps maintain from
        // running twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        try {
            for (ServerLevel level : server.m_129785_()) {
                for (ServerPlayer player : level.m_6907_()) {
                    maintain(player);
                }
            }
        } catch (Throwable t) {
            // Any failure for one player ends the whole loop for that tick and is only logged when
            // the debug property is set.
            if (partDebug()) LOGGER.warn("[MorphPart] tick hatasi: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity());
    }

    // State makinesi -------------------------------------------------

    public static void maintain(Player player) {
        // Returns early when the level's f_46443_ flag is set, so parts are only managed on the
        // server side.
        if (player == null || player.m_9236_().f_46443_) return;
        if (!MorphEntities.available()) return;

        float renderSize = MorphCommonEventHandler.dragonRenderSize(player);
        List<MorphPartEntity> parts = TRACKED.get(player.m_20148_());

        // A size of zero or less means no dragon parts are wanted, so any tracked list is torn
        // down.
        if (renderSize <= 0F) {
            if (parts != null) clear(player);
            return;
        }
        // Clearing before respawning removes the stale entities from the world instead of leaving
        // them orphaned.
        if (parts != null && !usable(parts, player)) {
            clear(player);
            parts = null;
        }
        if (parts == null) {
            TRACKED.put(player.m_20148_(), spawn(player, renderSize));
            return;
        }
        for (MorphPartEntity part : parts) part.setRenderSize(renderSize);
    }

    private static boolean usable(List<MorphPartEntity> parts, Player player) {
        // An empty list from spawn, such as when the level is not a ServerLevel, fails this check
        // whenever count() is above zero, so spawning is retried on the next tick.
        if (parts.size() != MorphDragonParts.count()) return false;
        for (MorphPartEntity part : parts) {
            if (part == null || part.m_213877_() || part.m_9236_() != player.m_9236_()) return false;
            if (!part.isOwnedBy(player)) return false;
        }
        return true;
    }

    private static List<MorphPartEntity> spawn(Player player, float renderSize) {
        List<MorphPartEntity> out = new ArrayList<>(MorphDragonParts.count());
        if (!(player.m_9236_() instanceof ServerLevel level)) return out;
        EntityType<MorphPartEntity> type = MorphEntities.MORPH_PART.get();
        // The scale is computed once from renderSize and shared by every part's placement.
        double scale = MorphDragonParts.scale(renderSize);

        for (MorphDragonParts.Part part : MorphDragonParts.DRAGON) {
            MorphPartEntity entity = new MorphPartEntity(type, level);
            entity.setup(player.m_19879_(), part.index(), renderSize);
            MorphDragonParts.Box box = MorphDragonParts.place(part, scale,
                    MorphNeck.partBodyYaw(player),
                    player.m_20185_(), player.m_20186_(), player.m_20189_());
            entity.m_6034_(box.x(), box.y(), box.z());
            level.m_7967_(entity);
            out.add(entity);
        }
        if (partDebug()) {
            LOGGER.info("[MorphPart] kuruldu: {} parca={} renderSize={} olcek={}",
                    player.m_7755_().getString(), out.size(), renderSize, scale);
        }
        return out;
    }

    public static void clear(Player player) {
        if (player == null) return;
        // Removing the entry first means a later maintain call sees no list and spawns fresh
        // parts.
        List<MorphPartEntity> parts = TRACKED.remove(player.m_20148_());
        if (parts == null) return;
        for (MorphPartEntity part : parts) {
            // Parts already flagged by m_213877_ are skipped, so each live entity is discarded
            // once.
            if (part != null && !part.m_213877_()) part.m_146870_();
        }
        if (partDebug()) {
            LOGGER.info("[MorphPart] silindi: {} parca={}", player.m_7755_().getString(), parts.size());
        }
    }

    private static boolean partDebug() {
        try {
            // Boolean.getBoolean reads a JVM system property, so logging is on only with
            // -Dmorphsofpkg.partDebug=true.
            return Boolean.getBoolean("morphsofpkg.partDebug");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private MorphPartHandler() {}
}
