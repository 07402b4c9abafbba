/*
 * Checks that BeltCategories has loaded its belt category data and maps form ids to belt power
 * ids: warden to the echo shard ability, cod to heart_of_the_sea in the aquatic category, and a
 * pig to no power at all.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The shipped belt_categories.json as BeltCategories reads it (belt and power gates, job 100). */
class BeltCategoriesTest {

    @Test
    void mapsFormsToTheirBeltPowers() {
        assertTrue(BeltCategories.loaded());
        // The power id is resolved back through AbsorbedAbility.byPath, so the id must match an
        // ability path exactly.
        assertEquals(AbsorbedAbility.ECHO_SHARD, AbsorbedAbility.byPath(BeltCategories.powerIdFor("warden")));
        assertEquals("heart_of_the_sea", BeltCategories.powerIdFor("minecraft:cod"));
        assertEquals("aquatic", BeltCategories.categoryFor("minecraft:cod"));
        // Ids from other namespaces resolve as well, here a red_dragon id and a mutant zombie id.
        assertEquals("dragon_breath", BeltCategories.powerIdFor("somemod:red_dragon"));
        assertEquals("mutant_chemical_x", BeltCategories.powerIdFor("mutantmonsters:mutant_zombie"));
        assertNull(BeltCategories.powerIdFor("minecraft:pig"));
    }
}
