/*
 * Sets up one Forge network channel for the mod and binds each packet class to it through its
 * encode, decode and handle methods. It also offers helpers that push the staff-mute and
 * staff-slot flags to clients. Packet ids come from a static counter advanced during register(),
 * so register() has to run once, in the same order on both ends, before any packet is sent. The
 * admin-flag helpers build a SyncAdminFlagsPacket from current server values, send it player by
 * player, and swallow any failure.
 */
package morph;

import morph.boss.BossBarSyncPacket;
import morph.boss.BossCinematicPacket;
import morph.boss.BossDialogueClosePacket;
import morph.boss.BossDialogueOpenPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHandler {
    /**
     * Each end advertises this string and accepts the other only when it is exactly equal, so a
     * client and server with different values cannot use the channel. Because packet ids depend on
     * registration order, this string is the only guard against peers whose order differs.
     */
    private static final String PROTOCOL_VERSION = "18";
    /**
     * The same supplier and equals test serve as both the client-accept and server-accept checks,
     * so compatibility is a plain string comparison: "18" matches only "18" and any other reported
     * string is rejected.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("morphsofpkg", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * The next id to hand out. It starts at 0 and is never reset, so the id a packet gets is its
     * position among the calls in register().
     */
    private static int packetId = 0;

    /**
     * Registration order is the wire format: the first call gets id 0 and each later call the next
     * integer. With the 39 calls below, SyncMorphPacket is 0, BossCinematicPacket is 30 and
     * EmptyHandUsePacket is 38. Inserting a line in the middle shifts every id after it. A second
     * call would keep counting from 39 and register the same classes again.
     */
    public static void register() {
        CHANNEL.registerMessage(packetId++, SyncMorphPacket.class,
                SyncMorphPacket::encode, SyncMorphPacket::decode, SyncMorphPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncUnlockedMorphsPacket.class,
                SyncUnlockedMorphsPacket::encode, SyncUnlockedMorphsPacket::decode, SyncUnlockedMorphsPacket::handle);
        CHANNEL.registerMessage(packetId++, AbilityKeyPressedPacket.class,
                AbilityKeyPressedPacket::encode, AbilityKeyPressedPacket::decode, AbilityKeyPressedPacket::handle);
        CHANNEL.registerMessage(packetId++, FlightmareHoldPacket.class,
                FlightmareHoldPacket::encode, FlightmareHoldPacket::decode, FlightmareHoldPacket::handle);
        CHANNEL.registerMessage(packetId++, MutantActionPacket.class,
                MutantActionPacket::encode, MutantActionPacket::decode, MutantActionPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncFavoritesPacket.class,
                SyncFavoritesPacket::encode, SyncFavoritesPacket::decode, SyncFavoritesPacket::handle);
        CHANNEL.registerMessage(packetId++, ToggleFavoritePacket.class,
                ToggleFavoritePacket::encode, ToggleFavoritePacket::decode, ToggleFavoritePacket::handle);
        CHANNEL.registerMessage(packetId++, SyncBiomassPacket.class,
                SyncBiomassPacket::encode, SyncBiomassPacket::decode, SyncBiomassPacket::handle);
        CHANNEL.registerMessage(packetId++, MorphAbilityFxPacket.class,
                MorphAbilityFxPacket::encode, MorphAbilityFxPacket::decode, MorphAbilityFxPacket::handle);
        CHANNEL.registerMessage(packetId++, ScBreakBlockPacket.class,
                ScBreakBlockPacket::encode, ScBreakBlockPacket::decode, ScBreakBlockPacket::handle);
        CHANNEL.registerMessage(packetId++, ScOpenDoorPacket.class,
                ScOpenDoorPacket::encode, ScOpenDoorPacket::decode, ScOpenDoorPacket::handle);
        CHANNEL.registerMessage(packetId++, DragonGrabDropPacket.class,
                DragonGrabDropPacket::encode, DragonGrabDropPacket::decode, DragonGrabDropPacket::handle);
        CHANNEL.registerMessage(packetId++, DragonGrabAnimPacket.class,
                DragonGrabAnimPacket::encode, DragonGrabAnimPacket::decode, DragonGrabAnimPacket::handle);
        CHANNEL.registerMessage(packetId++, AcBeamPacket.class,
                AcBeamPacket::encode, AcBeamPacket::decode, AcBeamPacket::handle);
        CHANNEL.registerMessage(packetId++, SculptorInputPacket.class,
                SculptorInputPacket::encode, SculptorInputPacket::decode, SculptorInputPacket::handle);
        CHANNEL.registerMessage(packetId++, CarryAttackPacket.class,
                CarryAttackPacket::encode, CarryAttackPacket::decode, CarryAttackPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncShifterPacket.class,
                SyncShifterPacket::encode, SyncShifterPacket::decode, SyncShifterPacket::handle);
        CHANNEL.registerMessage(packetId++, MutantDeathAnimPacket.class,
                MutantDeathAnimPacket::encode, MutantDeathAnimPacket::decode, MutantDeathAnimPacket::handle);
        CHANNEL.registerMessage(packetId++, MutantHeldBlocksPacket.class,
                MutantHeldBlocksPacket::encode, MutantHeldBlocksPacket::decode, MutantHeldBlocksPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncAbilityCooldownPacket.class,
                SyncAbilityCooldownPacket::encode, SyncAbilityCooldownPacket::decode, SyncAbilityCooldownPacket::handle);
        CHANNEL.registerMessage(packetId++, MorphAbsorbPacket.class,
                MorphAbsorbPacket::encode, MorphAbsorbPacket::decode, MorphAbsorbPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncAbsorbStylePacket.class,
                SyncAbsorbStylePacket::encode, SyncAbsorbStylePacket::decode, SyncAbsorbStylePacket::handle);
        CHANNEL.registerMessage(packetId++, SyncRulesPacket.class,
                SyncRulesPacket::encode, SyncRulesPacket::decode, SyncRulesPacket::handle);
        CHANNEL.registerMessage(packetId++, AbsorbAbilityPacket.class,
                AbsorbAbilityPacket::encode, AbsorbAbilityPacket::decode, AbsorbAbilityPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncAbsorbedAbilitiesPacket.class,
                SyncAbsorbedAbilitiesPacket::encode, SyncAbsorbedAbilitiesPacket::decode, SyncAbsorbedAbilitiesPacket::handle);
        CHANNEL.registerMessage(packetId++, BeltSoundPacket.class,
                BeltSoundPacket::encode, BeltSoundPacket::decode, BeltSoundPacket::handle);
        CHANNEL.registerMessage(packetId++, SoulActionPacket.class,
                SoulActionPacket::encode, SoulActionPacket::decode, SoulActionPacket::handle);
        CHANNEL.registerMessage(packetId++, SetMorphBansPacket.class,
                SetMorphBansPacket::encode, SetMorphBansPacket::decode, SetMorphBansPacket::handle);
        CHANNEL.registerMessage(packetId++, SyncSoulsPacket.class,
                SyncSoulsPacket::encode, SyncSoulsPacket::decode, SyncSoulsPacket::handle);
        CHANNEL.registerMessage(packetId++, RecallSoulsPacket.class,
                RecallSoulsPacket::encode, RecallSoulsPacket::decode, RecallSoulsPacket::handle);
        // The boss packets come from the morph.boss package but share this counter, so they take
        // ids 30 to 33, between RecallSoulsPacket (29) and GhostModeTogglePacket (34).
        CHANNEL.registerMessage(packetId++, BossCinematicPacket.class,
                BossCinematicPacket::encode, BossCinematicPacket::decode, BossCinematicPacket::handle);
        CHANNEL.registerMessage(packetId++, BossDialogueOpenPacket.class,
                BossDialogueOpenPacket::encode, BossDialogueOpenPacket::decode, BossDialogueOpenPacket::handle);
        CHANNEL.registerMessage(packetId++, BossDialogueClosePacket.class,
                BossDialogueClosePacket::encode, BossDialogueClosePacket::decode, BossDialogueClosePacket::handle);
        CHANNEL.registerMessage(packetId++, BossBarSyncPacket.class,
                BossBarSyncPacket::encode, BossBarSyncPacket::decode, BossBarSyncPacket::handle);
        CHANNEL.registerMessage(packetId++, GhostModeTogglePacket.class,
                GhostModeTogglePacket::encode, GhostModeTogglePacket::decode, GhostModeTogglePacket::handle);
        CHANNEL.registerMessage(packetId++, SyncAdminFlagsPacket.class,
                SyncAdminFlagsPacket::encode, SyncAdminFlagsPacket::decode, SyncAdminFlagsPacket::handle);
        CHANNEL.registerMessage(packetId++, MobSensesPacket.class,
                MobSensesPacket::encode, MobSensesPacket::decode, MobSensesPacket::handle);
        CHANNEL.registerMessage(packetId++, WardenSniffPacket.class,
                WardenSniffPacket::encode, WardenSniffPacket::decode, WardenSniffPacket::handle);
        // Last registration, id 38. Packets appended after this line leave every earlier id
        // unchanged.
        CHANNEL.registerMessage(packetId++, EmptyHandUsePacket.class,
                EmptyHandUsePacket::encode, EmptyHandUsePacket::decode, EmptyHandUsePacket::handle);
    }

    /** Sends the current staff-mute/staff-slot flags to one client. No-op for a missing target. */
    public static void sendAdminFlags(ServerPlayer player) {
        // A null target returns before any packet is built, so neither flag getter is called.
        if (player == null) return;
        // Any Throwable from reading the flags or sending is dropped, so a failure for one player
        // never reaches the caller. broadcastAdminFlags relies on this to keep going through the
        // rest of its loop.
        try {
            // PLAYER distribution targets only this one player's connection. The packet carries
            // the flag values as read at this moment, so a later change reaches clients only
            // through another call.
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncAdminFlagsPacket(MorphWarnings.mutedForServer(), McaSupport.staffSlotForServer()));
        } catch (Throwable ignored) {}
    }

    /** Sends the current staff-mute/staff-slot flags to every online player. */
    public static void broadcastAdminFlags(MinecraftServer server) {
        // A null server returns silently, in the same way as the null-player check in
        // sendAdminFlags.
        if (server == null) return;
        try {
            // Each player goes through sendAdminFlags, which catches its own errors. This outer
            // catch only covers failures while obtaining or walking the collection of players
            // returned by the server.
            for (ServerPlayer sp : server.m_6846_().m_11314_()) sendAdminFlags(sp);
        } catch (Throwable ignored) {}
    }
}
