// Stand-in for net.minecraft.server.players.GameProfileCache (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Profiles of the players this server has seen, by id. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new HashMap<>();

    /** add */
    public void m_11061_(GameProfile profile) {
        byId.put(profile.getId(), profile);
    }

    /** get(UUID) */
    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }
}
