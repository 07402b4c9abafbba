package morph.trait;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * A passive trait that a morph gives to the player wearing it. Traits are looked up per entity type
 * by MorphTraitHandler; every hook but getType does nothing unless a trait overrides it.
 */
public interface MorphTrait {

    /** Short id of the trait, e.g. "fire_immunity". */
    String getType();

    /** Called every player tick while the morph is worn. */
    default void onTick(Player player) {}

    /** Called once when the player morphs into a type with this trait. */
    default void onApply(Player player) {}

    /** Called once when the player leaves a type with this trait. */
    default void onRemove(Player player) {}

    /**
     * Called when the player takes damage. True means the damage is blocked.
     */
    default boolean onDamage(Player player, DamageSource source, float amount) {
        return false;
    }

    /** Called when the player attacks {@code target}. */
    default void onAttack(Player player, Entity target) {}
}
