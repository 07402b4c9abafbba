/*
 * Checks how MorphRestrictions decides whether a morph may do a given Kind of action. config
 * builds Settings from a master flag, a default kind list and per-mob rule lines, withPersonal
 * lays a player's own lines on top, and restricted answers per mob id and Kind. The tests trace
 * precedence, accepted id forms, the hand-less flag, tolerant parsing and the canonical form
 * written back by format and formatPersonal.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The restriction rules behind /morphadmin restrictions (job 27). */
class MorphRestrictionsTest {

    @Test
    void personalToggleBeatsBaseAndDefaults() {
        // Crafting is a default and the wildcard rule adds block_break for every mob. The
        // ender_dragon line turns crafting off and flight on for that mob only, so zombie keeps
        // both of the restrictions above.
        MorphRestrictions.Settings s = MorphRestrictions.config(true, List.of("crafting"),
                List.of("ender_dragon=+flight,-crafting", "*=+block_break"));
        assertFalse(s.restricted("minecraft:ender_dragon", MorphRestrictions.Kind.CRAFTING));
        // The bare upper-case id reaches the same rule as the namespaced one.
        assertTrue(s.restricted("ENDER_DRAGON", MorphRestrictions.Kind.FLIGHT));
        assertTrue(s.restricted("minecraft:zombie", MorphRestrictions.Kind.CRAFTING));
        assertTrue(s.restricted("minecraft:zombie", MorphRestrictions.Kind.BLOCK_BREAK));

        // The personal line beats the wildcard +block_break for zombie, and formatPersonal returns
        // only the personal lines, written with the full namespaced id.
        MorphRestrictions.Settings mine = MorphRestrictions.withPersonal(s, List.of("minecraft:zombie=-block_break"));
        assertFalse(mine.restricted("minecraft:zombie", MorphRestrictions.Kind.BLOCK_BREAK));
        assertEquals(List.of("minecraft:zombie=-block_break"), MorphRestrictions.formatPersonal(mine));
    }

    @Test
    void handlessMorphsLoseHandMovesUnlessAllowed() {
        MorphRestrictions.Settings s = MorphRestrictions.config(true, List.of(), List.of("slime=-item_use"));
        // The third argument marks the morph as hand-less. Crafting is then restricted though no
        // rule names it, while flight is not counted as a hand move.
        assertTrue(s.restricted("minecraft:blaze", MorphRestrictions.Kind.CRAFTING, true));
        assertFalse(s.restricted("minecraft:blaze", MorphRestrictions.Kind.FLIGHT, true));
        // An explicit -item_use rule for slime lifts the hand-less ban.
        assertFalse(s.restricted("minecraft:slime", MorphRestrictions.Kind.ITEM_USE, true));
        // With the first config flag false, neither the default list nor the hand-less ban
        // restricts anything.
        assertFalse(MorphRestrictions.config(false, List.of("crafting"), List.of())
                .restricted("minecraft:blaze", MorphRestrictions.Kind.CRAFTING, true));
    }

    @Test
    void parsingSkipsCommentsAndUnknownKinds() {
        // The comment line is skipped, and the bare line "flying" joins the defaults as FLIGHT.
        // The unknown kind on pig and the unknown extra entry "bogus" are dropped, and the aliases
        // mine and trade become block_break and entity_interact.
        MorphRestrictions.Layer layer = MorphRestrictions.parseLayer(
                List.of("# note", "flying", "pig=+nonsense", "cow=+mine,-trade"), List.of("bogus"));
        assertEquals(java.util.Set.of(MorphRestrictions.Kind.FLIGHT), layer.defaults());
        assertEquals(List.of("minecraft:cow=+block_break,-entity_interact"), MorphRestrictions.format(layer));
        assertNull(MorphRestrictions.kindOf("swim"));
        // mobId trims, lower-cases and turns "all" into the wildcard.
        assertEquals("*", MorphRestrictions.mobId(" All "));
    }
}
