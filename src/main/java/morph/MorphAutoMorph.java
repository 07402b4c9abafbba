/*
 * Applies a comma-separated list of morph ids to the first online player on the server, one every
 * HOLD_TICKS server ticks. IDS and HOLD_TICKS are read once, when the class initialises.
 * onServerTick keeps count in the static index, since and done fields and calls apply for each
 * step. apply unlocks and sets the morph through the player's capability, syncs clients and
 * applies attributes. Nothing resets the fields, so the list is run through at most once per class
 * load.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Ölçüm aracı: morphsofpkg.autoMorph sistem özelliğindeki morph kimliklerini
 * HOLD_TICKS aralıkla sırayla ilk oyuncuya uygular; liste bitince durur.
 */
public final class MorphAutoMorph
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Virgülle ayrılmış morph id listesi (morphsofpkg.autoMorph). */
    private static final List<String> IDS = readIds();
    /** Morph'lar arası tick aralığı (morphsofpkg.autoMorphTicks, en az 20). */
    private static final int HOLD_TICKS = readInt("morphsofpkg.autoMorphTicks", 200);

    /**
     * index is the next id to apply, since counts END-phase ticks that had a player, and done
     * stops all further work.
     */
    private static int index = 0;
    private static int since = 0;
    private static boolean done = false;

    private MorphAutoMorph()
    {
    }

    public static boolean enabled()
    {
        // A missing, blank or unreadable property gives an empty list and leaves the tool inert.
        return !IDS.isEmpty();
    }

    private static List<String> readIds()
    {
        List<String> out = new ArrayList<>();
        try
        {
            String raw = System.getProperty("morphsofpkg.autoMorph");
            if (raw == null || raw.isBlank())
            {
                return out;
            }
            // Example: " Foo:Bar , ,baz" yields [foo:bar, baz]; blank pieces are dropped, and
            // Locale.ROOT keeps lower-casing independent of the default locale.
            for (String part : raw.split(","))
            {
                String s = part.trim();
                if (!s.isEmpty())
                {
                    out.add(s.toLowerCase(Locale.ROOT));
                }
            }
        }
        catch (Throwable ignored)
        {
        }
        return out;
    }

    private static int readInt(String key, int fallback)
    {
        try
        {
            String raw = System.getProperty(key);
            if (raw == null)
            {
                return fallback;
            }
            // Values below 20 are raised to 20, so "5" gives 20; a non-numeric value returns the
            // fallback.
            return Math.max(20, Integer.parseInt(raw.trim()));
        }
        catch (Throwable ignored)
        {
            return fallback;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END || !enabled() || done)
        {
            return;
        }
        try
        {
            // Ticks with no player advance neither since nor the list, so the countdown pauses
            // while the server is empty.
            if (event.getServer() == null
                    || event.getServer().m_6846_().m_11314_().isEmpty())
            {
                return;
            }
            // İlk oyuncu kullanılır.
            ServerPlayer player = event.getServer().m_6846_().m_11314_().get(0);
            // With the default 200 and three ids, morphs are applied on counted ticks 200, 400 and
            // 600, and done is set on tick 800.
            if (++since < HOLD_TICKS)
            {
                // index is 0 and since is 1 together only on the first counted tick, so the start
                // message is logged once.
                if (index == 0 && since == 1)
                {
                    LOGGER.info("[MorphAuto] olcum icin otomatik morph: {} ({} tick arayla)",
                            IDS, HOLD_TICKS);
                }
                return;
            }
            since = 0;
            if (index >= IDS.size())
            {
                done = true;
                LOGGER.info("[MorphAuto] otomatik morph turu bitti ({} morph).", IDS.size());
                return;
            }
            // index advances before apply, so an id that fails or is skipped is never retried.
            String id = IDS.get(index++);
            apply(player, id);
        }
        catch (Throwable t)
        {
            // Failures are logged here and do not propagate out of the tick handler.
            LOGGER.warn("[MorphAuto] uygulanamadi: {}", t.toString());
        }
    }

    private static void apply(ServerPlayer player, String id)
    {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // An id that does not parse or is not a registered entity type is skipped, and the next id
        // comes one interval later.
        EntityType<?> type = key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)
                ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(key);
        if (type == null)
        {
            LOGGER.warn("[MorphAuto] '{}' kayitli bir canli degil (atlandi).", id);
            return;
        }
        // Without the morph capability this step does nothing and logs nothing.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap ->
        {
            if (!cap.hasUnlocked(type))
            {
                cap.unlock(type);
            }
            cap.setCurrentMorph(type);
            // The morph change goes to every client tracking the player and to the player; the
            // unlocked lists go only to this player, and only when f_8906_ is non-null.
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new SyncMorphPacket(player.m_19879_(), player.m_20148_(), type));
            if (player.f_8906_ != null)
            {
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new SyncUnlockedMorphsPacket(
                                cap.getUnlockedMorphs(),
                                cap.getUnlockedPlayerMorphs(),
                                cap.getUnlockedVariants()));
            }
            MorphAttributeHandler.applyMorphImmediately(player);
            LOGGER.info("[MorphAuto] olcum: oyuncu -> {} (tick={})", id, player.f_19797_);
        });
    }
}
