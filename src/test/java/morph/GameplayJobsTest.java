/*
 * Checks the broader gameplay rules of the morph mod: active abilities of vanilla and modded forms
 * and the gates in front of them, restrictions, sleeping, mob hostility, souls, a boss and its
 * spawning, and the rules for death, respawn, join and relog. As in EventJobsTest, one logged-in
 * player is shared by all tests. Before each test, reset clears the form, the menu and the
 * restrictions, makes the player a shifter, empties the legs and main hand, puts the player at
 * 0.5, 64, 0.5, clears MorphManager's state for the player and runs 200 ticks; afterwards, tidy
 * removes every other entity. The helpers morph, ability, spawn and interact wrap text commands,
 * and the tests check results through the capability, entity counts and the returned output.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import morph.boss.TransformingVillagerEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 69-110 (not those of EventJobsTest): what the mod does while the player plays, through the game's events. */
class GameplayJobsTest {

    /**
     * The shared player; job72RelogKeepsTheWornMorph and job18And77 reassign it from Main.logIn
     * after a relog or respawn, so tests that run later use the new object.
     */
    static ServerPlayer p;

    @BeforeAll
    static void start() {
        Main.startGame();
        p = Main.logIn();
    }

    @BeforeEach
    void reset() {
        Main.run("/morph me clear");
        Main.run("/morph me menu del all");
        Main.run("/morphadmin race set Dev shifter");
        Main.run("/morphadmin restrictions reset");
        // Turns the belt requirement off even if a test that switched it on failed before it could
        // switch it back.
        SoulBelt.setRequired(false);
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        p.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        p.m_21153_(p.m_21233_());
        MorphManager.clearPlayer(p.m_20148_());
        // Two hundred ticks give timed effects left over from the previous test time to run out
        // before this test starts.
        Main.run("tick 200");
    }

    @AfterEach
    void tidy() {
        // Calls m_146870_ on every entity except the player, so a pig or fireball from one test is
        // not counted by the next.
        for (Entity e : p.m_284548_().m_8583_()) {
            if (e != p) e.m_146870_();
        }
        // One tick lets those removals go through before the next reset.
        Main.run("tick");
    }

    static IMorphCapability cap() {
        return p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    static Entity spawn(String type) {
        String out = Main.run("spawn " + type);
        // Parses the trailing id the same way EventJobsTest does, then looks it up in the player's
        // level; callers cast the result to the mob type they spawned.
        return p.m_9236_().m_6815_(Integer.parseInt(out.substring(out.lastIndexOf(' ') + 1)));
    }

    /**
     * Counts level entities of the given class, skipping any for which m_213877_ returns true, so
     * tests can assert exact numbers of fireballs or dropped items.
     */
    static long count(Class<?> type) {
        long n = 0;
        for (Entity e : p.m_284548_().m_8583_()) {
            if (type.isInstance(e) && !e.m_213877_()) n++;
        }
        return n;
    }

    /**
     * The key press output and the output of the following tick are joined with a newline, so a
     * message sent on either one is found by contains.
     */
    static String ability() {
        String out = Main.run("key key.morph.ability");
        return out + "\n" + Main.run("tick");
    }

    /**
     * One tick after transforming lets the form apply before any assertion.
     */
    static void morph(String id) {
        Main.run("/morph me transform " + id);
        Main.run("tick");
    }

    @Test
    void job86VanillaAbilitiesReachTheirAction() {
        morph("minecraft:blaze");
        ability();
        // A single press must create exactly one SmallFireball.
        assertEquals(1, count(SmallFireball.class));

        Main.run("/morph me clear");
        morph("minecraft:enderman");
        // The z value before the teleport; the teleport must move the player more than 4 along z.
        double z = p.m_20189_();
        ability();
        assertTrue(Math.abs(p.m_20189_() - z) > 4, "enderman did not teleport: " + p.m_20189_());
        p.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        // Clears MorphManager's state for the player before the second press, as reset does
        // between tests.
        MorphManager.clearPlayer(p.m_20148_());
        // Looking down at 45 degrees, the teleport must still move the player more than 1 forward
        // along z rather than leave it in place.
        Main.run("look 0 45");
        ability();
        assertTrue(p.m_20189_() - z > 1, "aimed at the ground, the enderman stayed: " + p.m_20189_());
        p.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);

        Main.run("/morph me clear");
        morph("minecraft:creeper");
        LivingEntity pig = (LivingEntity) spawn("minecraft:pig");
        assertTrue(ability().contains("Fuse lit"));
        // The fuse is lit on the press; 35 ticks later the pig must be below its maximum, which
        // shows the blast hit it.
        Main.run("tick 35");
        assertTrue(pig.m_21223_() < pig.m_21233_());
    }

    @Test
    void job86ChargedBoomAndGiftedRoseWaitForTheirTick() {
        morph("minecraft:warden");
        ability();
        // The boom must not come within 2 ticks of the charge but must arrive within the next 40.
        assertFalse(Main.run("tick 2").contains("Sonic boom"), "the boom came with the charge");
        assertTrue(Main.run("tick 40").contains("Sonic boom"));

        Main.run("/morph me clear");
        morph("minecraft:iron_golem");
        spawn("minecraft:villager");
        ability();
        Main.run("tick 2");
        // The golem's gift must be on the ground as one item entity 2 ticks after the press and
        // gone 30 ticks later.
        assertEquals(1, count(ItemEntity.class), "the rose vanished at once");
        Main.run("tick 30");
        assertEquals(0, count(ItemEntity.class));
    }

    @Test
    void job86AbilityGates() {
        morph("minecraft:blaze");
        // The belt requirement is switched off again in finally as well as in reset, so a failed
        // assertion does not leave it on.
        SoulBelt.setRequired(true);
        try {
            assertTrue(ability().contains("Wear the Soul Belt to use abilities"));
            assertEquals(0, count(SmallFireball.class));
        } finally {
            SoulBelt.setRequired(false);
        }

        // A per-mob abilities restriction blocks the press with its message and no fireball; the
        // reset afterwards lifts it again.
        Main.run("/morphadmin restrictions setmob \"minecraft:blaze\" abilities true");
        assertTrue(ability().contains("You can't do that in this form"));
        assertEquals(0, count(SmallFireball.class));
        Main.run("/morphadmin restrictions reset");

        // Two presses in a row give only one fireball, because a second press straight after the
        // first is gated.
        ability();
        ability();
        assertEquals(1, count(SmallFireball.class));

        Main.run("/morph me clear");
        morph("minecraft:pig");
        // A form without an ability gets a message instead of silently doing nothing.
        assertTrue(ability().contains("This morph has no active ability"));
    }

    @Test
    void job87IceAndFireAbilitiesReachTheirAction() {
        morph("iceandfire:siren");
        assertTrue(ability().contains("Siren song!"));
        // The siren's cooldown is stored under the key "siren".
        assertTrue(MorphManager.isAbilityOnCooldown(p.m_20148_(), "siren"));
    }

    @Test
    void job87HydraBreathFlowsWhileTheKeyIsHeldOnly() {
        morph("iceandfire:hydra");
        Main.run("look -90 0");
        LivingEntity sheep = (LivingEntity) spawn("minecraft:sheep");
        // A tap, meaning a key press with no keydown, must do damage within 2 ticks but must stop
        // by the 12 ticks after that.
        Main.run("key key.morph.ability");
        Main.run("tick 2");
        assertTrue(sheep.m_21223_() < sheep.m_21233_(), "a tap breathed no fire");
        // Refilling the sheep to its maximum before each 12-tick window makes any further drop
        // show that fire is still flowing.
        sheep.m_21153_(sheep.m_21233_());
        Main.run("tick 12");
        assertEquals(sheep.m_21233_(), sheep.m_21223_(), "the breath went on after a tap");

        // Holding the key with keydown must keep the breath going for 12 ticks, and keyup must
        // stop it within 2 ticks.
        Main.run("keydown key.morph.ability");
        Main.run("tick 12");
        assertTrue(sheep.m_21223_() < sheep.m_21233_(), "the breath never reached the sheep");
        Main.run("keyup key.morph.ability");
        Main.run("tick 2");
        sheep.m_21153_(sheep.m_21233_());
        Main.run("tick 12");
        assertEquals(sheep.m_21233_(), sheep.m_21223_(), "the breath went on after the key came up");
    }

    @Test
    void job87And90EmptyHandRightClickFiresTheHydraHeadsAndTheYetiThrow() {
        morph("iceandfire:hydra");
        // The empty hand from reset matters here: using an empty hand while in hydra form must
        // fire one SmallFireball.
        Main.run("use");
        Main.run("tick");
        assertEquals(1, count(SmallFireball.class));

        // Transforms straight from hydra to yeti with no clear in between, so the test also covers
        // switching between forms.
        morph("twilightforest:alpha_yeti");
        LivingEntity pig = (LivingEntity) spawn("minecraft:pig");
        Main.run("look -90 45");
        Main.run("use");
        Main.run("tick");
        assertTrue(pig.m_21223_() < pig.m_21233_(), "the yeti threw nothing");
    }

    @Test
    void job89FrostmawRefusalsAndQuakeKeepTheirOwnMessage() {
        morph("mowziesmobs:frostmaw");
        assertTrue(ability().contains("Ice breath!"));
        // A second press while the breath is still flowing must give the "already flowing"
        // message, not the fresh-start one.
        String again = ability();
        assertTrue(again.contains("Ice breath already flowing"), again);
        assertFalse(again.contains("Ice breath!"), again);
        p.m_9236_().m_46597_(new BlockPos(0, 63, 0), Blocks.f_50440_.m_49966_()); // job 86's creeper dug it
        Main.run("tick");
        String quake = Main.run("useblock 0 63 0 up");
        // The quake answers with its own message and not a cooling-down one, even right after the
        // ice breath.
        assertTrue(quake.contains("Ground quake!"), quake);
        assertFalse(quake.contains("cooling down"), quake);
    }

    @Test
    void job88BerkDragonSneakAbilityUsesTheSecondaryCooldown() {
        morph("dragonsofberk:deadly_nadder");
        // Sneaking is set on both the server player and the client player so that both sides see
        // it; both are unset in finally.
        p.m_20260_(true);
        Minecraft.m_91087_().f_91074_.m_20260_(true);
        try {
            assertTrue(ability().contains("Second ability!"));
        } finally {
            p.m_20260_(false);
            Minecraft.m_91087_().f_91074_.m_20260_(false);
        }
        // The sneak ability puts its cooldown under a secondary key that is separate from the
        // plain "deadly_nadder" one.
        assertTrue(MorphManager.isAbilityOnCooldown(p.m_20148_(), "deadly_nadder:secondary"));
    }

    @Test
    void job89AlexsCavesAbilityReachesItsAction() {
        morph("alexscaves:gammaroach");
        assertTrue(ability().contains("Toxic spray!"));
        assertTrue(MorphManager.isAbilityOnCooldown(p.m_20148_(), "gammaroach"));

        Main.run("/morph me clear");
        morph("alexscaves:vesper");
        Entity pig = spawn("minecraft:pig");
        // Puts the pig at the player's coordinates plus 2 along z.
        pig.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + 2);
        // The sentinel 99 stays if no knockback event fires for this pig, which fails the
        // assertion; a negative z ratio is the direction the test requires.
        double[] pushedTowardPlayer = {99};
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingKnockBackEvent.class, e -> {
            if (e.getEntity() == pig) pushedTowardPlayer[0] = e.getRatioZ();
        });
        ability();
        assertTrue(pushedTowardPlayer[0] < 0, "the screech pulled the pig in");
    }

    @Test
    void job90TwilightForestChargeMovesThePlayer() {
        morph("twilightforest:naga");
        double z = p.m_20189_();
        assertTrue(ability().contains("Charge!"));
        Main.run("tick 2");
        // Two ticks after the charge the player must have moved more than 0.5 along z.
        assertTrue(p.m_20189_() - z > 0.5, "naga did not charge: " + p.m_20189_());
    }

    @Test
    void job79MorphedPlayerKeepsMovingByDay() {
        morph("minecraft:zombie");
        // Checks that it is under 13000 of the 24000-tick day first, so the test really runs by
        // day.
        assertTrue(p.m_9236_().m_46468_() % 24000 < 13000);
        double x = p.m_20185_();
        p.m_20334_(0.3, 0, 0);
        Main.run("tick 2");
        // After the push of 0.3 along x, two ticks must carry the player more than 0.35.
        assertTrue(p.m_20185_() - x > 0.35, "the morph froze by day");
    }

    @Test
    void job91MutantFormNeedsChemicalXThenQuakes() {
        // With Chemical X taken away, the transform is refused on the next tick with the absorb
        // prompt and no form is set.
        Main.run("/morphadmin absorbe Dev mutant_chemical_x no");
        Main.run("/morph me transform mutantmonsters:mutant_zombie");
        assertTrue(Main.run("tick").contains("Absorb Chemical X"));
        assertNull(cap().getCurrentMorph());

        Main.run("/morphadmin absorbe Dev mutant_chemical_x");
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        morph("mutantmonsters:mutant_zombie");
        LivingEntity pig = (LivingEntity) spawn("minecraft:pig");
        // Only the pig spawned just before is in range, because tidy removed everything else, so
        // the quake reports exactly 1 target.
        assertTrue(ability().contains("Quake hit 1 targets!"));
        assertTrue(pig.m_21223_() < pig.m_21233_());
        // Takes Chemical X away again so that later tests do not have it.
        Main.run("/morphadmin absorbe Dev mutant_chemical_x no");
    }

    @Test
    void job92OtherFamilyAndUnknownMobFallback() {
        morph("naturalist:bear");
        assertTrue(ability().contains("Maul!"));

        Main.run("/morph me clear");
        morph("alexsmobs:toucan");
        spawn("minecraft:pig");
        ability();
        // A mob with no ability of its own still goes through the fallback and puts "toucan" on
        // cooldown.
        assertTrue(MorphManager.isAbilityOnCooldown(p.m_20148_(), "toucan"));
    }

    @Test
    void job69KillStartsTheAbsorbSceneAndHidesTheVictim() {
        LivingEntity pig = (LivingEntity) spawn("minecraft:pig");
        // The shifter race from reset makes this kill unlock the pig; the victim's m_20145_ must
        // then return true.
        Main.run("kill " + pig.m_19879_());
        assertTrue(cap().hasUnlocked(EntityType.f_20510_));
        assertTrue(pig.m_20145_());
    }

    @Test
    void job78MorphTakesTheMobsHealth() {
        morph("minecraft:iron_golem");
        Main.run("tick");
        // The iron golem form's 100 must show on both the server and the client player; after
        // clearing and 2 ticks it goes back to 20.
        assertEquals(100f, p.m_21233_());
        assertEquals(100f, Minecraft.m_91087_().f_91074_.m_21233_(), "the client player kept 20");
        Main.run("/morph me clear");
        Main.run("tick 2");
        assertEquals(20f, p.m_21233_());
    }

    @Test
    void job79HitboxTakesTheMorphSize() {
        morph("minecraft:chicken");
        Main.run("tick");
        // The chicken form's width is 0.4 and returns to 0.6 after clearing; 1e-4 allows for float
        // rounding.
        assertEquals(0.4f, p.m_20205_(), 1e-4);
        assertTrue(p.m_20206_() < 1.0f);
        Main.run("/morph me clear");
        Main.run("tick 2");
        assertEquals(0.6f, p.m_20205_(), 1e-4);
    }

    @Test
    void job82TurtleTakesHalfDamage() {
        morph("minecraft:turtle");
        Main.run("tick");
        float health = p.m_21223_();
        LivingEntity zombie = (LivingEntity) spawn("minecraft:zombie");
        // A 4 hit from the zombie must cost the turtle form 2, half of it.
        p.m_6469_(p.m_269291_().m_269333_(zombie), 4f);
        assertEquals(health - 2f, p.m_21223_(), 1e-4);
    }

    @Test
    void job95RightClickRidesAPig() {
        Entity pig = spawn("minecraft:pig");
        String out = interact(pig);
        assertTrue(out.contains("Riding Pig"), out);
        assertSame(pig, p.m_20202_());
        // m_8127_ ends the ride so the cow try begins on foot; the cow must not be ridden.
        p.m_8127_();

        Entity cow = spawn("minecraft:cow");
        interact(cow);
        assertFalse(p.m_20159_());
    }

    @Test
    void job97RestrictedMorphCannotInteractWithEntitiesOrCraft() {
        morph("minecraft:zombie");
        Main.run("/morphadmin restrictions setmob \"minecraft:zombie\" entity_interact true");
        // A per-mob entity_interact restriction refuses the pig with a message that names the
        // category.
        assertTrue(interact(spawn("minecraft:pig")).contains("You can't do that in this form (entity_interact)"));
        assertFalse(p.m_20159_());
        Main.run("give minecraft:crafting_table");
        // Placing the table on the block at y 63 puts it at 40, 64, -40, which the following
        // useblock calls open.
        Main.run("useblock 40 63 -40 up");
        // The zombie form, restricted only from entity interaction, may still use the table; the
        // pig form is refused under crafting.
        assertFalse(Main.run("useblock 40 64 -40 up").contains("You can't do that in this form"));
        morph("minecraft:pig");
        String out = Main.run("useblock 40 64 -40 up");
        assertTrue(out.contains("You can't do that in this form (crafting)"), out);

        Main.run("/morphadmin restrictions reset");
        morph("minecraft:pig");
        // Even with the restrictions reset, the pig form is refused entity interaction; only an
        // explicit setmob false lets it through.
        assertTrue(interact(spawn("minecraft:cow")).contains("You can't do that in this form (entity_interact)"));
        Main.run("/morphadmin restrictions setmob \"minecraft:pig\" entity_interact false");
        assertFalse(interact(spawn("minecraft:cow")).contains("You can't do that in this form"));
    }

    @Test
    void job98SleepFollowsTheMorphsNature() {
        Main.run("/morphadmin restrictions set block_interact false"); // handless forms may use blocks
        assertEquals("Your fiery form can't sleep in a bed", sleep("minecraft:blaze"));
        assertEquals("Monsters can't sleep in beds", sleep("minecraft:zombie"));
        assertEquals("Phantoms don't sleep", sleep("minecraft:phantom"));
        assertEquals("Sleep well, villager", sleep("minecraft:villager"));
    }

    /**
     * Places a bed at -40, 64, 40 only if none is there yet, so all four forms share one bed.
     */
    static String sleep(String id) {
        if (!(p.m_9236_().m_8055_(new BlockPos(-40, 64, 40)).m_60734_() instanceof BedBlock)) {
            Main.run("give minecraft:red_bed");
            Main.run("useblock -40 63 40 up");
        }
        morph(id);
        // The first output line is the reply; the test asserts that the sleeping state is true
        // exactly when the reply starts with "Sleep well", and m_21258_ is called before the next
        // form tries the bed.
        String said = Main.run("useblock -40 64 40 up").split("\n")[0];
        assertEquals(said.startsWith("Sleep well"), p.m_5803_(), said);
        p.m_21258_();
        return said;
    }

    @Test
    void job99MobsOfTheSameTypeLeaveTheMorphAlone() {
        morph("minecraft:zombie");
        Mob zombie = (Mob) spawn("minecraft:zombie");
        // While the player wears the zombie form, a zombie's target stays null; once the form is
        // cleared, the same call targets the player.
        zombie.m_6710_(p);
        assertNull(zombie.m_5448_());

        Main.run("/morph me clear");
        Main.run("tick");
        zombie.m_6710_(p);
        assertSame(p, zombie.m_5448_());
    }

    @Test
    void job103BannedSoulGivesNothingOnKill() {
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        // Cow souls are banned while the belt is worn, so the kill must leave the total as it was;
        // finally lifts the ban because reset does not touch SoulStore.
        SoulStore.setBans(p, List.of("minecraft:cow"), true);
        try {
            int before = SoulStore.total(p);
            Main.run("kill " + spawn("minecraft:cow").m_19879_());
            assertEquals(before, SoulStore.total(p));
        } finally {
            SoulStore.setBans(p, List.of("minecraft:cow"), false);
        }
    }

    @Test
    void job104BossSpawnsOnTheGroundNearThreeVillagers() {
        // Removes any bosses left from earlier so the loop below waits for a new spawn.
        for (Entity e : p.m_284548_().m_8583_()) {
            if (e instanceof TransformingVillagerEntity) e.m_146870_();
        }
        for (int i = 0; i < 3; i++) spawn("minecraft:villager");
        // Seeded before each tick, the level's random first draws under the 0.001 chance: the next village check spawns.
        for (int i = 0; i < 200 && count(TransformingVillagerEntity.class) == 0; i++) {
            p.m_284548_().f_46441_.m_188584_(5184L);
            Main.run("tick");
        }
        // get(0) throws if no living boss within 40 appeared during the 200 seeded ticks; its
        // horizontal distance from x 2.5, z 0.5 must lie between 11 and 25.
        TransformingVillagerEntity boss = p.m_284548_().m_6443_(TransformingVillagerEntity.class,
                p.m_20191_().m_82400_(40.0D), Entity::m_6084_).get(0);
        double distance = Math.hypot(boss.m_20185_() - 2.5D, boss.m_20189_() - 0.5D);
        assertTrue(distance >= 11.0D && distance <= 25.0D, "distance " + distance);
    }

    @Test
    void job105VillagersFleeTheBoss() {
        Entity boss = spawn("morphsofpkg:transforming_villager");
        Entity villager = spawn("minecraft:villager");
        // The villager starts 3 along x from the boss; after 60 ticks it must have moved more than
        // 4 along x and be more than 7 away.
        villager.m_6021_(boss.m_20185_() + 3, boss.m_20186_(), boss.m_20189_());
        double start = villager.m_20185_();
        Main.run("tick 60");
        assertTrue(villager.m_20185_() - start > 4, "villager stayed at " + villager.m_20185_());
        assertTrue(villager.m_20270_(boss) > 7f, "distance " + villager.m_20270_(boss));
    }

    /** A SecurityCraft block as that mod makes it: its block entity tells its owner, getOwner().getUUID(). */
    static class OwnedBlock extends Block implements EntityBlock {
        /**
         * Every block entity this block creates reports this UUID through getUUID.
         */
        final UUID owner;

        OwnedBlock(UUID owner) {
            super(new BlockBehaviour.Properties());
            this.owner = owner;
        }

        /**
         * The EntityBlock method overridden here creates an Owned for the block at each placement.
         */
        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new Owned(pos, state);
        }

        /**
         * Owned is an inner class so it can read the enclosing block's owner; getOwner returns
         * itself, so getOwner().getUUID() resolves to that owner.
         */
        class Owned extends BlockEntity {
            Owned(BlockPos pos, BlockState state) {
                super(pos, state);
            }

            public Owned getOwner() {
                return this;
            }

            public UUID getUUID() {
                return owner;
            }
        }
    }

    @Test
    void job108PlayerFormBreaksItsOwnersSecurityCraftBlock() {
        Main.run("/morph me transform player Dev"); // any player form; Dev's is known without a look-up
        BlockPos pos = p.m_20183_().m_7918_(2, 0, 0);
        // Two blocks along x from the player, it places a block owned by the UUID of the player
        // form now worn.
        p.m_9236_().m_7731_(pos, new OwnedBlock(cap().getCurrentPlayerMorph().getPlayerUUID()).m_49966_(), 3);
        NetworkHandler.CHANNEL.sendToServer(new ScBreakBlockPacket(pos)); // what ScOwnerClientHandler sends on a hit
        // After the packet, m_60795_ must be true for the state left at that position.
        assertTrue(p.m_9236_().m_8055_(pos).m_60795_());
    }

    @Test
    void job107DragonFleesFromAHeldEel() {
        Entity dragon = spawn("dragonsofberk:night_fury");
        // The dragon starts 3 along x from the player; with the eel in hand, 20 ticks later it
        // must be more than 6 past the player.
        dragon.m_6021_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_());
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("dragonsofberk", "raw_eel"))));
        Main.run("tick 20");
        assertTrue(dragon.m_20185_() - p.m_20185_() > 6, "dragon stayed at " + dragon.m_20185_());
    }

    @Test
    void job83AbilityKeyTogglesGhostModeForAGhostMorph() {
        morph("minecraft:vex");
        assertTrue(ability().contains("Ghost mode on"));
        // The ability key toggles both the f_19794_ flag and GhostModeTogglePacket's state, and a
        // second press turns both off.
        assertTrue(p.f_19794_);
        assertTrue(GhostModeTogglePacket.isGhostModeActive(p));
        assertTrue(ability().contains("Ghost mode off"));
        assertFalse(p.f_19794_);
        assertFalse(GhostModeTogglePacket.isGhostModeActive(p));
    }

    @Test
    void job84WanderingTraderTurnsInvisibleAtNight() {
        net.minecraft.client.player.LocalPlayer local = Minecraft.m_91087_().f_91074_;
        morph("minecraft:wandering_trader");
        long day = Minecraft.m_91087_().f_91073_.m_46468_() % 24000;
        // Ticks up to 12000 of the 24000-tick day, or none if already past it; for example, at
        // 5000 it runs 7000 ticks. The next run goes to the start of the following day, when the
        // effect must be gone from the client player.
        Main.run("tick " + (day < 12000 ? 12000 - day : 0));
        assertTrue(local.m_21023_(MobEffects.f_19609_));
        day = Minecraft.m_91087_().f_91073_.m_46468_() % 24000;
        Main.run("tick " + (24000 - day));
        assertFalse(local.m_21023_(MobEffects.f_19609_));
    }

    @Test
    void job94DragonMorphGrabsAMobInItsJaws() {
        morph("minecraft:ender_dragon");
        Entity pig = spawn("minecraft:pig");
        boolean anatomy = Config.ANATOMY_RESTRICTIONS.get();
        // Anatomy restrictions are turned off only for the grab itself and restored in finally.
        Config.ANATOMY_RESTRICTIONS.set(false);
        try {
            String out = interact(pig);
            assertTrue(out.contains("Grabbed Pig"), out);
        } finally {
            Config.ANATOMY_RESTRICTIONS.set(anatomy);
        }
        try {
            assertTrue(pig.m_20068_());
            // After the player jumps to x 20.5 and 3 ticks pass, the pig must have come along to
            // within 12.
            p.m_6021_(20.5, 64, 0.5);
            Main.run("tick 3");
            assertTrue(pig.m_20270_(p) < 12f, "pig left behind: " + pig.m_20270_(p));
        } finally {
            // Waits out the grab grace period and then drops the pig, so it does not follow the
            // player into later tests.
            Main.run("tick " + Config.CARRY_GRAB_GRACE_TICKS.get());
            MorphCommonEventHandler.dropGrabbedMob(p);
        }
    }

    @Test
    void job110MutedWarningsDropTheActionBarWarning() {
        Main.run("/morphadmin race set Dev normal");
        Main.run("/morph me menu add zombie");
        Main.run("/morphadmin warnings false");
        try {
            // With warnings muted, a normal-race player who opens the menu does not get the
            // shifter warning; once warnings are back on, it does.
            assertFalse(Main.run("key key.morph.menu").contains("Only shifters can morph"));
        } finally {
            Main.run("/morphadmin warnings true");
        }
        assertTrue(Main.run("key key.morph.menu").contains("Only shifters can morph"));
    }

    @Test
    void job85SkeletonMorphSensesTheWolf() throws ReflectiveOperationException {
        // Reads MobSensesClient's private static field through reflection, hence get(null), to see
        // the last senses packet the client received.
        java.lang.reflect.Field current = MobSensesClient.class.getDeclaredField("current");
        current.setAccessible(true);
        morph("minecraft:skeleton");
        Entity wolf = spawn("minecraft:wolf");
        Main.run("tick 20");
        MobSensesPacket seen = (MobSensesPacket) current.get(null);
        assertTrue(seen.active);
        assertTrue(seen.hunterNear);
        // The packet must name the spawned wolf's id as the hunter; 20 ticks after clearing the
        // form, the senses must be inactive.
        assertEquals(wolf.m_19879_(), seen.hunterEntityId);

        Main.run("/morph me clear");
        Main.run("tick 20");
        assertFalse(((MobSensesPacket) current.get(null)).active);
    }

    @Test
    void job102ReleasedSoulSparesItsOwner() {
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        Main.run("kill " + spawn("minecraft:zombie").m_19879_());
        Main.run("tick");
        SoulStore.SoulEntry stored = SoulStore.entries(p).stream()
                .filter(e -> e.id().equals("minecraft:zombie")).findFirst().orElseThrow();
        // Releases one stored zombie soul through the same packet the client sends.
        NetworkHandler.CHANNEL.sendToServer(new SoulActionPacket(SoulActionPacket.RELEASE, stored.id(), stored.variant(), 1, false));
        Main.run("tick");
        Mob soul = null;
        for (Entity e : p.m_284548_().m_8583_()) {
            // Finds a live mob that SoulLedger counts as an owned soul; it must not target its
            // owner, while a freshly spawned zombie does.
            if (e instanceof Mob m && !e.m_213877_() && SoulLedger.isOwnedSoul(e)) soul = m;
        }
        assertNotNull(soul);
        soul.m_6710_(p);
        assertNull(soul.m_5448_());
        Mob other = (Mob) spawn("minecraft:zombie");
        other.m_6710_(p);
        assertSame(p, other.m_5448_());
    }

    @Test
    void job71KillingAMorphedPlayerStealsItsSoul() {
        ServerPlayer victim = otherPlayer("Alex", "0c1d2e3f-0000-4000-8000-000000000071");
        IMorphCapability theirs = victim.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        // The victim wears the creeper form and holds 2 creeper souls; the kill must move one to
        // the killer, leaving the victim with 1.
        theirs.unlock(EntityType.f_20558_);
        theirs.setCurrentMorph(EntityType.f_20558_);
        SoulStore.add(victim, "minecraft:creeper", new CompoundTag(), "", 2);
        int before = SoulStore.totalOfId(p, "minecraft:creeper");
        // Only messages received after this count are searched, so older ones cannot satisfy the
        // final assertion.
        int seen = p.getReceivedMessages().size();

        victim.m_6667_(p.m_269291_().m_269075_(p));
        assertTrue(cap().hasUnlocked(EntityType.f_20558_));
        assertEquals(before + 1, SoulStore.totalOfId(p, "minecraft:creeper"));
        assertEquals(1, SoulStore.totalOfId(victim, "minecraft:creeper"));
        assertTrue(cap().hasUnlockedPlayer(victim.m_20148_()), "the kill unlocked no player morph");
        assertTrue(p.getReceivedMessages().subList(seen, p.getReceivedMessages().size()).stream()
                .anyMatch(c -> c.getString().equals("You stole a Creeper soul from Alex")));
    }

    static ServerPlayer otherPlayer(String name, String uuid) {
        // Builds a second ServerPlayer in the same server and level; only job72And74 adds one to
        // the player list.
        return new ServerPlayer(p.m_20194_(), p.m_284548_(), new GameProfile(UUID.fromString(uuid), name));
    }

    @Test
    void job76DeathRules() {
        ServerPlayer kept = otherPlayer("Sam", "0c1d2e3f-0000-4000-8000-000000000076");
        IMorphCapability keptCap = kept.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        keptCap.unlock(EntityType.f_20501_);
        keptCap.unlock(EntityType.f_20510_);
        keptCap.setCurrentMorph(EntityType.f_20501_);
        // Dying with the zombie form on clears the form and the zombie unlock but keeps the pig
        // unlock.
        kept.m_6667_(kept.m_269291_().m_269264_());
        assertNull(keptCap.getCurrentMorph());
        assertFalse(keptCap.hasUnlocked(EntityType.f_20501_));
        assertTrue(keptCap.hasUnlocked(EntityType.f_20510_));

        ServerPlayer wiped = otherPlayer("Kim", "0c1d2e3f-0000-4000-8000-000000000077");
        IMorphCapability wipedCap = wiped.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        wipedCap.unlock(EntityType.f_20510_);
        boolean lose = Config.LOSE_MORPHS_ON_DEATH.get();
        // With LOSE_MORPHS_ON_DEATH on, death wipes every unlock, including the pig; the setting
        // is restored in finally.
        Config.LOSE_MORPHS_ON_DEATH.set(true);
        try {
            wiped.m_6667_(wiped.m_269291_().m_269264_());
        } finally {
            Config.LOSE_MORPHS_ON_DEATH.set(lose);
        }
        assertFalse(wipedCap.hasUnlocked(EntityType.f_20510_));
    }

    @Test
    void job100GlidingWithTheBeltNeedsAnAbsorbedMembrane() {
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        // With every absorbed ability removed, the attempt made by m_36320_ is refused with the
        // membrane prompt on the next tick; once the membrane is absorbed, the same attempt
        // succeeds.
        Main.run("/morphadmin absorbe Dev all false");
        p.m_36320_();
        assertTrue(Main.run("tick").contains("Absorb Phantom Membrane into your belt first"));
        assertFalse(p.m_21255_());

        Main.run("/morphadmin absorbe Dev phantom_membrane");
        p.m_36320_();
        Main.run("tick");
        assertTrue(p.m_21255_());
        p.m_36321_();
        Main.run("/morphadmin absorbe Dev all false");
    }

    @Test
    void job77RespawnCopiesUnlocksShifterAndPowers() {
        String id = "0c1d2e3f-0000-4000-8000-000000000078";
        ServerPlayer dead = otherPlayer("Lee", id);
        IMorphCapability old = dead.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        old.unlock(EntityType.f_20510_);
        old.setShifter(true);
        old.absorbAbility(AbsorbedAbility.PHANTOM_MEMBRANE);
        old.setCurrentPlayerMorph(new PlayerMorphData(p.m_20148_(), "Dev"));
        SecurityCraftIdentityStore.registerMorphIdentity(dead.m_20148_(), old.getCurrentPlayerMorph());
        dead.m_6667_(dead.m_269291_().m_269264_());

        ServerPlayer respawned = otherPlayer("Lee", id);
        // Posts the Forge Clone event directly with wasDeath true: unlocks, the shifter flag and
        // absorbed abilities carry over to the new player.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(respawned, dead, true));
        IMorphCapability now = respawned.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        assertTrue(now.hasUnlocked(EntityType.f_20510_));
        assertTrue(now.isShifter());
        assertTrue(now.hasAbsorbed(AbsorbedAbility.PHANTOM_MEMBRANE));
        assertNull(SecurityCraftIdentityStore.getMorphIdentity(respawned.m_20148_())); // the lost form lends no identity
    }

    @Test
    void job72And74JoinTurnsGiantIntoTheZombieVariantAndLogoutClearsTheMorph() {
        ServerPlayer other = otherPlayer("Ray", "0c1d2e3f-0000-4000-8000-000000000072");
        IMorphCapability theirs = other.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        theirs.unlock(EntityType.f_20454_);
        // Ray has the giant unlocked and wears the zombie form; with KEEP_MORPH_ON_RELOG off,
        // joining must clear the form.
        theirs.setCurrentMorph(EntityType.f_20501_);
        boolean keep = Config.KEEP_MORPH_ON_RELOG.get();
        Config.KEEP_MORPH_ON_RELOG.set(false);
        try {
            p.m_20194_().m_6846_().placeNewPlayer(other);
            assertNull(theirs.getCurrentMorph());
            assertTrue(theirs.hasUnlocked(EntityType.f_20501_));
            // Joining replaces the giant unlock with the zombie unlock plus a zombie variant
            // tagged Giant true and IsBaby false.
            assertFalse(theirs.hasUnlocked(EntityType.f_20454_));
            CompoundTag giant = new CompoundTag();
            giant.m_128379_("Giant", true);
            giant.m_128379_("IsBaby", false);
            assertTrue(theirs.hasUnlockedVariant(new MorphVariant(EntityType.f_20501_, giant)));

            theirs.setCurrentMorph(EntityType.f_20501_);
        } finally {
            Config.KEEP_MORPH_ON_RELOG.set(keep);
            // finally removes Ray from the player list and calls m_146870_ on it; the form set
            // just before must not survive that logout.
            p.m_20194_().m_6846_().m_11286_(other);
            other.m_146870_();
        }
        assertNull(theirs.getCurrentMorph());
    }

    @Test
    void job72RelogKeepsTheWornMorph() {
        // Relies on KEEP_MORPH_ON_RELOG being true by default.
        assertTrue(Config.KEEP_MORPH_ON_RELOG.get());
        morph("minecraft:iron_golem");
        p.m_21153_(60f);
        Main.run("relog");
        // The relog creates a new player object, so p is fetched again; the iron golem form must
        // come back at 60, not healed to its 100.
        p = Main.logIn();
        Main.run("tick");
        assertEquals(60f, p.m_21223_(), 1e-3, "relog healed the wounded form");
        Main.run("/morph me transform minecraft:zombie");
        Main.run("tick");
        assertEquals(EntityType.f_20501_, cap().getCurrentMorph());
        // After the relog, a new transform must agree on the server and client capability.
        assertEquals(EntityType.f_20501_, Minecraft.m_91087_().f_91074_
                .getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null).getCurrentMorph());
    }

    @Test
    void job18And77DeathKeepsTheWornFormWhenAsked() {
        Main.run("/morphadmin keepmorph true");
        try {
            Main.run("/morph me transform player Dev");
            // With keepmorph on, the Dev player form must survive a kill and respawn; p is fetched
            // again because respawning creates a new player.
            Main.run("kill " + p.m_19879_());
            Main.run("respawn");
            p = Main.logIn();
            Main.run("tick");
            assertEquals("Dev", cap().getCurrentPlayerMorph().getPlayerName());

            morph("minecraft:iron_golem");
            p.m_21153_(0f);
            p.m_6667_(p.m_269291_().m_269264_());
            Main.run("respawn");
            p = Main.logIn();
            Main.run("tick");
            // A kept iron golem form must come back with its 100, not the plain 20; finally
            // switches keepmorph off again.
            assertEquals(100f, p.m_21233_(), "the kept form came back without its stats");
        } finally {
            Main.run("/morphadmin keepmorph false");
        }
    }

    static String interact(Entity target) {
        // The useon command takes the entity's id, and its output is returned for the tests to
        // search.
        return Main.run("useon " + target.m_19879_());
    }
}
