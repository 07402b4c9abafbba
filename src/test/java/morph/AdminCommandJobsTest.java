/*
 * Runs the /morphadmin commands end to end through Main against one started game and one logged-in
 * player, asserting on the reply text and on the config values, capabilities, items and client
 * state each command changes. The game starts once for the class, and the config values it touches
 * are saved first and written back after the last test, together with cooldowns, absorbed powers,
 * shifter flag and morph menu. Before each test the menu, leg slot, shifter flags, race mode and
 * rule lock are reset, so no test relies on another's leftovers.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 9-29: the /morphadmin chat commands (showcase through the client's tree), and the refusals they rest on. */
class AdminCommandJobsTest {

    /**
     * The server-side player every test acts on, set once at start and shared by all tests.
     */
    static ServerPlayer p;

    /** Config values these tests write, put back afterwards for the other tests of the JVM. */
    static final Map<ForgeConfigSpec.ConfigValue<Object>, Object> saved = new HashMap<>();

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() {
        // The game has to be running before logIn can return a server player.
        Main.startGame();
        p = Main.logIn();
        // Each value listed here is a config setting some test writes; any other config a test
        // writes is not restored.
        for (ForgeConfigSpec.ConfigValue<?> v : List.of(Config.SHIFTER_ONLY, Config.SHIFTER_RANDOM_ON_JOIN,
                Config.SHIFTER_RANDOM_CHANCE, Config.SOUL_BELT_REQUIRED, Config.SOUL_CAP, Config.MUTE_WARNINGS,
                Config.MCA_STAFF_SLOT, Config.KEEP_MORPH_ON_DEATH, Config.RULES_PLAYER_OVERRIDES, Config.SHOWCASE_ENABLED)) {
            // The unchecked cast keys the map by ConfigValue<Object>, so restore can hand each
            // saved Object straight back to ConfigValue::set.
            saved.put((ForgeConfigSpec.ConfigValue<Object>) v, v.get());
        }
    }

    @AfterAll
    static void restore() {
        saved.forEach(ForgeConfigSpec.ConfigValue::set);
        // These are not config values, so they are reset by hand.
        MorphManager.setCooldownsEnabled(true);
        cap().setAbsorbedAbilities(0);
        cap().setShifter(false);
        Main.run("/morph me menu del all");
    }

    @BeforeEach
    void reset() {
        Main.run("/morph me menu del all");
        // Puts ItemStack.f_41583_ into the LEGS slot, undoing the belt that job13 and job14 place
        // there.
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        cap().setShifter(false);
        cap().setShifterDecided(false);
        // With race mode off, any player may morph; job11 turns it on only briefly.
        Config.SHIFTER_ONLY.set(false);
        // Rule commands answer "locked" while this is false, as adminRefusals shows, so every
        // other test needs it on.
        Config.RULES_PLAYER_OVERRIDES.set(true);
    }

    static IMorphCapability cap() {
        // Null when the player has no morph capability, so the calls on it would then throw.
        return p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    @Test
    void job9ShowsRaceStatus() {
        // The status prints the chance with two decimals, so 0.333 shows as 0.33.
        Config.SHIFTER_RANDOM_CHANCE.set(0.333);
        String out = Main.run("/morphadmin race status Dev");
        assertTrue(out.startsWith("Race mode: off | Random on join: ") && out.contains("| Chance: 0.33"), out);
        assertTrue(out.contains("Dev: undecided, "), out);
        cap().setShifter(true);
        cap().setShifterDecided(true);
        // Without a name the status still lists Dev, since Dev is the only player online.
        assertTrue(Main.run("/morphadmin race status").contains("Dev: shifter, can morph"));
    }

    @Test
    void job10AssignsShifterRole() {
        // The reply joins the message sent to the target and the confirmation to the sender with a
        // newline.
        assertEquals("You are a shifter! You can morph.\nDev is now shifter", Main.run("/morphadmin race set Dev shifter"));
        assertTrue(cap().isShifter() && cap().isShifterDecided());
        // The client player's capability must show the role too, so the server's change is synced
        // to the client.
        assertTrue(Minecraft.m_91087_().f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .map(IMorphCapability::isShifter).orElse(false));
        // Dev is morphed first to check that turning back to normal also removes the current
        // morph.
        Main.run("/morph me transform zombie");
        assertEquals("You are no longer a shifter\nDev is now normal", Main.run("/morphadmin race set Dev normal"));
        assertFalse(cap().isShifter());
        assertNull(cap().getCurrentMorph());

        // A chance of 1.0 makes every random roll a shifter.
        Config.SHIFTER_RANDOM_CHANCE.set(1.0);
        assertTrue(Main.run("/morphadmin race random Dev").endsWith("Dev is now shifter"));
        assertTrue(cap().isShifter());
        // The decided flag is cleared before the bulk form, and the expected summary then counts
        // Dev as 1 shifter with none skipped.
        cap().setShifterDecided(false);
        String out = Main.run("/morphadmin race random");
        assertTrue(out.startsWith("You are a shifter!") && out.endsWith("Random race: 1 shifters, 0 normal, 0 skipped"), out);
    }

    @Test
    void job11ConfiguresShifterSystem() {
        assertEquals("Random race on join: off", Main.run("/morphadmin race auto off"));
        assertFalse(Config.SHIFTER_RANDOM_ON_JOIN.get());
        // At 0 the reply adds a note that nobody becomes a shifter; at 0.5 it does not.
        assertEquals("Shifter chance: 0.00 (nobody becomes a shifter)", Main.run("/morphadmin race chance 0"));
        assertEquals(0.0, Config.SHIFTER_RANDOM_CHANCE.get());
        assertEquals("Shifter chance: 0.50", Main.run("/morphadmin race chance 0.5"));
        assertEquals("Race mode: on (only shifters can morph)", Main.run("/morphadmin race mode on"));
        assertTrue(Main.run("/morphadmin race status").startsWith("Race mode: on"));
        // Race mode and random-on-join are switched back here, because reset only clears race mode
        // and the saved values are written back only after the last test.
        Main.run("/morphadmin race mode off");
        Main.run("/morphadmin race auto on");
    }

    @Test
    void job12TogglesCooldowns() {
        // A 60-unit cooldown under the key "test" lets the last assertion show it no longer
        // applies after cooldowns are switched back on.
        MorphManager.setAbilityCooldown(p.m_20148_(), "test", 60);
        assertEquals("off", Main.run("/morphadmin cooldown off"));
        assertFalse(MorphManager.cooldownsEnabled());
        assertEquals("Ability cooldowns: off", Main.run("/morphadmin cooldown"));
        // "1" is accepted as true, and the reply is the bare state word.
        assertEquals("on", Main.run("/morphadmin cooldown 1"));
        assertFalse(MorphManager.isAbilityOnCooldown(p.m_20148_(), "test"));
    }

    @Test
    void job13RequiresSoulBelt() {
        assertEquals("required", Main.run("/morphadmin soulbelt on"));
        assertTrue(Config.SOUL_BELT_REQUIRED.get());
        // Wearing a belt changes the status text; reset puts f_41583_ back into this slot before
        // the next test.
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        assertEquals("Soul Belt: required (you are wearing one)", Main.run("/morphadmin soulbelt"));
        assertEquals("not required", Main.run("/morphadmin soulbelt false"));
        assertFalse(Config.SOUL_BELT_REQUIRED.get());
    }

    @Test
    void job14GivesSoulBelt() {
        // Counts Soul Belts in the inventory list f_35974_ before and after the give.
        long before = p.m_150109_().f_35974_.stream().filter(MorphItems::isSoulBelt).count();
        assertEquals("Gave a Soul Belt to Dev", Main.run("/morphadmin soulbelt give Dev"));
        assertEquals(before + 1, p.m_150109_().f_35974_.stream().filter(MorphItems::isSoulBelt).count());

        NonNullList<ItemStack> main = p.m_150109_().f_35974_;
        // With every slot holding a belt, the no-name give cannot place the new one, so it has to
        // appear as an ItemEntity in the level.
        for (int i = 0; i < main.size(); i++) main.set(i, new ItemStack(MorphItems.SOUL_BELT.get()));
        Main.run("/morphadmin soulbelt give");
        // The slots are emptied again so the last give below has room.
        for (int i = 0; i < main.size(); i++) main.set(i, ItemStack.f_41583_);
        boolean dropped = false;
        // Scans the level's entities from m_8583_ for a dropped Soul Belt.
        for (Entity e : p.m_284548_().m_8583_()) {
            dropped |= e instanceof ItemEntity item && MorphItems.isSoulBelt(item.m_32055_());
        }
        assertTrue(dropped);

        // The server's inventory reaches the client: the belt given on the server is used from the client's hand.
        Main.run("/morphadmin soulbelt give");
        // The inventory was emptied just before, so the belt given here is the one the client
        // uses, and it ends up in LEGS.
        Main.run("use");
        assertTrue(MorphItems.isSoulBelt(p.m_6844_(EquipmentSlot.LEGS)));
    }

    @Test
    void job15SetsSoulCap() {
        assertEquals("Soul limit set to 50", Main.run("/morphadmin souls limit 50"));
        assertEquals(50, Config.SOUL_CAP.get());
        // The count before the slash can be any number; only the new limit of 50 is fixed.
        assertTrue(Main.run("/morphadmin souls").matches("Souls: \\d+/50"));
    }

    @Test
    void job16MutesWarnings() {
        // Without an argument the command turns muting on, while the argument true below turns
        // warnings back on.
        assertEquals("Warnings are now muted", Main.run("/morphadmin warnings"));
        assertTrue(Config.MUTE_WARNINGS.get());
        assertTrue(MorphWarnings.muted());
        assertEquals("Warnings: muted", Main.run("/morphadmin warnings status"));
        assertEquals("Warnings are now shown", Main.run("/morphadmin warnings true"));
        assertFalse(MorphWarnings.muted());
    }

    @Test
    void job17SetsStaffSlot() {
        assertEquals("Staff of Life slot: off", Main.run("/morphadmin staffslot off"));
        assertFalse(Config.MCA_STAFF_SLOT.get());
        assertFalse(McaSupport.staffSlotEnabled());
        assertEquals("Staff of Life slot: on", Main.run("/morphadmin staffslot on"));
        assertTrue(McaSupport.staffSlotEnabled());
    }

    @Test
    void job18KeepsMorphOnDeath() {
        assertEquals("Keep morph on death: on", Main.run("/morphadmin keepmorph true"));
        assertTrue(Config.KEEP_MORPH_ON_DEATH.get());
        assertEquals("Keep morph on death: off", Main.run("/morphadmin keepmorph false"));
        // Without an argument the command only reports the current state.
        assertEquals("Keep morph on death: off", Main.run("/morphadmin keepmorph"));
    }

    @Test
    void job19MobSensesAdmin() {
        // The count of reloaded senses is not fixed, but the file named in the reply must be the
        // mob senses JSON.
        assertTrue(Main.run("/morphadmin senses reload").matches("Reloaded \\d+ senses from .*morphsofpkg-mob-senses.json"));
        // A bare path such as bat is resolved to its minecraft id.
        assertEquals("Sense forced to minecraft:bat", Main.run("/morphadmin senses bat"));
        assertEquals("minecraft:bat", MobSensesHandler.overrideOf(p));
        assertEquals("Mob senses: on | Active: on | Mob: minecraft:bat\nForced sense: minecraft:bat",
                Main.run("/morphadmin senses status"));
        assertEquals("Forced sense cleared", Main.run("/morphadmin senses off"));
        assertNull(MobSensesHandler.overrideOf(p));
    }

    @Test
    void job20GrantsAbsorbedPowers() {
        // Removing all first makes the ability mask start at 0 whatever earlier tests granted.
        Main.run("/morphadmin absorbe Dev all false");
        assertEquals(0, cap().getAbsorbedAbilities());
        assertTrue(Main.run("/morphadmin absorbe Dev elytra").startsWith("Absorbed ability added: "));
        assertTrue(cap().hasAbsorbed(AbsorbedAbility.ELYTRA));
        // The client capability must hold the same ability mask as the server.
        assertEquals(cap().getAbsorbedAbilities(), Minecraft.m_91087_().f_91074_
                .getCapability(MorphCapabilityProvider.MORPH_CAP).map(IMorphCapability::getAbsorbedAbilities).orElse(-1));
        assertTrue(Main.run("/morphadmin absorbe Dev elytra").startsWith("Already absorbed: "));
        // Both "no" and "off" remove an ability; a second removal reports that it is not absorbed
        // yet.
        assertTrue(Main.run("/morphadmin absorbe Dev elytra no").startsWith("Absorbed ability removed: "));
        assertTrue(Main.run("/morphadmin absorbe Dev elytra off").startsWith("Not absorbed yet: "));
        assertEquals("Unknown absorbed ability: nosuch", Main.run("/morphadmin absorbe Dev nosuch"));
        // Without a flag, all grants every ability, here checked for two of them.
        Main.run("/morphadmin absorbe Dev all");
        assertTrue(cap().hasAbsorbed(AbsorbedAbility.ELYTRA) && cap().hasAbsorbed(AbsorbedAbility.CAMPFIRE));
    }

    @Test
    void job21PreviewsAbsorbScene() {
        // Style 0 needs a mob name while the player has no morph; after transforming, style 1 uses
        // the current morph.
        assertEquals("You have no morph to test; name a mob", Main.run("/morphadmin absorb test 0"));
        assertTrue(Main.run("/morphadmin absorb test 0 minecraft:zombie").startsWith("Absorb test: "));
        Main.run("/morph me transform zombie");
        assertTrue(Main.run("/morphadmin absorb test 1").startsWith("Absorb test: "));
    }

    @Test
    void job22BiomassAndUpgrades() {
        ((IMorphCapability.Impl) cap()).setUpgradeCapacity(0);
        BiomassHandler.setBiomass(p, 0);
        String out = Main.run("/morphadmin biomass");
        assertTrue(out.startsWith("Biomass: 0.0/") && out.contains("| Capacity lv 0"), out);
        assertTrue(Main.run("/morphadmin upgrade capacity").startsWith("Not enough biomass: 0.0"));
        // Biomass is set to exactly the cost, so a successful purchase leaves 0.0.
        BiomassHandler.setBiomass(p, Config.BIOMASS_CAPACITY_COST.get());
        assertEquals("Upgrade bought: capacity", Main.run("/morphadmin upgrade capacity"));
        assertEquals(1, BiomassHandler.getUpgradeLevel(p, "biomass_capacity"));
        assertEquals(0.0, BiomassHandler.getBiomass(p));
    }

    @Test
    void job26HandVisibilityRules() {
        // Starts from default hand rules, since an earlier run may have left overrides.
        Main.run("/morphadmin hand reset");
        assertEquals("Hands for minecraft:zombie: off", Main.run("/morphadmin hand set \"minecraft:zombie\" false"));
        assertEquals(Boolean.FALSE, MorphRuleStore.handOverrides(p).get("minecraft:zombie"));
        assertFalse(MorphClientRules.handVisible("minecraft:zombie"));
        // The global toggle hides hands for every mob, not only the one with an override.
        assertEquals("Hands: off", Main.run("/morphadmin hand toggle"));
        assertFalse(MorphRuleStore.hand(p).global());
        assertFalse(MorphClientRules.handVisible("minecraft:pig"));
        assertEquals("Hand rules reset", Main.run("/morphadmin hand reset"));
        assertTrue(MorphRuleStore.hand(p).global());
        // After reset the zombie's per-mob override is gone too.
        assertTrue(MorphClientRules.handVisible("minecraft:zombie"));
    }

    @Test
    void job27RestrictionRules() {
        Main.run("/morphadmin restrictions reset");
        // The per-mob rule must apply to the current morph, so the player morphs before it is set.
        Main.run("/morph me transform zombie");
        assertFalse(MorphRuleStore.restricted(p, MorphRestrictions.Kind.CRAFTING));
        assertEquals("crafting for minecraft:zombie: on",
                Main.run("/morphadmin restrictions setmob \"minecraft:zombie\" crafting true"));
        assertTrue(MorphRuleStore.restricted(p, MorphRestrictions.Kind.CRAFTING));
        // "fly" is accepted for the flight kind.
        assertEquals("flight for all: on", Main.run("/morphadmin restrictions set fly on"));
        assertTrue(MorphRuleStore.restricted(p, MorphRestrictions.Kind.FLIGHT));
        String list = Main.run("/morphadmin restrictions list");
        // The list ends with every restriction kind the command accepts.
        assertTrue(list.contains("minecraft:zombie") && list.endsWith("Available: crafting, item_use, block_interact,"
                + " block_break, entity_interact, flight, abilities"), list);
        assertEquals("Restrictions reset", Main.run("/morphadmin restrictions reset"));
        assertFalse(MorphRuleStore.restricted(p, MorphRestrictions.Kind.CRAFTING));
    }

    @Test
    void job28RunsShowcase() {
        Config.SHOWCASE_ENABLED.set(true);
        cap().setShifter(true);
        Minecraft mc = Minecraft.m_91087_();
        // Passes null to m_91152_, as the pause test does after its check.
        mc.m_91152_(null);
        File shots = new File(mc.f_91069_, "screenshots");
        // The old screenshot is deleted so the isFile check proves the showcase took a new one.
        new File(shots, "showcase_mutation_75.png").delete();
        // The camera starts in first person so the switch during the showcase and the return on
        // stop can both be checked.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        Main.run("/morph me menu add minecraft:pig");
        Main.run("/morph me menu add minecraft:cow");
        Main.run("/morphadmin showcase morphs pig cow");
        // A hold of 0 ticks with autoshoot on makes the showcase move through its steps within the
        // 100 ticks below.
        Main.run("/morphadmin showcase hold 0");
        Main.run("/morphadmin showcase autoshoot on");
        assertTrue(Main.run("/morphadmin showcase start 1").startsWith("Showcase started: Mutation"));
        Main.run("tick 1");
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.f_91066_.m_92176_());
        assertTrue(mc.f_91066_.f_92062_);
        // One tick after starting, the current morph must be the first of the two showcase types;
        // after 100 more it must be the other.
        assertEquals(EntityType.f_20510_, cap().getCurrentMorph());
        Main.run("tick 100");
        assertEquals(EntityType.f_20557_, cap().getCurrentMorph());
        // The file name shows the Mutation showcase took its screenshot at step 75.
        assertTrue(new File(shots, "showcase_mutation_75.png").isFile());
        assertTrue(Main.run("/morphadmin showcase stop").startsWith("Showcase stopped"));
        // Stopping puts the camera back to first person and clears the morph.
        assertEquals(CameraType.FIRST_PERSON, mc.f_91066_.m_92176_());
        assertNull(cap().getCurrentMorph());
    }

    @Test
    void showcaseHoldsPlayerAndCameraAndStopsOnPause() {
        Config.SHOWCASE_ENABLED.set(true);
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer local = mc.f_91074_;
        Main.run("/morphadmin showcase freeze on");
        Main.run("/morphadmin showcase start 0");
        double x = local.m_20185_();
        float yaw = local.m_146908_();
        // The client player is moved 3 blocks along x and turned 90 degrees, so the next tick
        // shows whether freeze puts both back.
        local.m_6034_(x + 3.0D, local.m_20186_(), local.m_20189_());
        local.m_146922_(yaw + 90.0F);
        Main.run("tick 1");
        assertEquals(x, local.m_20185_());
        assertEquals(yaw, local.m_146908_());
        // A pause screen ends the showcase on the next tick, and the screen is then closed so
        // later tests run without it.
        mc.m_91152_(new PauseScreen(true));
        assertTrue(Main.run("tick 1").startsWith("Showcase stopped"));
        mc.m_91152_(null);
    }

    @Test
    void job29ConfiguresShowcase() {
        // 40 ticks at 20 ticks per second gives the 2.0 s shown.
        assertEquals("Hold set to 40 ticks (2.0s)", Main.run("/morphadmin showcase hold 40"));
        assertEquals("Player freeze off", Main.run("/morphadmin showcase freeze off"));
        assertEquals("Auto screenshots off", Main.run("/morphadmin showcase autoshoot off"));
        assertEquals("Morph A: minecraft:pig\nMorph B: minecraft:cow", Main.run("/morphadmin showcase morphs pig cow"));
        assertEquals("Camera free", Main.run("/morphadmin showcase camera free"));
        String out = Main.run("/morphadmin showcase status");
        // Status reports every setting made above in one line.
        assertTrue(out.contains("A: minecraft:pig | B: minecraft:cow")
                && out.contains("Framing: free | Freeze: off | Auto shots: off | Hold: 40"), out);
    }

    @Test
    void adminRefusals() {
        // With player overrides off, both hand and restriction changes are refused.
        Config.RULES_PLAYER_OVERRIDES.set(false);
        assertEquals("Rule changes are locked on this server", Main.run("/morphadmin hand toggle"));
        assertEquals("Rule changes are locked on this server", Main.run("/morphadmin restrictions set flight false"));
        assertEquals("Unknown value: maybe (use shifter or normal)", Main.run("/morphadmin race set Dev maybe"));
        assertEquals("Usage: /morphadmin cooldown <true|false>", Main.run("/morphadmin cooldown yes"));
        // Values outside the argument's range fail in command parsing, before the command runs.
        assertTrue(Main.run("/morphadmin souls limit 5000").startsWith("Integer must not be more than 1000"));
        assertTrue(Main.run("/morphadmin race chance 2").startsWith("Double must not be more than 1.0"));
        // A selector is not accepted where the player name goes, so parsing fails at the @.
        assertTrue(Main.run("/morphadmin absorbe @s elytra").startsWith("Expected whitespace to end one argument"));
        assertEquals("Unknown absorb style", Main.run("/morphadmin absorb test 9 zombie"));
        assertEquals("Unknown sense mob: nosuchmob", Main.run("/morphadmin senses nosuchmob"));
        // MCA is not loaded in this test game, so MCA commands are refused.
        assertEquals("MCA is not loaded", Main.run("/morphadmin mca add"));
        Config.SHOWCASE_ENABLED.set(false);
        assertEquals("Showcase mode is disabled in the config", Main.run("/morphadmin showcase start"));
    }
}
