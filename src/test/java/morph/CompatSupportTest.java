/*
 * Checks the Cobblemon, First Aid and Alex's Mobs helpers in a game where none of those mods is
 * loaded. Species ids make a round trip through variant NBT, and blank or missing input gives null
 * or an empty string. The mod-facing calls shown return false, null or zero, or simply run their
 * fallback, without throwing.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Species ids and the absent-mod paths of the compat classes (jobs 5, 53, 78, 89, 92; every job runs without those mods). */
class CompatSupportTest {

    @Test
    void cobblemonSpeciesSurvivesTheVariantNbt() {
        // Surrounding spaces are dropped and the name comes back lowercased in the cobblemon
        // namespace, so " Pikachu " reads as cobblemon:pikachu; an id that already has the
        // namespace passes through unchanged.
        CompoundTag variant = CobblemonSupport.buildVariantNbtFromSpecies(" Pikachu ");
        String species = CobblemonSupport.speciesIdFromEntityNbt(variant);
        assertEquals("cobblemon:pikachu", species);
        // The server and the HUD key the move cooldown from the same species.
        assertEquals(MorphAbilityRouting.pokemonCooldownKey("pikachu"), MorphAbilityRouting.pokemonCooldownKey(species));
        assertEquals("cobblemon:eevee", CobblemonSupport.speciesIdFromEntityNbt(
                CobblemonSupport.buildVariantNbtFromSpecies("cobblemon:eevee")));
        // A blank species builds no tag, and a tag with no species, or null, reads as an empty
        // string.
        assertNull(CobblemonSupport.buildVariantNbtFromSpecies("  "));
        assertEquals("", CobblemonSupport.speciesIdFromEntityNbt(new CompoundTag()));
        assertEquals("", CobblemonSupport.speciesIdFromEntityNbt(null));
        // mr_mime displays as Mr Mime, and for a non-Cobblemon type nameOrFallback returns the
        // given fallback.
        assertEquals("Mr Mime", CobblemonSupport.speciesName("mr_mime"));
        assertFalse(CobblemonSupport.isCobblemonType(EntityType.f_20510_));
        assertFalse(CobblemonSupport.isCobblemonType(null));
        assertEquals("Pig", CobblemonSupport.nameOrFallback(EntityType.f_20510_, "Pig"));
    }

    @Test
    void absentModsAreQuietNoOps() {
        assertDoesNotThrow(CobblemonSupport::init);
        assertFalse(CobblemonSupport.isLoaded());
        assertNull(CobblemonSupport.pokemonType());
        assertEquals(0, CobblemonSupport.pokedexNumber("pikachu"));
        assertFalse(FirstAidSupport.isPresent());

        // A bare server and player are built directly, with no game started.
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(UUID.randomUUID(), "Alex"));
        AtomicInteger runs = new AtomicInteger();
        // Without First Aid, preserve just runs the given action, both for a player and for null,
        // so the counter ends at 2.
        FirstAidSupport.preserve(player, runs::incrementAndGet);
        FirstAidSupport.preserve(null, runs::incrementAndGet);
        assertEquals(2, runs.get());

        // An unknown path is not handled, so the key press falls through to the next handler.
        assertFalse(AlexsMobsAbilityHelper.dispatch(player, new ResourceLocation("alexsmobs", "no_such_mob"),
                "no_such_mob", "no_such_mob"));
        // The same path under the minecraft namespace is not handled either, and neither failed
        // dispatch leaves a cooldown behind.
        assertFalse(AlexsMobsAbilityHelper.dispatch(player, new ResourceLocation("minecraft", "bald_eagle"),
                "bald_eagle", "bald_eagle"));
        assertFalse(MorphManager.isAbilityOnCooldown(player.m_20148_(), "no_such_mob"));
        assertFalse(MorphManager.isAbilityOnCooldown(player.m_20148_(), "bald_eagle"));
    }
}
