package morph;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Events the mod posts on the Forge bus when a player morphs or leaves a morph.
 */
public final class MorphEvent {

    private MorphEvent() {}

    /**
     * Posted before a player morphs into a mob, while nothing has changed yet. Cancelling it stops
     * the morph.
     */
    @Cancelable
    public static class Morph extends PlayerEvent {
        private final EntityType<?> morphType;

        public Morph(Player player, EntityType<?> morphType) {
            super(player);
            this.morphType = morphType;
        }

        /** The mob type the player is about to become. */
        public EntityType<?> getMorphType() {
            return morphType;
        }
    }

    /** Posted when a player leaves a morph (logout, death revert). */
    public static class Demorph extends PlayerEvent {
        public Demorph(Player player) {
            super(player);
        }
    }
}
