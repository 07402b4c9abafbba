/*
 * Calls the mod's policy helpers directly, without starting the game, and pins their results for
 * fixed inputs. The helpers covered are ability routing, HUD cooldown keys and rows, breath cones,
 * hostility, shifter rolls, carrying and hold anchors, squeeze fitting and attack-speed overrides.
 * The tests share no state, so they can run in any order. The expected values record edge cases
 * such as null, NaN, negative, oversized and empty inputs.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Ability key routing, HUD rows and the policies behind abilities, carrying and hostility (jobs 10, 53, 79, 86-94, 99). */
class MorphAbilityRulesTest {

    @Test
    void abilityKeyReachesOnlyMorphsWithAnAbility() {
        assertTrue(MorphAbilityRouting.hasActiveAbility("minecraft", "blaze"));
        assertFalse(MorphAbilityRouting.hasActiveAbility("minecraft", "pig"));
        // A non-minecraft namespace counts as having an ability for any path, while a null
        // namespace is refused.
        assertTrue(MorphAbilityRouting.hasActiveAbility("somemod", "anything"));
        assertFalse(MorphAbilityRouting.hasActiveAbility(null, "blaze"));
    }

    @Test
    void hudCooldownKeysAreTheKeysTheServerSets() {
        // The server keys a Pokemon by the species read from the variant, whatever its spelling.
        assertEquals("pokemon:pikachu", MorphAbilityRouting.pokemonCooldownKey(" Pikachu "));
        // The two-argument form with true must equal the one-argument key plus ":skill", so a
        // cobblemon: prefix on the species is dropped as well.
        assertEquals(MorphAbilityRouting.pokemonCooldownKey("cobblemon:pikachu", true),
                MorphAbilityRouting.pokemonCooldownKey("pikachu") + ":skill");
        assertEquals(List.of("lich", "lich:clones"), MorphAbilityRouting.cooldownKeys("lich"));
        assertEquals(List.of(HydraAbilityHelper.BREATH_COOLDOWN_KEY, HydraAbilityHelper.FIRE_COOLDOWN_KEY),
                MorphAbilityRouting.cooldownKeys("hydra"));
        assertEquals(List.of("ice_dragon", "ice_dragon:wingblast", "dragon_breath_stream"),
                MorphAbilityRouting.cooldownKeys("ice_dragon"));
        // "Blaze" yields the lower-cased path plus its Pokemon key and Pokemon skill key, giving
        // three keys.
        assertEquals(List.of("blaze", "pokemon:blaze", "pokemon:blaze:skill"), MorphAbilityRouting.cooldownKeys("Blaze"));
    }

    @Test
    void hudRowsFollowTheMorphKind() {
        String tf = "twilightforest";
        // With the same three flags set, night_fury gets two rows and flightmare three, so the
        // species decides beyond the flags. A plain cow gets none.
        assertEquals(2, MorphAbilityRouting.hudRowCount(DragonMorphPolicy.BERK_NS, "night_fury", true, true, true, false));
        assertEquals(3, MorphAbilityRouting.hudRowCount(DragonMorphPolicy.BERK_NS, "flightmare", true, true, true, false));
        assertEquals(2, MorphAbilityRouting.hudRowCount("cobblemon", "pokemon", false, false, false, false));
        assertEquals(2, MorphAbilityRouting.hudRowCount(tf, "lich", false, false, false, false));
        assertEquals(2, MorphAbilityRouting.hudRowCount(tf, "hydra", false, false, false, false));
        assertEquals(3, MorphAbilityRouting.hudRowCount(tf, "alpha_yeti", false, false, false, false));
        assertEquals(1, MorphAbilityRouting.hudRowCount("minecraft", "ghast", false, false, false, false));
        assertEquals(0, MorphAbilityRouting.hudRowCount("minecraft", "cow", false, false, false, false));
    }

    @Test
    void breathHitsOnlyInsideTheConeAndRange() {
        // In these cases the first three values act as a direction, the next three as the target
        // offset, and the last as the range. At distance 1, a target 29 degrees off the axis is
        // inside and one 31 degrees off is outside, so the half-angle lies between them. A target
        // 11 away exceeds a range of 10, and a zero direction never hits.
        assertTrue(MorphAbilityRouting.inBreathCone(0, 0, 1, 0, 0, 5, 10));
        double r29 = Math.toRadians(29), r31 = Math.toRadians(31);
        assertTrue(MorphAbilityRouting.inBreathCone(0, 0, 2, Math.sin(r29), 0, Math.cos(r29), 10));
        assertFalse(MorphAbilityRouting.inBreathCone(0, 0, 2, Math.sin(r31), 0, Math.cos(r31), 10));
        assertFalse(MorphAbilityRouting.inBreathCone(0, 0, 1, 0, 0, 11, 10));
        assertFalse(MorphAbilityRouting.inBreathCone(0, 0, 0, 0, 0, 5, 10));
        // A NaN input falls back to 60 stream ticks, while 3 gives 160.
        assertEquals(60, MorphAbilityRouting.dragonStreamTicks(Float.NaN));
        assertEquals(160, MorphAbilityRouting.dragonStreamTicks(3f));
    }

    @Test
    void hostileModeDecidesWhoLeavesAMorphAlone() {
        // The mode is trimmed and matched case-insensitively, as " OFF " and "All" show. Null
        // behaves like "hostile": in these cases the result follows the first boolean.
        assertTrue(MorphHostilePolicy.shouldNotTarget("hostile", true, true));
        assertFalse(MorphHostilePolicy.shouldNotTarget("hostile", false, true));
        assertFalse(MorphHostilePolicy.shouldNotTarget(" OFF ", true, true));
        assertTrue(MorphHostilePolicy.shouldNotTarget("All", false, false));
        assertTrue(MorphHostilePolicy.shouldNotTarget(null, true, true));
        assertFalse(MorphHostilePolicy.shouldNotTarget(null, false, true));
    }

    @Test
    void shifterRollFollowsTheClampedChance() {
        // A roll succeeds only when the draw is strictly below the chance, so 0.29 passes and 0.3
        // fails against 0.3. A chance of 5.0 is clamped, so 0.999 still passes, and a NaN chance
        // fails even a draw of 0.0.
        assertTrue(ShifterPolicy.roll(0.29, 0.3));
        assertFalse(ShifterPolicy.roll(0.3, 0.3));
        assertTrue(ShifterPolicy.roll(0.999, 5.0));
        assertFalse(ShifterPolicy.roll(0.0, Double.NaN));
        assertEquals("undecided", ShifterPolicy.describe(true, false));
        assertEquals("normal", ShifterPolicy.describe(false, true));
    }

    @Test
    void carriersGripAndHoldTheirPrey() {
        // A negative size still gives a capacity of 1, and a size of 2 gives 3. A null type cannot
        // grab.
        assertEquals(1, MorphCarryRules.carryCapacity(-3));
        assertEquals(3, MorphCarryRules.carryCapacity(2));
        assertTrue(CarryCarriers.canGrab(EntityType.f_20565_));
        assertEquals(CarryCarriers.Grip.MOUTH, CarryCarriers.grip(EntityType.f_20565_));
        assertFalse(CarryCarriers.canGrab(EntityType.f_20510_));
        assertFalse(CarryCarriers.canGrab(null));

        // A dragon with a model size takes small prey in its jaws, bigger prey in the first claw seat.
        List<MorphHoldAnchors.Anchor> small = MorphHoldAnchors.anchors(MorphHoldAnchors.Kind.DRAGON,
                2f, 2f, 10f, 0.5, 0.5, false, 0, 0);
        assertEquals(MorphHoldAnchors.Part.MOUTH, MorphHoldAnchors.chooseDragonHold(small).part());
        List<MorphHoldAnchors.Anchor> big = MorphHoldAnchors.anchors(MorphHoldAnchors.Kind.DRAGON,
                2f, 2f, 10f, 3, 3, false, 0, 0);
        assertEquals(MorphHoldAnchors.Part.FORE_CLAW, MorphHoldAnchors.chooseDragonHold(big).part());
        // Seats are picked by size tier; prey too big for every seat still gets the biggest seat.
        assertEquals(MorphHoldAnchors.Part.HIND_CLAW, MorphHoldAnchors.chooseHold(big,
                MorphHoldAnchors.preySize(3f, 3f), MorphHoldAnchors.preferredTier(MorphHoldAnchors.Kind.DRAGON)).part());
        assertEquals(MorphHoldAnchors.Part.MOUTH, MorphHoldAnchors.chooseHold(small,
                MorphHoldAnchors.preySize(0.5f, 0.5f), MorphHoldAnchors.preferredTier(MorphHoldAnchors.Kind.DRAGON)).part());
        // A HAND kind with 4 by 4 prey still resolves to the HAND seat, and an empty anchor list
        // returns null rather than throwing.
        List<MorphHoldAnchors.Anchor> hand = MorphHoldAnchors.anchors(MorphHoldAnchors.Kind.HAND,
                1f, 3f, 0f, 4, 4, false, 0, 0);
        assertEquals(MorphHoldAnchors.Part.HAND, MorphHoldAnchors.chooseHold(hand, MorphHoldAnchors.preySize(4f, 4f),
                MorphHoldAnchors.preferredTier(MorphHoldAnchors.Kind.HAND)).part());
        assertNull(MorphHoldAnchors.chooseHold(List.of(), 0, 0));
    }

    @Test
    void squeezeTakesTheLeastStepThatFits() {
        // The first index whose flag is true is chosen, which is 2 here. With no true flag, or a
        // null array, step 4 is used.
        assertEquals(2, MorphClipFit.chooseSqueeze(new boolean[] {false, false, true, true, true}));
        assertEquals(4, MorphClipFit.chooseSqueeze(new boolean[] {false, false, false, false, false}));
        assertEquals(4, MorphClipFit.chooseSqueeze(null));
        // These cases pin a midpoint of 2.0 between 3.4 and 0.6 at 0.5, a width of 0.4 kept when
        // the start is already below 0.6, and a height held at 0.6 for a factor of 7.
        assertEquals(2.0, MorphClipFit.widthAt(3.4f, 0.6f, 0.5), 1e-6);
        assertEquals(0.4, MorphClipFit.widthAt(0.4f, 0.6f, 1.0), 1e-6);
        assertEquals(0.6, MorphClipFit.heightAt(4f, 0.6f, 7.0), 1e-6);
        // The hold step chosen from the same flags gives a lift of 0.5, while all-false flags give
        // no lift.
        assertEquals(0.5, MorphClipFit.holdLift(MorphClipFit.chooseHoldStep(new boolean[] {false, false, true, true, true})));
        assertEquals(0.0, MorphClipFit.holdLift(MorphClipFit.chooseHoldStep(new boolean[5])));
    }

    @Test
    void attackSpeedOverrideOrder() {
        // The merged list applies warden's 2.5, boss's own 0.8 and the mymod:* wildcard's 2 to
        // other mymod ids. Iron golem resolves case-insensitively to 1.0 from an entry the merge
        // supplies. An unlisted id keeps its base speed, except that a base of 0 becomes 4.0.
        List<String> merged = MorphAttackSpeed.mergedOverrides(List.of("minecraft:warden=2.5", "mymod:boss=0.8", "mymod:*=2"));
        assertEquals(2.5, MorphAttackSpeed.resolve("minecraft:warden", 4.0, merged));
        assertEquals(1.0, MorphAttackSpeed.resolve("Minecraft:Iron_Golem", 4.0, merged));
        assertEquals(0.8, MorphAttackSpeed.resolve("mymod:boss", 4.0, merged));
        assertEquals(2.0, MorphAttackSpeed.resolve("mymod:imp", 4.0, merged));
        assertEquals(3.0, MorphAttackSpeed.resolve("minecraft:zombie", 3.0, merged));
        assertEquals(4.0, MorphAttackSpeed.resolve("minecraft:zombie", 0.0, merged));
        // A non-numeric value, a negative value and an entry with no value are all ignored, so the
        // base of 3.0 is kept.
        assertEquals(3.0, MorphAttackSpeed.resolve("other:x", 3.0, List.of("other:x=fast", "other:x=-1", "other:x")));
    }
}
