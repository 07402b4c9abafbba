/*
 * Sends the state-changing packets on NetworkHandler.CHANNEL from a running client and checks
 * their effect on both the server player's and the local player's morph capability. The game
 * starts once for the class. Before each test the menu is emptied and the race set to shifter, so
 * every test begins with nothing unlocked.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 111-115: the state-changing packets, sent through the channel as NetworkHandler registers it. */
class PacketJobsTest {

    static ServerPlayer p;

    @BeforeAll
    static void start() {
        Main.startGame();
        p = Main.logIn();
    }

    @BeforeEach
    void reset() {
        Main.run("/morph me menu del all");
        Main.run("/morphadmin race set Dev shifter");
    }

    /**
     * Reads p's capability on the server side; orElse(null) gives null when it is missing.
     */
    static IMorphCapability server() {
        return p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    /**
     * Reads the same capability from the client's local player, so each check can compare both
     * sides.
     */
    static IMorphCapability client() {
        Player local = Minecraft.m_91087_().f_91074_;
        return local.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    @Test
    void job111ClientMorphRequestIsCheckedAndApplied() {
        // A request for a type that is not unlocked is refused on the server, and nothing reaches
        // the client.
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(p.m_19879_(), p.m_20148_(), EntityType.f_20501_));
        assertNull(server().getCurrentMorph());
        assertNull(client().getCurrentMorph());

        Main.run("/morph me menu add zombie");
        // Once zombie is unlocked through the menu command, the same request takes effect on both
        // sides.
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(p.m_19879_(), p.m_20148_(), EntityType.f_20501_));
        assertEquals(EntityType.f_20501_, server().getCurrentMorph());
        assertEquals(EntityType.f_20501_, client().getCurrentMorph());

        // A null type is a request to clear the morph, and it clears both sides.
        NetworkHandler.CHANNEL.sendToServer(new SyncMorphPacket(p.m_19879_(), p.m_20148_(), (EntityType<?>) null));
        assertNull(server().getCurrentMorph());
        assertNull(client().getCurrentMorph());
    }

    @Test
    void job112UnlocksReachTheClient() {
        // Menu add and del sync the unlock to the client with no tick in between.
        Main.run("/morph me menu add cow");
        assertTrue(client().hasUnlocked(EntityType.f_20557_));
        Main.run("/morph me menu del cow");
        assertFalse(client().hasUnlocked(EntityType.f_20557_));
    }

    @Test
    void job115FavoriteToggleRoundTrip() {
        Main.run("/morph me menu add cow");
        // Favourites are toggled by ResourceLocation: the first packet adds, the second removes,
        // and each result is mirrored to the client.
        NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(new ResourceLocation("minecraft", "cow")));
        assertTrue(server().isFavorite(EntityType.f_20557_));
        assertTrue(client().isFavorite(EntityType.f_20557_));
        NetworkHandler.CHANNEL.sendToServer(new ToggleFavoritePacket(new ResourceLocation("minecraft", "cow")));
        assertFalse(server().isFavorite(EntityType.f_20557_));
        assertFalse(client().isFavorite(EntityType.f_20557_));
    }
}
