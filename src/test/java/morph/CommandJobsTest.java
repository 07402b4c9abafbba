/*
 * Drives the /morph command through Main.run as one logged-in server player, then checks both the
 * reply text and the morph capability the command changed. Setup starts the game once, turns
 * online player lookup off so player morphs resolve offline, and registers a listener that cancels
 * Morph events while cancelMorphs is set. Before each test the menu is emptied, disabled mobs are
 * cleared, the LEGS slot is replaced, shifter is switched off and cancelling is turned off, so the
 * tests do not depend on running in a set order. After the class ends, the saved lookup setting is
 * put back.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1-8: the /morph chat commands, typed by the player in the host, and the refusals they rest on. */
class CommandJobsTest {

    /**
     * The one player every command runs as; the commands reach it as me, and player Dev resolves
     * to Main.PLAYER_UUID.
     */
    static ServerPlayer p;

    @BeforeAll
    static void start() {
        Main.startGame();
        p = Main.logIn();
        // The setting is saved before being switched off, so restore can put back whatever value
        // the config held.
        onlineLookup = Config.ONLINE_PLAYER_LOOKUP.get();
        Config.ONLINE_PLAYER_LOOKUP.set(false);
        // The listener is registered once for the whole class and reads cancelMorphs on each
        // event, so a test turns cancellation on just by setting the flag, and reset turns it off
        // again.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, MorphEvent.Morph.class, e -> {
            if (cancelMorphs) e.setCanceled(true);
        });
    }

    /**
     * Only transformRefusals sets this flag; the Morph listener reads it.
     */
    static boolean cancelMorphs;
    static boolean onlineLookup;

    @AfterAll
    static void restore() {
        Config.DISABLED_MOBS.set(List.of());
        Config.ONLINE_PLAYER_LOOKUP.set(onlineLookup);
        // Leaves the player's menu empty once the class has finished.
        Main.run("/morph me menu del all");
    }

    @BeforeEach
    void reset() {
        Main.run("/morph me menu del all");
        Config.DISABLED_MOBS.set(List.of());
        // Puts ItemStack.f_41583_ into the LEGS slot, replacing the Soul Belt that
        // transformRefusals equips, because the belt limits transforms to unlocked morphs.
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        cap().setShifter(false);
        cancelMorphs = false;
    }

    /**
     * Gives null when the capability is absent, so a missing capability makes the assertions fail
     * rather than pass quietly.
     */
    static IMorphCapability cap() {
        return p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    @Test
    void job1ShowsUsage() {
        // A target with no subcommand answers with the usage text, and that text also points to
        // the admin rules command.
        String out = Main.run("/morph Dev");
        assertTrue(out.startsWith("Usage: /morph <target> transform"), out);
        assertTrue(out.contains("Rules: /morphadmin hand"), out);
    }

    @Test
    void job2TransformsIntoMob() {
        assertEquals("Transformed into zombie", Main.run("/morph me transform zombie"));
        assertEquals(EntityType.f_20501_, cap().getCurrentMorph());
        assertTrue(cap().hasUnlocked(EntityType.f_20501_));
        // The capability read through Minecraft.m_91087_().f_91074_ must hold the same morph as
        // the server player's copy.
        assertEquals(EntityType.f_20501_, Minecraft.m_91087_().f_91074_
                .getCapability(MorphCapabilityProvider.MORPH_CAP).map(IMorphCapability::getCurrentMorph).orElse(null));

        // A trailing baby argument becomes an IsBaby true tag on the variant and shows as [Baby]
        // in the reply; the variant is then both current and unlocked.
        assertEquals("Transformed into minecraft:sheep [Baby]", Main.run("/morph me transform minecraft:sheep baby"));
        CompoundTag baby = new CompoundTag();
        baby.m_128379_("IsBaby", true);
        assertEquals(new MorphVariant(EntityType.f_20520_, baby), cap().getCurrentVariant());
        assertTrue(cap().hasUnlockedVariant(new MorphVariant(EntityType.f_20520_, baby)));

        // A mod mob also changes the player's stats: after morphing into soul_parazite, the
        // attribute value reads 2.0 and m_20206_ returns 0.4.
        Main.run("/morph me transform morphsofpkg:soul_parazite");
        assertEquals(2.0, p.m_21051_(Attributes.f_22281_).m_22135_());
        assertEquals(0.4F, p.m_20206_());
    }

    @Test
    void job3TransformsIntoPlayer() {
        assertEquals("Transformed into Dev", Main.run("/morph me transform player Dev"));
        assertEquals("Dev", cap().getCurrentPlayerMorph().getPlayerName());

        // With lookup off, an unknown name still morphs, using the name-based UUID of the bytes of
        // OfflinePlayer:Steve; the reply may carry text in front, so only its ending is checked.
        String out = Main.run("/morph me transform player Steve");
        assertTrue(out.endsWith("Transformed into Steve"), out);
        assertEquals("Steve", cap().getCurrentPlayerMorph().getPlayerName());
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)),
                cap().getCurrentPlayerMorph().getPlayerUUID());
        assertEquals("Steve", Minecraft.m_91087_().f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(c -> c.getCurrentPlayerMorph().getPlayerName()).orElse(null));
    }

    @Test
    void job4ClearsMorph() {
        Main.run("/morph me transform zombie");
        assertEquals("Morph cleared", Main.run("/morph me clear"));
        assertNull(cap().getCurrentMorph());
        Main.run("/morph me transform zombie");
        // A player transform with no name returns the player to their own form, which clears the
        // current mob morph.
        assertEquals("Transformed into the player", Main.run("/morph me transform player"));
        assertNull(cap().getCurrentMorph());
    }

    @Test
    void job5AddsMenuEntry() {
        // Adding a mob that is already in the menu is refused with a message instead of being
        // added twice.
        assertEquals("Added minecraft:cow to the menu", Main.run("/morph me menu add minecraft:cow"));
        assertTrue(cap().hasUnlocked(EntityType.f_20557_));
        assertEquals("minecraft:cow is already in the menu", Main.run("/morph me menu add minecraft:cow"));
        // The argument v=4 is stored in the variant tag as the int Variant with value 4.
        assertEquals("Added minecraft:sheep [v=4] to the menu", Main.run("/morph me menu add minecraft:sheep v=4"));
        CompoundTag v4 = new CompoundTag();
        v4.m_128405_("Variant", 4);
        assertTrue(cap().hasUnlockedVariant(new MorphVariant(EntityType.f_20520_, v4)));
        Main.run("/morph me menu add player Dev");
        assertTrue(cap().hasUnlockedPlayer(Main.PLAYER_UUID));
        // player with no name is rejected as an invalid mob id and unlocks nothing.
        assertEquals("Invalid mob id", Main.run("/morph me menu add player"));
        assertFalse(cap().hasUnlocked(EntityType.f_20532_));
    }

    @Test
    void job6UnlocksAllOfOneMod() {
        // Creeper is disabled first, so the bulk add has to skip it; the test expects two vanilla
        // types to stay locked, and soul_parazite, which sits outside the minecraft namespace, is
        // not added.
        Config.DISABLED_MOBS.set(List.of("minecraft:creeper"));
        String out = Main.run("/morph me menu add all minecraft");
        assertTrue(out.startsWith("Added from minecraft: "), out);
        assertTrue(cap().hasUnlocked(EntityType.f_20510_));
        assertTrue(cap().hasUnlocked(EntityType.f_20501_));
        assertFalse(cap().hasUnlocked(EntityType.f_20532_));
        assertFalse(cap().hasUnlocked(EntityType.f_20558_));
        assertFalse(cap().hasUnlocked(MorphEntities.SOUL_PARAZITE.get()));
        // A namespace that no mod owns is reported as not found.
        assertEquals("No mod found for nosuchmod", Main.run("/morph me menu add all nosuchmod"));
    }

    @Test
    void job7RemovesMenuEntries() {
        // Deleting the entry of the current morph clears the current morph as well.
        Main.run("/morph me transform minecraft:cow");
        assertEquals("Removed minecraft:cow from the menu", Main.run("/morph me menu del minecraft:cow"));
        assertFalse(cap().hasUnlocked(EntityType.f_20557_));
        assertNull(cap().getCurrentMorph());

        Main.run("/morph me menu add player Dev");
        assertEquals("Removed Dev from the menu", Main.run("/morph me menu del player Dev"));
        assertFalse(cap().hasUnlockedPlayer(Main.PLAYER_UUID));

        Main.run("/morph me menu add minecraft:pig");
        Main.run("/morph me menu add morphsofpkg:soul_parazite");
        // del all minecraft removes only the minecraft entries, here just the pig (the cow was
        // deleted earlier), and keeps soul_parazite.
        assertEquals("Removed from minecraft: 1 morphs", Main.run("/morph me menu del all minecraft"));
        assertEquals(Set.of(MorphEntities.SOUL_PARAZITE.get()), cap().getUnlockedMorphs());

        Main.run("/morph me menu add player Dev");
        // A plain del all clears mobs, players and variants together, including the variant that
        // this sheep transform unlocked, and it also clears the current morph.
        Main.run("/morph me transform minecraft:sheep v=2");
        assertEquals("Removed all morphs from the menu", Main.run("/morph me menu del all"));
        assertTrue(cap().getUnlockedMorphs().isEmpty());
        assertTrue(cap().getUnlockedPlayerMorphs().isEmpty());
        assertTrue(cap().getUnlockedVariants().isEmpty());
        assertNull(cap().getCurrentMorph());
    }

    @Test
    void job8ListsUnlockedMobs() {
        assertEquals("No morphs unlocked", Main.run("/morph me menu list"));
        Main.run("/morph me menu add minecraft:cow");
        String out = Main.run("/morph me menu list");
        // The list numbers each entry and shows its id in parentheses.
        assertTrue(out.contains("1. ") && out.contains("(minecraft:cow)"), out);
    }

    @Test
    void transformRefusals() {
        // notamob resolves to no entity type.
        assertEquals("Invalid mob id", Main.run("/morph me transform notamob"));
        Config.DISABLED_MOBS.set(List.of("minecraft:creeper"));
        assertEquals("This mob can't be morphed into", Main.run("/morph me transform creeper"));
        assertNull(cap().getCurrentMorph());

        Config.DISABLED_MOBS.set(List.of());
        // With a Soul Belt in the LEGS slot, only unlocked mobs can be used; the refusal leaves no
        // morph, and once the pig is unlocked the same command succeeds.
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        assertEquals("With the Soul Belt only unlocked morphs can be used", Main.run("/morph me transform minecraft:pig"));
        assertNull(cap().getCurrentMorph());
        Main.run("/morph me menu add minecraft:pig");
        assertEquals("Transformed into minecraft:pig", Main.run("/morph me transform minecraft:pig"));

        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        // A cancelled Morph event gives an empty reply and keeps the morph from the step before.
        cancelMorphs = true;
        assertEquals("", Main.run("/morph me transform minecraft:cow"));
        assertEquals(EntityType.f_20510_, cap().getCurrentMorph());

        // Two player lookups in a row run into a wait, so the second one is refused.
        Main.run("/morph me transform player Aaron");
        assertEquals("Please wait before the next lookup", Main.run("/morph me transform player Bella"));

        // A named target that is not online is refused, and an unknown subcommand fails while the
        // command is parsed.
        assertEquals("That player is not online", Main.run("/morph Nobody transform zombie"));
        assertTrue(Main.run("/morph me frobnicate").startsWith("Incorrect argument for command"));
    }
}
