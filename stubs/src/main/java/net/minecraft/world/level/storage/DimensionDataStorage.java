// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Keeps a level's saved data by name. Saving writes each dirty entry to its compound tag,
 * held in memory in place of the level's data folder; a later load reads it back from there.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    /** computeIfAbsent: the loaded instance, else one read from the saved tag, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? load.apply(tag.m_128469_("data")) : factory.get();
            cache.put(name, data);
        }
        return data;
    }

    /** save: writes every dirty entry and marks it clean. */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data.m_77764_()) {
                CompoundTag tag = new CompoundTag();
                tag.m_128365_("data", data.m_7176_(new CompoundTag()));
                saved.put(name, tag);
                data.m_77760_(false);
            }
        });
    }
}
