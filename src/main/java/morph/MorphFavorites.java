package morph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A player's favourite morphs: mob types by registry id and player morphs by UUID. Both kinds share
 * one limit. Sets keep insertion order, which is the order of the favourites radial menu.
 */
public class MorphFavorites {

    /** Most favourites, mobs and players together: four pages of the radial menu. */
    public static final int MAX_FAVORITES = 32;

    public enum FavoriteResult { ADDED, REMOVED, LIMIT_REACHED }

    private final Set<ResourceLocation> favoriteMobs = new LinkedHashSet<>();
    private final Set<UUID> favoritePlayers = new LinkedHashSet<>();

    /**
     * Removes the type when it is a favourite, otherwise adds it unless the limit is reached. A type
     * without a registry id cannot be stored and counts as removed.
     */
    public FavoriteResult toggleFavorite(EntityType<?> type) {
        ResourceLocation id = keyOf(type);
        if (id == null) return FavoriteResult.REMOVED;
        if (favoriteMobs.remove(id)) return FavoriteResult.REMOVED;
        if (isFull()) return FavoriteResult.LIMIT_REACHED;
        favoriteMobs.add(id);
        return FavoriteResult.ADDED;
    }

    /** Same as for types, keyed by the player's UUID. */
    public FavoriteResult toggleFavorite(PlayerMorphData data) {
        if (data == null || data.getPlayerUUID() == null) return FavoriteResult.REMOVED;
        if (favoritePlayers.remove(data.getPlayerUUID())) return FavoriteResult.REMOVED;
        if (isFull()) return FavoriteResult.LIMIT_REACHED;
        favoritePlayers.add(data.getPlayerUUID());
        return FavoriteResult.ADDED;
    }

    public void clearFavorites() {
        favoriteMobs.clear();
        favoritePlayers.clear();
    }

    public boolean isFavorite(EntityType<?> type) {
        ResourceLocation id = keyOf(type);
        return id != null && favoriteMobs.contains(id);
    }

    public boolean isFavorite(PlayerMorphData data) {
        return data != null && favoritePlayers.contains(data.getPlayerUUID());
    }

    /** A read-only copy. */
    public Set<ResourceLocation> getFavoriteMobs() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(favoriteMobs));
    }

    /** A read-only copy. */
    public Set<UUID> getFavoritePlayers() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(favoritePlayers));
    }

    /** Adds without the limit check; for loading and syncing saved favourites. */
    public void addFavoriteUnchecked(EntityType<?> type) {
        ResourceLocation id = keyOf(type);
        if (id != null) favoriteMobs.add(id);
    }

    /** Adds without the limit check; for loading and syncing saved favourites. */
    public void addFavoriteUnchecked(UUID uuid) {
        if (uuid != null) favoritePlayers.add(uuid);
    }

    private boolean isFull() {
        return favoriteMobs.size() + favoritePlayers.size() >= MAX_FAVORITES;
    }

    private static ResourceLocation keyOf(EntityType<?> type) {
        return type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
    }
}
