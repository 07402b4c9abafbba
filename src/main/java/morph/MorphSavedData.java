/*
 * Keeps one CompoundTag per player UUID and serializes them all under a Players compound. load
 * rebuilds the map, the overridden save method writes it back, and get fetches the record from the
 * level's data storage under DATA_NAME, passing load and the constructor as factories.
 * savePlayerData and loadPlayerData copy the morph type, variant and player-morph identity between
 * a capability and the tag. playerTag hands out the live tag for other stores to edit, and those
 * stores then call touch so their edits are saved.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class MorphSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "morphsofpkg_morph_data";
    
    private final Map<UUID, CompoundTag> playerData = new ConcurrentHashMap<>();

    public static MorphSavedData load(CompoundTag tag) {
        MorphSavedData data = new MorphSavedData();
        CompoundTag players = tag.m_128469_("Players");
        // Keys that do not parse as UUIDs are logged and skipped, so one bad entry does not fail
        // the whole load.
        for (String key : players.m_128431_()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("[MorphSavedData] Gecersiz oyuncu anahtari atlandi: {}", key);
                continue;
            }
            data.playerData.put(uuid, players.m_128469_(key));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        for (Map.Entry<UUID, CompoundTag> entry : playerData.entrySet()) {
            players.m_128365_(entry.getKey().toString(), entry.getValue());
        }
        tag.m_128365_("Players", players);
        return tag;
    }

    public CompoundTag playerTag(UUID uuid) {
        // The first access creates and keeps an empty tag, so callers always get a non-null tag
        // that their later edits write into.
        return playerData.computeIfAbsent(uuid, k -> new CompoundTag());
    }

    /** Kaydı kirli işaretler; playerTag üzerinden yapılan değişikliklerin diske yazılması için. */
    public void touch() {
        m_77762_();
    }

    public void savePlayerData(UUID uuid, IMorphCapability cap) {
        CompoundTag tag = playerTag(uuid);
        // All four keys are removed first, so a morph field that is now null leaves no old value
        // behind. The Rules compound and any other keys are left untouched.
        tag.m_128473_("MorphType");
        tag.m_128473_("Variant");
        tag.m_128473_("PlayerMorphUUID");
        tag.m_128473_("PlayerMorphName");

        if (cap.getCurrentMorph() != null) {
            tag.m_128359_("MorphType", EntityType.m_20613_(cap.getCurrentMorph()).toString());
        }
        if (cap.getCurrentVariant() != null) {
            tag.m_128365_("Variant", cap.getCurrentVariant().getNbtData());
        }
        if (cap.getCurrentPlayerMorph() != null) {
            tag.m_128362_("PlayerMorphUUID", cap.getCurrentPlayerMorph().getPlayerUUID());
            tag.m_128359_("PlayerMorphName", cap.getCurrentPlayerMorph().getPlayerName());
        }
        
        m_77762_(); // Save is dirty
    }

    public void loadPlayerData(UUID uuid, IMorphCapability cap) {
        CompoundTag tag = playerData.get(uuid);
        // Unknown players leave the capability unchanged. Fields missing from the tag are likewise
        // not reset on the capability.
        if (tag == null) return;

        if (tag.m_128441_("MorphType")) {
            ResourceLocation rl = ResourceLocation.m_135820_(tag.m_128461_("MorphType"));
if (rl == null) return;
EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
            // The variant is applied only when the type resolves, because the variant is built
            // against that type.
            if (type != null) {
                cap.setCurrentMorph(type);
                if (tag.m_128441_("Variant")) {
                    MorphVariant variant = new MorphVariant(type, tag.m_128469_("Variant"));
                    cap.setCurrentVariant(variant);
                }
            }
        }

        if (tag.m_128441_("PlayerMorphUUID")) {
            UUID playerUUID = tag.m_128342_("PlayerMorphUUID");
            String name = tag.m_128461_("PlayerMorphName");
            PlayerMorphData data = new PlayerMorphData(playerUUID, name);
            cap.setCurrentPlayerMorph(data);
        }
    }

    public static MorphSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(MorphSavedData::load, MorphSavedData::new, DATA_NAME);
    }
}
