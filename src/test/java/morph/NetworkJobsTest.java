/*
 * Drives the mod's packets and commands through a running client and integrated server, started
 * once, with one logged-in ServerPlayer p shared by every test. Each test sends a packet on
 * NetworkHandler.CHANNEL or runs a command through Main.run, may advance ticks, then reads the
 * result on the other side: the server player, the client's local player, or client-side holders
 * read by reflection. Because the world and p are shared, reset clears level and menu state before
 * each test, and several tests put back items, config values or blocks they changed.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import morph.boss.BossBarOverlay;
import morph.boss.TransformingVillagerEntity;
import net.minecraft.client.CameraType;
import morph.handler.MutantMorphHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 116-130: packets sent through the mod's channel, checked on the receiving side. */
class NetworkJobsTest {

    /**
     * Shared by all tests, so anything a test leaves on it carries into the next unless reset or
     * the test undoes it.
     */
    static ServerPlayer p;

    @BeforeAll
    static void start() {
        // The game must be started before logIn, and both run once for the class.
        Main.startGame();
        p = Main.logIn();
    }

    @BeforeEach
    void reset() {
        // Clears client and level state first. Entities that are Player instances are skipped so p
        // stays, then the two commands bring the capability back to a known start.
        Minecraft.m_91087_().m_91152_(null);
        for (Entity e : p.m_284548_().m_8583_()) if (!(e instanceof Player)) e.m_146870_();
        Main.run("/morph me menu del all");
        Main.run("/morphadmin race set Dev shifter");
    }

    static IMorphCapability cap(Player who) {
        // Returns null if the player has no morph capability.
        return who.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    static int spawn(String id) {
        // Reads the entity id from the last space-separated word of the spawn command's output.
        // Output that does not end in a number throws NumberFormatException.
        String out = Main.run("spawn " + id);
        return Integer.parseInt(out.substring(out.lastIndexOf(' ') + 1));
    }

    @Test
    void job116AbilityPacketIsCheckedThenQueued() {
        // With the normal race and the MorphManager record cleared, the ability packet must start
        // no cooldown. After switching back to shifter and transforming again, the same packet
        // starts one.
        Main.run("/morph me transform endermite");
        MorphManager.clearPlayer(p.m_20148_());
        Main.run("/morphadmin race set Dev normal");
        NetworkHandler.CHANNEL.sendToServer(new AbilityKeyPressedPacket(true));
        // The cooldown is read only after a tick, because the handler queues the ability.
        Main.run("tick");
        assertFalse(MorphManager.isAbilityOnCooldown(p.m_20148_(), "endermite"));
        Main.run("/morphadmin race set Dev shifter");
        Main.run("/morph me transform endermite");
        NetworkHandler.CHANNEL.sendToServer(new AbilityKeyPressedPacket(true));
        Main.run("tick");
        assertTrue(MorphManager.isAbilityOnCooldown(p.m_20148_(), "endermite"));
    }

    @Test
    void job117MutantPickupPacketTakesTheBlockLookedAt() {
        // Grants the mutant_chemical_x absorption and puts the soul belt in the legs slot before
        // transforming. The end of the test takes both away again.
        Main.run("/morphadmin absorbe Dev mutant_chemical_x");
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        Main.run("/morph me transform mutantmonsters:mutant_enderman");
        // The fixed position and angles make the block below p the target of the primary action
        // once a tick has passed.
        p.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 90.0F);
        Main.run("tick");
        BlockPos below = p.m_20183_().m_7495_();
        NetworkHandler.CHANNEL.sendToServer(new MutantActionPacket(MutantActionPacket.ACTION_PRIMARY));
        assertTrue(p.m_9236_().m_46859_(below));
        // After the primary action, MutantMorphHandler reports exactly one held block for p.
        assertEquals(1, MutantMorphHandler.heldBlockCount(p));
        // Cleanup for the shared player and world: clear the morph, revoke the absorption, empty
        // the legs slot, reset the angle and put a block back below.
        Main.run("/morph me clear");
        Main.run("/morphadmin absorbe Dev mutant_chemical_x no");
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        p.m_146926_(0.0F);
        p.m_9236_().m_46597_(below, Blocks.f_50440_.m_49966_());
    }

    @Test
    void job120GuardianLaserStartReachesTheClient() throws ReflectiveOperationException {
        Main.run("/morph me transform guardian");
        Main.run("tick");
        MorphManager.clearPlayer(p.m_20148_());
        int pig = spawn("minecraft:pig");
        Main.run("key key.morph.ability");
        Main.run("tick");
        // The laser map is private and static, so it is read by reflection with a null instance.
        // It is keyed by p.m_19879_() and must hold the spawned pig's id.
        Field lasers = MorphAbilityFxHandler.class.getDeclaredField("ACTIVE_LASER_TARGETS");
        lasers.setAccessible(true);
        assertEquals(pig, ((java.util.Map<?, ?>) lasers.get(null)).get(p.m_19879_()));
    }

    @Test
    void job121MutantDownedEffectTipsTheMorphOver() {
        Main.run("/morph me transform zombie");
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK); // the morph is drawn in the frame
        // The ON effect, sent to p's client, must leave the fake f_20501_ entity's f_20919_ at 20
        // after a tick. The OFF effect brings it back to 0.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new MutantDeathAnimPacket(p.m_20148_(), MutantDeathAnimPacket.FX_ZOMBIE_DOWNED_ON));
        Main.run("tick");
        // ensureFakeEntity returns the client's fake entity for that type, which is the object the
        // packets act on.
        LivingEntity fake = (LivingEntity) RenderHandler.ensureFakeEntity(mc.f_91074_, EntityType.f_20501_);
        assertEquals(20, fake.f_20919_);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new MutantDeathAnimPacket(p.m_20148_(), MutantDeathAnimPacket.FX_ZOMBIE_DOWNED_OFF));
        Main.run("tick");
        // The camera is reset before the last assert, so a failure does not leave the view changed
        // for later tests.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        assertEquals(0, fake.f_20919_);
    }

    @Test
    void job122AbsorbStyleChoiceReachesTheServer() {
        // A choice of 3 made on the client reaches the server within one tick.
        MorphAbsorptionStyle.set(p.m_20148_(), 3);
        Main.run("tick");
        assertEquals(3, SyncAbsorbStylePacket.serverStyle(p.m_20148_()));
        // A packet carrying 9 leaves the server's value at 3.
        NetworkHandler.CHANNEL.sendToServer(new SyncAbsorbStylePacket(9));
        assertEquals(3, SyncAbsorbStylePacket.serverStyle(p.m_20148_()));
    }

    @Test
    void job118UseAndAttackKeysPunchAndDropWhatTheDragonCarries() {
        Main.run("/morph me transform ender_dragon");
        Main.run("tick");
        net.minecraft.world.entity.LivingEntity pig =
                (net.minecraft.world.entity.LivingEntity) p.m_9236_().m_6815_(spawn("minecraft:pig"));
        // Anatomy restrictions are off only around the posted event and are restored in finally,
        // so other tests see the original setting.
        boolean anatomy = Config.ANATOMY_RESTRICTIONS.get();
        Config.ANATOMY_RESTRICTIONS.set(false);
        try {
            // Posting the interact event while morphed as the dragon grabs the pig, and the
            // carried state is checked through m_20068_.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, pig));
        } finally {
            Config.ANATOMY_RESTRICTIONS.set(anatomy);
        }
        assertTrue(pig.m_20068_());
        Minecraft.m_91087_().f_91077_ = null; // aimed at nothing, empty hand
        Minecraft.m_91087_().f_91074_.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        float health = pig.m_21223_();
        // Tapping f_92096_ with nothing aimed and an empty hand must lower the pig's health.
        tap(Minecraft.m_91087_().f_91066_.f_92096_);
        assertTrue(pig.m_21223_() < health);
        Main.run("tick " + Config.CARRY_GRAB_GRACE_TICKS.get()); // a fresh grab cannot be dropped at once
        // Once the grace ticks have passed, tapping f_92095_ releases the pig.
        tap(Minecraft.m_91087_().f_91066_.f_92095_);
        assertFalse(pig.m_20068_());
    }

    /**
     * Presses, ticks, releases and ticks again, so the client sees one full press and release
     * spread over two ticks.
     */
    static void tap(net.minecraft.client.KeyMapping key) {
        key.press();
        Main.run("tick");
        key.release();
        Main.run("tick");
    }

    @Test
    void job119GhostToggleReachesBothSidesOnlyForGhostMorphs() {
        // A zombie morph ignores the ghost toggle on both sides.
        Main.run("/morph me transform zombie");
        NetworkHandler.CHANNEL.sendToServer(new GhostModeTogglePacket(true));
        assertFalse(p.f_19794_ || Minecraft.m_91087_().f_91074_.f_19794_);
        // As a vex, enabling sets f_19794_ and m_20068_ on the server and client players, and
        // disabling clears f_19794_ on both. The asserts follow the sends with no tick.
        Main.run("/morph me transform vex");
        NetworkHandler.CHANNEL.sendToServer(new GhostModeTogglePacket(true));
        assertTrue(p.f_19794_ && p.m_20068_());
        assertTrue(Minecraft.m_91087_().f_91074_.f_19794_ && Minecraft.m_91087_().f_91074_.m_20068_());
        NetworkHandler.CHANNEL.sendToServer(new GhostModeTogglePacket(false));
        assertFalse(Minecraft.m_91087_().f_91074_.f_19794_ || p.f_19794_);
    }

    @Test
    void job122AbsorbSceneReachesTheClient() {
        // The absorb test command must reply with text starting "Absorb test: " and leave a scene
        // for p's entity id whose typeId is the tested mob.
        assertTrue(Main.run("/morphadmin absorb test 0 minecraft:zombie").startsWith("Absorb test: "));
        MorphAbsorbPacket scene = MorphAbsorbPacket.scene(p.m_19879_());
        assertNotNull(scene);
        assertEquals("minecraft:zombie", scene.typeId);
    }

    @Test
    void job125ReleasesAreThrottledPerPlayer() throws InterruptedException {
        Thread.sleep(260);
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        // Unbans zombie, then stores three zombie souls, so the release requests are not refused
        // and have stock to draw from.
        SoulStore.setBans(p, List.of("minecraft:zombie"), false);
        SoulStore.add(p, "minecraft:zombie", new CompoundTag(), null, 3);
        int stock = SoulStore.totalOfId(p, "minecraft:zombie");
        // Two identical RELEASE requests for one soul each are sent back to back. Only one takes
        // effect, so the stock drops by exactly one.
        NetworkHandler.CHANNEL.sendToServer(new SoulActionPacket(SoulActionPacket.RELEASE, "minecraft:zombie", new CompoundTag(), 1, false));
        NetworkHandler.CHANNEL.sendToServer(new SoulActionPacket(SoulActionPacket.RELEASE, "minecraft:zombie", new CompoundTag(), 1, false));
        Main.run("tick");
        // The belt comes off before the assert, so a failure still leaves p's legs slot empty.
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        assertEquals(stock - 1, SoulStore.totalOfId(p, "minecraft:zombie"));
    }

    @Test
    void job123AbsorbedPowersReachTheClient() {
        // Revoking and then granting every absorbed power by command each show up in the client
        // capability without a tick.
        Main.run("/morphadmin absorbe Dev all false");
        assertFalse(cap(Minecraft.m_91087_().f_91074_).hasAbsorbed(AbsorbedAbility.ELYTRA));
        Main.run("/morphadmin absorbe Dev all");
        assertTrue(cap(Minecraft.m_91087_().f_91074_).hasAbsorbed(AbsorbedAbility.ELYTRA));
    }

    @Test
    void job124BeltSoundChoiceIsStoredAndEchoed() {
        // Style 2 is stored and echoed to the client. 99 is not kept, and both sides then read 0.
        NetworkHandler.CHANNEL.sendToServer(new BeltSoundPacket(2));
        assertEquals(2, cap(p).getBeltSoundStyle());
        assertEquals(2, cap(Minecraft.m_91087_().f_91074_).getBeltSoundStyle());
        NetworkHandler.CHANNEL.sendToServer(new BeltSoundPacket(99));
        assertEquals(0, cap(p).getBeltSoundStyle());
        assertEquals(0, cap(Minecraft.m_91087_().f_91074_).getBeltSoundStyle());
    }

    @Test
    void job126BanPacketBansKnownIdsAndSyncsThem() {
        // cow is banned on the server and synced to the client, while the unknown nomod:nothing
        // never reaches the client list. The false flag then unbans cow.
        NetworkHandler.CHANNEL.sendToServer(new SetMorphBansPacket(List.of("minecraft:cow", "nomod:nothing"), true));
        assertTrue(SoulStore.banned(p, "minecraft:cow"));
        assertTrue(SoulClient.banned("minecraft:cow"));
        assertFalse(SoulClient.bans().contains("nomod:nothing"));
        NetworkHandler.CHANNEL.sendToServer(new SetMorphBansPacket(List.of("minecraft:cow"), false));
        assertFalse(SoulClient.banned("minecraft:cow"));
    }

    @Test
    void job127BossTicksSyncItsBarToTheClient() throws ReflectiveOperationException {
        // After 40 ticks, the client overlay's private syncedBossId, read by reflection from the
        // singleton, must equal the boss entity's UUID.
        int boss = spawn("morphsofpkg:transforming_villager");
        Main.run("tick 40");
        Field id = BossBarOverlay.class.getDeclaredField("syncedBossId");
        id.setAccessible(true);
        assertEquals(p.m_9236_().m_6815_(boss).m_20148_(), id.get(BossBarOverlay.getInstance()));
    }

    @Test
    void job128RightClickOpensTheDialogueAndItsCloseReachesTheBoss() {
        int boss = spawn("morphsofpkg:transforming_villager");
        TransformingVillagerEntity villager = (TransformingVillagerEntity) p.m_9236_().m_6815_(boss);
        // Using the boss opens BossDialogueScreen and sets the villager talking. Pressing and
        // releasing key code 256 closes it, and the close reaches the server entity.
        Main.run("useon " + boss);
        assertEquals("morph.boss.BossDialogueScreen", Main.run("screen"));
        assertTrue(villager.isTalking());
        Main.run("keydown 256");
        Main.run("keyup 256");
        assertFalse(villager.isTalking());
    }

    @Test
    void job129SniffPacketMakesTheMobGlow() {
        int pig = spawn("minecraft:pig");
        // The packet carries entity ids, and the client looks the pig up in its own level by the
        // same id to check the glow.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new WardenSniffPacket(new int[] {pig}));
        assertTrue(MobSensesClient.isSniffGlowing(Minecraft.m_91087_().f_91073_.m_6815_(pig)));
    }

    @Test
    void job130ServerAdminFlagsWinOverTheClientConfig() {
        // The server flags are set by command, then the client config is set to the opposite
        // values.
        Main.run("/morphadmin warnings true");
        Main.run("/morphadmin staffslot on");
        try {
            Config.MUTE_WARNINGS.set(true);
            Config.MCA_STAFF_SLOT.set(false);
            // Before any sync packet, the admin flags already outrank the client config.
            assertFalse(MorphWarnings.muted());
            assertTrue(McaSupport.staffSlotEnabled());
            // A sync carrying true and false flips both answers, so muted and staffSlotEnabled
            // follow the packet and not Config.
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new SyncAdminFlagsPacket(true, false));
            assertTrue(MorphWarnings.muted());
            assertFalse(McaSupport.staffSlotEnabled());
        } finally {
            // Puts the admin flags back even when an assert fails.
            Main.run("/morphadmin warnings true");
            Main.run("/morphadmin staffslot on");
        }
    }
}
