/*
 * Exercises the mod's items, entities and creative tab inside one running game, checking chat
 * output, inventory contents and world entities after each action. A single player is logged in
 * once and shared by every test, so the per-test reset puts it back to a shifter with no morph, no
 * belt requirement and empty hands and inventory, and tidy removes every other entity afterwards.
 * Helpers spawn entities by command and read back the new id, collect live parasites or bosses by
 * scanning the player's level, and post an interact event while capturing only the messages that
 * event produced. Tests that assert exact parasite or boss counts clear leftovers before they
 * spawn.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import morph.boss.SoulParaziteEntity;
import morph.boss.TransformingVillagerEntity;
import net.minecraft.client.main.Main;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 59-67: the mod's items, entities and creative tab, used as the game uses them. */
class ItemEntityJobsTest {

    /**
     * The player returned by Main.logIn. Every test changes it, so only the reset before each test
     * keeps the tests independent of one another.
     */
    static ServerPlayer p;

    @BeforeAll
    static void start() {
        Main.startGame();
        p = Main.logIn();
    }

    @BeforeEach
    void reset() {
        // The morph is cleared and the shifter race is forced, so transform commands in a test are
        // not refused by a race left over from another test.
        Main.run("/morph me clear");
        Main.run("/morphadmin race set Dev shifter");
        // The belt requirement is global state. It is switched off here, and the belt test turns
        // it on only inside a try block whose finally turns it off again.
        SoulBelt.setRequired(false);
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        p.m_150109_().f_35974_.replaceAll(s -> ItemStack.f_41583_);
        Main.run("tick");
    }

    @AfterEach
    void tidy() {
        // Identity comparison keeps only the shared player. Spawned parasites, villagers and
        // bosses are removed so they cannot skew the next test's exact counts.
        for (Entity e : p.m_284548_().m_8583_()) {
            if (e != p) e.m_146870_();
        }
        Main.run("tick");
    }

    /**
     * Returns null when the capability is absent, so a missing capability shows up as a
     * NullPointerException where the result is used.
     */
    static IMorphCapability cap() {
        return p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    /**
     * Takes the id from the text after the last space in the spawn command's output and looks it
     * up in the player's level. Output ending in "42" gives id 42. If the output has no space, the
     * whole output is parsed. A non-numeric ending throws NumberFormatException.
     */
    static Entity spawn(String type) {
        String out = Main.run("spawn " + type);
        return p.m_9236_().m_6815_(Integer.parseInt(out.substring(out.lastIndexOf(' ') + 1)));
    }

    /**
     * Keeps only parasites for which the m_213877_ check is false. Tests assert on the size of
     * this list, so stale parasites must be cleared first.
     */
    static List<SoulParaziteEntity> parasites() {
        List<SoulParaziteEntity> out = new ArrayList<>();
        for (Entity e : p.m_284548_().m_8583_()) {
            if (e instanceof SoulParaziteEntity s && !s.m_213877_()) out.add(s);
        }
        return out;
    }

    /**
     * Clears every parasite this scan finds, then runs one tick, so a test starts counting from
     * zero.
     */
    static void clearParasites() {
        parasites().forEach(Entity::m_146870_);
        Main.run("tick");
    }

    /**
     * The message count is recorded before posting, so only the lines added by this main-hand
     * interaction are joined, one per line. If nothing was sent, the result is an empty string.
     */
    static String interact(Entity target) {
        int seen = p.getReceivedMessages().size();
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, target));
        return String.join("\n", p.getReceivedMessages().subList(seen, p.getReceivedMessages().size())
                .stream().map(c -> c.getString()).toList());
    }

    @Test
    void job59BeltEquipsByUseAndItsRemovalDemorphsWhenRequired() {
        // After use, the test expects the belt in the legs slot and an empty main hand, so using
        // the belt must move the stack rather than leave a copy in the hand.
        Main.run("give morphsofpkg:soul_belt");
        Main.run("use");
        assertTrue(MorphItems.isSoulBelt(p.m_6844_(EquipmentSlot.LEGS)));
        assertTrue(p.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
        // The mod's advancement is made (here, or at an earlier test's belt): its criterion is granted already.
        Advancement family = p.m_20194_().m_129889_().m_136041_(new ResourceLocation("morphsofpkg", "welcome_the_family"));
        assertFalse(p.m_8960_().m_135988_(family, "worn"));

        // Setting the requirement inside try lets the finally clear it even when an assertion
        // fails, so later tests never run with the belt gate on.
        SoulBelt.setRequired(true);
        try {
            Main.run("/morph me transform minecraft:zombie");
            assertEquals(EntityType.f_20501_, cap().getCurrentMorph());
            // Once the belt is gone, the next tick must clear the morph and say so. The tick
            // output is passed as the failure message, so a mismatch shows what was printed.
            p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
            String out = Main.run("tick");
            assertTrue(out.contains("Soul Belt removed, morph cleared"), out);
            assertNull(cap().getCurrentMorph());
        } finally {
            SoulBelt.setRequired(false);
        }
    }

    @Test
    void job57CapsuleTooltipShowsTheHuntDelayWithShift() {
        clearParasites();
        SoulParaziteEntity parasite = (SoulParaziteEntity) spawn("morphsofpkg:soul_parazite");
        // With 1800 loose ticks stored, the shift tooltip must end in "Hunts again in 0:30", while
        // the plain tooltip shows only the name and contents line.
        parasite.setLooseTicks(1800);
        Main.run("give minecraft:glass_bottle");
        Main.run("useon " + parasite.m_19879_());
        assertEquals("Tooltip: Soul Capsule | Holds a Soul Parasite", Main.run("tooltip"));
        assertEquals("Tooltip: Soul Capsule | Holds a Soul Parasite | Hunts again in 0:30", Main.run("tooltip shift"));
    }

    @Test
    void job60BottleCapturesTheParasite() {
        clearParasites();
        SoulParaziteEntity parasite = (SoulParaziteEntity) spawn("morphsofpkg:soul_parazite");
        // The distinctive value 600 lets the test confirm that the capsule's TAG_OUTSIDE entry
        // carries the parasite's loose ticks unchanged.
        parasite.setLooseTicks(600);
        // Three bottles show that a capture uses exactly one. Two stay in the hand, and the filled
        // capsule is found by searching the inventory list for SOUL_CAPSULE.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_, 3));
        String out = interact(parasite);
        assertTrue(out.contains("Captured a"), out);
        assertTrue(parasite.m_213877_());
        assertEquals(2, p.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        ItemStack filled = p.m_150109_().f_35974_.stream()
                .filter(s -> s.m_150930_(MorphItems.SOUL_CAPSULE.get())).findFirst().orElseThrow();
        assertTrue(SoulCapsuleItem.hasParasite(filled));
        assertEquals(600, filled.m_41783_().m_128451_(SoulCapsuleItem.TAG_OUTSIDE));

        SoulParaziteEntity second = (SoulParaziteEntity) spawn("morphsofpkg:soul_parazite");
        // Holding the already filled capsule against a second parasite must be refused with a
        // message and must leave that parasite in the world.
        p.m_21008_(InteractionHand.MAIN_HAND, filled);
        out = interact(second);
        assertTrue(out.contains("This capsule is already full"), out);
        assertFalse(second.m_213877_());
        clearParasites();
    }

    @Test
    void job61FilledCapsuleReleasesOnABlockFace() {
        clearParasites();
        SoulParaziteEntity parasite = (SoulParaziteEntity) spawn("morphsofpkg:soul_parazite");
        parasite.setLooseTicks(900);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));
        interact(parasite);
        Main.run("tick");
        ItemStack filled = p.m_150109_().f_35974_.stream()
                .filter(s -> s.m_150930_(MorphItems.SOUL_CAPSULE.get())).findFirst().orElseThrow();
        p.m_21008_(InteractionHand.MAIN_HAND, filled);
        // The hit is on the top face of block (5,63,5) at point (5.5,64,5.5). The released
        // parasite is expected at x 5.5 and y 64.1, with its 900 loose ticks restored and an empty
        // bottle back in hand.
        BlockPos floor = new BlockPos(5, 63, 5);
        // The message count is taken before the use, so only messages from this release are
        // searched for the release text.
        int seen = p.getReceivedMessages().size();
        filled.m_41720_().m_6225_(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(5.5, 64, 5.5), Direction.UP, floor, false)));
        assertTrue(p.getReceivedMessages().subList(seen, p.getReceivedMessages().size()).stream()
                .anyMatch(c -> c.getString().contains("The soul was set free")));
        List<SoulParaziteEntity> now = parasites();
        assertEquals(1, now.size());
        assertEquals(5.5, now.get(0).m_20185_());
        // Y is compared within 1e-9 to allow for floating-point rounding in the spawn height,
        // while x must match exactly.
        assertEquals(64.1, now.get(0).m_20186_(), 1e-9);
        assertEquals(900, now.get(0).getLooseTicks());
        assertTrue(p.m_21120_(InteractionHand.MAIN_HAND).m_150930_(Items.f_42590_));
        clearParasites();
    }

    @Test
    void job62SpawnEggUsedOnABlockSpawnsTheBoss() {
        bosses().forEach(Entity::m_146870_);
        Main.run("tick");
        // Two eggs let the test see that one is used up. The boss is expected at y 64.0, on top of
        // the clicked block at y 63, and at stage 0.
        ItemStack egg = new ItemStack(MorphItems.TRANSFORMING_VILLAGER_SPAWN_EGG.get(), 2);
        p.m_21008_(InteractionHand.MAIN_HAND, egg);
        egg.m_41720_().m_6225_(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(8.5, 64, 8.5), Direction.UP, new BlockPos(8, 63, 8), false)));
        List<TransformingVillagerEntity> now = bosses();
        assertEquals(1, now.size());
        assertEquals(64.0, now.get(0).m_20186_());
        assertEquals(0, now.get(0).getStage());
        assertEquals(1, egg.m_41613_());
        now.get(0).m_146870_();
        Main.run("tick");
    }

    @Test
    void job63CreativeTabHoldsBeltEggAndFilledCapsule() {
        CreativeModeTab tab = MorphCreativeTabs.MAIN.get();
        assertEquals("itemGroup.morphsofpkg", MorphCreativeTabs.TITLE_KEY);
        // The display items are built before they are read. Exactly three entries are expected in
        // order: the belt, the spawn egg, and a capsule holding a parasite at
        // SoulCapsuleItem.MAX_OUTSIDE.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(true));
        List<ItemStack> items = new ArrayList<>(tab.m_261235_());
        assertEquals(3, items.size());
        assertTrue(items.get(0).m_150930_(MorphItems.SOUL_BELT.get()));
        assertTrue(items.get(1).m_150930_(MorphItems.TRANSFORMING_VILLAGER_SPAWN_EGG.get()));
        assertTrue(SoulCapsuleItem.hasParasite(items.get(2)));
        assertEquals(SoulCapsuleItem.MAX_OUTSIDE, items.get(2).m_41783_().m_128451_(SoulCapsuleItem.TAG_OUTSIDE));
    }

    @Test
    void job65LooseParasiteTurnsAVillagerIntoTheBoss() {
        clearParasites();
        Entity villager = spawn("minecraft:villager");
        SoulParaziteEntity parasite = (SoulParaziteEntity) spawn("morphsofpkg:soul_parazite");
        // The parasite's position is set 1 past the villager in x, and its loose ticks are set to
        // exactly HUNT_DELAY_TICKS. A single tick must then replace the villager with a boss and
        // open the cinematic screen.
        parasite.m_6021_(villager.m_20185_() + 1, villager.m_20186_(), villager.m_20189_());
        parasite.setLooseTicks(SoulParaziteEntity.HUNT_DELAY_TICKS);
        Main.run("tick");
        assertTrue(villager.m_213877_());
        assertTrue(bosses().size() > 0);
        assertEquals("morph.boss.CinematicScreen", Main.run("screen"));
        bosses().forEach(Entity::m_146870_);
        clearParasites();
    }

    /**
     * Works the same way as the parasite scan, for bosses. Tests use it to remove leftovers before
     * spawning, so size checks start from zero.
     */
    static List<TransformingVillagerEntity> bosses() {
        List<TransformingVillagerEntity> out = new ArrayList<>();
        for (Entity e : p.m_284548_().m_8583_()) {
            if (e instanceof TransformingVillagerEntity b && !b.m_213877_()) out.add(b);
        }
        return out;
    }

    @Test
    void job66OnlyAPlayersFirstHitTurnsTheBossIntoTheGolem() {
        bosses().forEach(Entity::m_146870_);
        TransformingVillagerEntity boss = (TransformingVillagerEntity) spawn("morphsofpkg:transforming_villager");
        Entity zombie = spawn("minecraft:zombie");
        // A damage source built from the zombie must be refused (false) and must leave the boss at
        // stage 0. Only the hurt command, issued for the player, starts the transformation.
        assertFalse(boss.m_6469_(p.m_269291_().m_269333_((net.minecraft.world.entity.LivingEntity) zombie), 5f));
        assertEquals(0, boss.getStage());

        Main.run("hurt " + boss.m_19879_() + " 5");
        assertTrue(boss.isTransforming());
        // A further player hit during the transformation is refused as well. After 300 ticks the
        // boss must have reached stage 1 and stopped transforming.
        assertFalse(boss.m_6469_(p.m_269291_().m_269075_(p), 5f));
        Main.run("tick 300");
        assertEquals(1, boss.getStage());
        assertFalse(boss.isTransforming());
        boss.m_146870_();
        zombie.m_146870_();
        Main.run("tick");
    }

    @Test
    void job67FirstLethalHitInTheFinalFormPlaysTheFinaleAndRestoresTheVillager() {
        bosses().forEach(Entity::m_146870_);
        clearParasites();
        TransformingVillagerEntity boss = (TransformingVillagerEntity) spawn("morphsofpkg:transforming_villager");
        // Stage 6 is set directly as the final form. A 10000-damage hit must then start the finale
        // with the boss still reported by m_6084_. After 400 ticks the boss must be gone, a
        // villager must exist and one parasite must remain.
        boss.setStage(6);
        Main.run("hurt " + boss.m_19879_() + " 10000");
        assertTrue(boss.isFinaleActive());
        assertTrue(boss.m_6084_());
        Main.run("tick 400");
        assertTrue(boss.m_213877_());
        assertTrue(bosses().isEmpty());
        // The test holds no reference to the restored villager, so it scans the level for any
        // Villager that the m_213877_ check does not flag.
        boolean villager = false;
        for (Entity e : p.m_284548_().m_8583_()) {
            if (e instanceof net.minecraft.world.entity.npc.Villager && !e.m_213877_()) villager = true;
        }
        assertTrue(villager);
        assertEquals(1, parasites().size());
        clearParasites();
    }
}
