package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.handler.MutantMorphPolicy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client side of the Mutant Monsters morphs: input marks the animation the body should play, and
 * the next animation tick plays it on the fake body through the mob's own {@code setAnimation}
 * ({@link ModdedMorphAnimationBridge#playExactAnimation}). The animations are the mob class's static
 * {@code *_ANIMATION} constants, looked up by name; a missing class, field or method makes the
 * mark a no-op.
 */
public final class MutantMonsterBridge {

    public static final String NAMESPACE = "mutantmonsters";

    private static final int ABILITY = 1;
    private static final int SECONDARY = 2;
    private static final int TELEPORT = 4;
    private static final int THROW = 8;

    /** Pending marks per player entity id, a bit set of the constants above. */
    private static final Map<Integer, Integer> PENDING = new ConcurrentHashMap<>();

    private MutantMonsterBridge() {
    }

    /** Plays what the marks ask for, then drops them; a non-mutant body only drops them. */
    public static void onTick(Player player, LivingEntity fake) {
        if (player == null || fake == null) {
            return;
        }
        Integer marks = PENDING.remove(player.m_19879_());
        if (marks == null || marks == 0 || !isMutantType(fake.m_6095_())) {
            return;
        }
        String path = morphPath(fake.m_6095_());
        if ((marks & TELEPORT) != 0) play(fake, "TELEPORT_ANIMATION");
        if ((marks & THROW) != 0) play(fake, "THROW_ANIMATION");
        if ((marks & SECONDARY) != 0) play(fake, secondaryAnimation(path));
        else if ((marks & ABILITY) != 0) play(fake, abilityAnimation(path));
    }

    public static void clearPlayer(int entityId) {
        PENDING.remove(entityId);
    }

    /** A mutantmonsters type whose path the policy counts as a mutant. */
    public static boolean isMutantType(EntityType<?> type) {
        if (type == null) {
            return false;
        }
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            return key != null && NAMESPACE.equals(key.m_135827_()) && MutantMorphPolicy.isMutant(key.m_135815_());
        } catch (Throwable t) {
            return false;
        }
    }

    /** The registry path of a mutantmonsters type; "" for anything else. */
    public static String morphPath(EntityType<?> type) {
        if (type == null) {
            return "";
        }
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            return key != null && NAMESPACE.equals(key.m_135827_()) ? key.m_135815_() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Mutant abilities must be on in the config, the path a mutant with an animation of that kind
     * ("ability" or "secondary"), and the player not a spectator.
     */
    public static boolean animationAllowed(Player player, String path, String kind) {
        if (player == null || player.m_5833_() || !MutantMorphPolicy.isMutant(path)) {
            return false;
        }
        try {
            if (!Config.MUTANT_MORPH_ABILITIES.get()) {
                return false;
            }
        } catch (Throwable ignored) {
            // An unreadable config counts as on, as in MutantMorphHandler.
        }
        String field = "secondary".equals(kind) ? secondaryAnimation(path) : abilityAnimation(path);
        return field != null;
    }

    public static void markAbilityPressed(int entityId, boolean secondary) {
        mark(entityId, secondary ? SECONDARY : ABILITY);
    }

    public static void markTeleportPressed(int entityId) {
        mark(entityId, TELEPORT);
    }

    /** The slot is chosen by the caller and sent to the server; the body only plays the throw. */
    public static void markThrowPressed(int entityId, int slot) {
        if (slot < 0) {
            return;
        }
        mark(entityId, THROW);
    }

    /** The held blocks of the player as last received from the server. */
    public static int[] heldSlots(UUID playerId) {
        return MutantHeldBlocksPacket.heldSlots(playerId);
    }

    private static void mark(int entityId, int bit) {
        PENDING.merge(entityId, bit, (a, b) -> a | b);
    }

    /** Animation constant of the plain ability key; null when the mob has none. */
    private static String abilityAnimation(String path) {
        if (path == null) return null;
        return switch (path) {
            case "mutant_zombie" -> "SLAM_GROUND_ANIMATION";
            case "mutant_skeleton" -> "MULTI_SHOT_ANIMATION";
            case "mutant_snow_golem" -> "THROW_ANIMATION";
            case "mutant_enderman" -> "SCREAM_ANIMATION";
            default -> null;
        };
    }

    /** Animation constant of the sneaking ability key; null when the mob has none. */
    private static String secondaryAnimation(String path) {
        if (path == null) return null;
        return switch (path) {
            case "mutant_zombie" -> "ROAR_ANIMATION";
            case "mutant_skeleton" -> "CONSTRICT_RIBS_ANIMATION";
            case "mutant_enderman" -> "TELESMASH_ANIMATION";
            default -> null;
        };
    }

    /** The named static animation on the body; a missing one leaves it as it is. */
    private static void play(LivingEntity fake, String fieldName) {
        if (fieldName != null) {
            ModdedMorphAnimationBridge.playExactAnimation(fake, fieldName);
        }
    }
}
