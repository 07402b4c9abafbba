/*
 * Checks morph behaviour that is triggered by game events rather than by commands: kill unlocks,
 * soul pickup while wearing the belt, a lethal hit ending the form, fire immunity and breathing or
 * drying out for water forms. All tests share one player that is logged in once. Before each test,
 * reset clears the morph menu, sets the race back to normal, empties the legs slot and passes
 * m_21233_'s value to m_21153_, so no test depends on the order they run in. Main.run takes a
 * command line and returns its text output, which the tests search or parse.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 68-81: what happens by itself while the player plays (kills, damage, water), through the game's events. */
class EventJobsTest {

    /**
     * The single player shared by all tests; it is set once in start and never reassigned here.
     */
    static ServerPlayer p;

    @BeforeAll
    static void start() {
        Main.startGame();
        p = Main.logIn();
    }

    @BeforeEach
    void reset() {
        // Emptying the menu and setting the race back to normal means a shifter race set in job68
        // cannot carry into another test.
        Main.run("/morph me menu del all");
        Main.run("/morphadmin race set Dev normal");
        // Clears the legs slot so a Soul Belt worn in job70 is not still worn by the next test.
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        p.m_21153_(p.m_21233_());
    }

    static IMorphCapability cap() {
        // orElse(null) means a missing capability shows up as a NullPointerException at the first
        // call made on the result.
        return p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    /**
     * The spawn command's output ends with the new entity's id after its last space; for output
     * ending in " 42" this returns "42", which the tests pass straight to the kill command.
     */
    static String spawnId(String type) {
        String out = Main.run("spawn " + type);
        return out.substring(out.lastIndexOf(' ') + 1);
    }

    @Test
    void job68KillUnlocksOnlyForShifters() {
        // The first kill happens under the normal race from reset and must unlock nothing.
        Main.run("kill " + spawnId("minecraft:pig"));
        assertFalse(cap().hasUnlocked(EntityType.f_20510_));

        // A second pig is spawned because the first one is already dead; only the shifter race
        // gets the unlock message, the unlock and some biomass.
        Main.run("/morphadmin race set Dev shifter");
        String out = Main.run("kill " + spawnId("minecraft:pig"));
        assertTrue(out.contains("New morph unlocked"), out);
        assertTrue(cap().hasUnlocked(EntityType.f_20510_));
        assertTrue(BiomassHandler.getBiomass(p) > 0);
    }

    @Test
    void job70BeltWearerCollectsSouls() {
        // SoulStore is not cleared by reset, so the test compares against the count taken before
        // the kill.
        int before = SoulStore.total(p);
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        Main.run("kill " + spawnId("minecraft:cow"));
        assertEquals(before + 1, SoulStore.total(p));
    }

    @Test
    void job75LethalHitRevertsTheMorph() {
        Main.run("/morph me transform minecraft:zombie");
        // The form is worn and a small value is set first; the 50 hit must then leave the player
        // alive, 2 below m_21233_'s value, with no form and without the zombie unlock.
        p.m_21153_(5f);
        p.m_6469_(p.m_269291_().m_269264_(), 50f);
        assertTrue(p.m_6084_());
        assertEquals(p.m_21233_() - 2f, p.m_21223_());
        assertNull(cap().getCurrentMorph());
        assertFalse(cap().hasUnlocked(EntityType.f_20501_));
    }

    @Test
    void job81FireImmuneMorphTakesNoFireDamage() {
        Main.run("/morph me transform minecraft:blaze");
        // One tick lets the blaze form take effect before the baseline is read.
        Main.run("tick");
        float health = p.m_21223_();
        p.m_6469_(p.m_269291_().m_269549_(), 4f);
        assertEquals(health, p.m_21223_());

        Main.run("/morph me clear");
        // Twenty ticks after clearing the form, the same 4 fire hit must now lower the value.
        Main.run("tick 20");
        p.m_6469_(p.m_269291_().m_269549_(), 4f);
        assertTrue(p.m_21223_() < health);
    }

    @Test
    void job81WaterMorphBreathesUnderWater() {
        Main.run("/morph me transform minecraft:cod");
        BlockPos feet = p.m_20183_();
        // The same block state is placed at the feet and one block above so the whole body counts
        // as in it; finally puts the other state back at both spots so no later test starts there.
        p.m_9236_().m_7731_(feet, Blocks.f_49990_.m_49966_(), 3);
        p.m_9236_().m_7731_(feet.m_7494_(), Blocks.f_49990_.m_49966_(), 3);
        try {
            Main.run("tick 2");
            assertTrue(p.m_20069_());
            assertTrue(p.m_21023_(MobEffects.f_19608_));
        } finally {
            p.m_9236_().m_7731_(feet, Blocks.f_50016_.m_49966_(), 3);
            p.m_9236_().m_7731_(feet.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void job81WaterMorphDriesOutOnLand() {
        Main.run("/morph me transform minecraft:cod");
        // After 299 ticks on land the counter reads 299 and nothing has been lost yet; the 300th
        // tick is the one that takes 2.
        Main.run("tick 299");
        float health = p.m_21223_();
        assertEquals(299, MorphCommonEventHandler.getAquaticLandTicks(p.m_20148_())); // the client's bubbles
        Main.run("tick");
        assertEquals(health - 2f, p.m_21223_());
        // Clears the cod form so its land counter does not carry into later tests.
        Main.run("/morph me clear");
    }
}
