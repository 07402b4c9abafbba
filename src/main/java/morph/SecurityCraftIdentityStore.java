package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which player's form each player wears, for the SecurityCraft owner disguise ("scOwner"): a
 * player in a block owner's form may act on that owner's blocks. Registered whenever a player
 * morph is put on or taken off, and kept in step over a session by {@link ScOwnerHandler}.
 */
public final class SecurityCraftIdentityStore {

    private SecurityCraftIdentityStore() {}

    /** Worn player form per player UUID. */
    private static final Map<UUID, PlayerMorphData> IDENTITIES = new ConcurrentHashMap<>();

    /** Records the player form the player now wears; null clears it. */
    public static void registerMorphIdentity(UUID player, PlayerMorphData disguise) {
        if (player == null) return;
        if (disguise == null) {
            IDENTITIES.remove(player);
        } else {
            IDENTITIES.put(player, disguise);
        }
    }

    /** The player form the player wears, or null. */
    public static PlayerMorphData getMorphIdentity(UUID player) {
        return player == null ? null : IDENTITIES.get(player);
    }
}
