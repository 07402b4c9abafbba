/*
 * Checks the saved and compared morph state without a running world. It covers MorphVariant
 * equality and keys, the current-form and unlock rules of IMorphCapability.Impl, its
 * serializeNBT/deserializeNBT round trip, PlayerMorphData's own NBT and identity, the shared cap
 * in MorphFavorites, and MorphModFilter's name matching. Two helpers build fixtures: sheep makes a
 * variant from a colour and a baby flag, and skinned makes a player morph with a full profile and
 * skin fields. Each test builds fresh objects, so no state passes between tests.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** The saved and compared morph state: variants, player morphs, favourites and the capability NBT (jobs 2, 5, 36, 68, 72, 77). */
class MorphStateTest {

    /**
     * Builds a variant of EntityType.f_20520_ whose tag holds Color, plus IsBaby only when baby is
     * true. The equality tests compare it with tags written in another order.
     */
    private static MorphVariant sheep(int color, boolean baby) {
        CompoundTag t = new CompoundTag();
        if (baby) t.m_128379_("IsBaby", true);
        t.m_128405_("Color", color);
        return new MorphVariant(EntityType.f_20520_, t);
    }

    /**
     * Fills in every skin field: a GameProfile with a signed textures property, a skin model and a
     * skin URL. The round-trip tests can then check that each one survives.
     */
    private static PlayerMorphData skinned(UUID id, String name) {
        PlayerMorphData d = new PlayerMorphData(id, name);
        GameProfile p = new GameProfile(id, name);
        p.getProperties().put("textures", new Property("textures", "c2tpbg==", "sig"));
        d.setGameProfile(p);
        d.setSkinModel("slim");
        d.setSkinUrl("http://textures/skin");
        return d;
    }

    @Test
    void variantsAreTheSameWhenTypeAndVariantDataMatch() {
        CompoundTag other = new CompoundTag();
        other.m_128405_("Color", 14);
        other.m_128379_("IsBaby", true);
        MorphVariant a = sheep(14, true);
        MorphVariant b = new MorphVariant(EntityType.f_20520_, other);
        // other writes Color before IsBaby and the helper writes them the other way round.
        // Equality, hash and variant key still agree, so write order does not count.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(a.getVariantKey(), b.getVariantKey());
        // The variant keeps its own copy: a reused tag changes neither its identity nor its data.
        other.m_128405_("Color", 3);
        assertEquals(a, b);
        // b still reads 14 after the caller's tag was changed to 3.
        assertEquals(14, b.getNbtData().m_128451_("Color"));
        // The set lookup finds b only because equals and hashCode agree.
        assertTrue(Set.of(a).contains(b));

        // Baby flag, entity type and colour each take part in identity, and the variant key also
        // changes with colour.
        assertNotEquals(a, sheep(14, false));
        assertNotEquals(a.getVariantKey(), sheep(3, true).getVariantKey());
        assertNotEquals(a, new MorphVariant(EntityType.f_20557_, a.getNbtData()));

        // An MCA villager is the same variant whatever its snapshot says besides its UUID.
        CompoundTag v1 = new CompoundTag();
        v1.m_128359_(McaSupport.NBT_UUID, "0-0-0-0-1");
        v1.m_128359_(McaSupport.NBT_NAME, "Ann");
        // v2 starts as a copy of v1, so NBT_NAME is the only field that differs between them.
        CompoundTag v2 = v1.m_6426_();
        v2.m_128359_(McaSupport.NBT_NAME, "Ann Smith");
        assertEquals(new MorphVariant(EntityType.f_20492_, v1), new MorphVariant(EntityType.f_20492_, v2));
    }

    @Test
    void currentFormsStayExclusiveAndPlayerUnlocksKeepTheNewest() {
        // Only one current form is held at a time: a mob type with an optional variant, or a
        // player morph.
        IMorphCapability.Impl cap = new IMorphCapability.Impl();
        // /morph transform sets the variant, then its type: the variant must stay.
        cap.setCurrentVariant(sheep(14, true));
        cap.setCurrentMorph(EntityType.f_20520_);
        assertEquals(sheep(14, true), cap.getCurrentVariant());
        // Switching to a type other than the variant's drops the variant, so a variant never
        // outlives its type.
        cap.setCurrentMorph(EntityType.f_20557_);
        assertNull(cap.getCurrentVariant());
        PlayerMorphData friend = skinned(UUID.randomUUID(), "Friend");
        // Setting a player morph clears the mob type and makes isPlayerMorph true. Setting a type
        // afterwards makes it false again.
        cap.setCurrentPlayerMorph(friend);
        assertNull(cap.getCurrentMorph());
        assertTrue(cap.isPlayerMorph());
        cap.setCurrentMorph(EntityType.f_20557_);
        assertFalse(cap.isPlayerMorph());
        cap.setCurrentVariant(sheep(3, false));
        // clearMorph resets the type and the variant together.
        cap.clearMorph();
        assertNull(cap.getCurrentMorph());
        assertNull(cap.getCurrentVariant());

        // Adding a player again replaces the stored skin; removal goes by UUID.
        cap.unlockPlayer(new PlayerMorphData(friend.getPlayerUUID(), "Friend"));
        cap.unlockPlayer(friend);
        // Both unlocks carry the same UUID, so one entry remains and it is the later one with skin
        // model slim.
        assertEquals(1, cap.getUnlockedPlayerMorphs().size());
        assertEquals("slim", cap.getUnlockedPlayerMorphs().iterator().next().getSkinModel());
        // The argument to remove has a different name, so removal matches on UUID alone.
        assertTrue(cap.removeUnlockedPlayer(new PlayerMorphData(friend.getPlayerUUID(), "old name")));
        assertFalse(cap.hasUnlockedPlayer(friend.getPlayerUUID()));
    }

    @Test
    void capabilityNbtRoundTripKeepsTheWholeState() {
        // Sets every saved field, then loads the tag into a second Impl that already holds an
        // unrelated unlock.
        IMorphCapability.Impl cap = new IMorphCapability.Impl();
        UUID friend = UUID.randomUUID();
        cap.unlock(EntityType.f_20557_);
        // Two variants that differ only by the baby flag both stay in the unlocked set.
        cap.unlockVariant(sheep(14, false));
        cap.unlockVariant(sheep(14, true));
        cap.unlockPlayer(skinned(friend, "Friend"));
        // After loading, f_20520_ is both the current type and an unlocked type, though unlock was
        // only ever called with f_20557_. The variant calls therefore bring their type along.
        cap.setCurrentVariant(sheep(14, true));
        cap.toggleFavorite(EntityType.f_20557_);
        // The favourite is toggled with a bare PlayerMorphData holding only UUID and name. After
        // loading it still matches the skinned unlock.
        cap.toggleFavorite(new PlayerMorphData(friend, "Friend"));
        cap.setShifter(true);
        cap.setShifterDecided(true);
        cap.setBiomass(12.5);
        cap.setUpgradeCapacity(2);
        cap.setUpgradeRegen(1);
        cap.absorbAbility(AbsorbedAbility.ELYTRA);
        // The belt style is stored as the enum's ordinal int.
        cap.setBeltSoundStyle(BeltSoundStyle.ROAR.ordinal());

        IMorphCapability.Impl loaded = new IMorphCapability.Impl();
        // The f_20510_ unlock is missing from the expected set below, so deserializeNBT replaces
        // state instead of merging into it.
        loaded.unlock(EntityType.f_20510_);
        loaded.deserializeNBT(cap.serializeNBT());

        assertEquals(Set.of(EntityType.f_20557_, EntityType.f_20520_), loaded.getUnlockedMorphs());
        assertEquals(Set.of(sheep(14, false), sheep(14, true)), loaded.getUnlockedVariants());
        assertEquals(sheep(14, true), loaded.getCurrentVariant());
        assertSame(EntityType.f_20520_, loaded.getCurrentMorph());
        // A variant is current, so no player morph comes back.
        assertNull(loaded.getCurrentPlayerMorph());
        PlayerMorphData p = loaded.getUnlockedPlayerMorphs().iterator().next();
        assertEquals("Friend", p.getPlayerName());
        assertEquals("slim", p.getSkinModel());
        assertTrue(loaded.isFavorite(EntityType.f_20557_));
        assertTrue(loaded.isFavorite(p));
        assertTrue(loaded.isShifter());
        assertTrue(loaded.isShifterDecided());
        assertEquals(12.5, loaded.getBiomass());
        assertEquals(2, loaded.getUpgradeCapacity());
        assertEquals(1, loaded.getUpgradeRegen());
        assertTrue(loaded.hasAbsorbed(AbsorbedAbility.ELYTRA));
        assertEquals(BeltSoundStyle.ROAR.ordinal(), loaded.getBeltSoundStyle());

        // In the second round the player morph is current. On load it must return as the current
        // form with no mob type.
        cap.setCurrentPlayerMorph(skinned(friend, "Friend"));
        loaded.deserializeNBT(cap.serializeNBT());
        assertEquals(friend, loaded.getCurrentPlayerMorph().getPlayerUUID());
        assertTrue(loaded.isPlayerMorph());
        assertNull(loaded.getCurrentMorph());
    }

    @Test
    void loadingDropsIdsNoLongerRegisteredAndKeepsTheRest() {
        // Writes a valid tag, then puts ids from an unregistered namespace into the current and
        // unlocked keys.
        IMorphCapability.Impl cap = new IMorphCapability.Impl();
        cap.unlock(EntityType.f_20501_);
        cap.setCurrentMorph(EntityType.f_20501_);
        CompoundTag tag = cap.serializeNBT();
        // The unknown current id loads as no current morph, and loading does not fail.
        tag.m_128359_("current", "removedmod:ghoul");
        ListTag unlocked = new ListTag();
        unlocked.add(StringTag.m_129297_("removedmod:ghoul"));
        unlocked.add(StringTag.m_129297_("minecraft:zombie"));
        // The list mixes an unknown id with zombie. Only the registered id survives, and unrelated
        // keys such as biomass still load.
        tag.m_128365_("unlocked", unlocked);
        tag.m_128347_("biomass", 3.0);

        IMorphCapability.Impl loaded = new IMorphCapability.Impl();
        loaded.deserializeNBT(tag);
        assertNull(loaded.getCurrentMorph());
        assertEquals(Set.of(EntityType.f_20501_), loaded.getUnlockedMorphs());
        assertEquals(3.0, loaded.getBiomass());
    }

    @Test
    void playerMorphNbtKeepsTheSkinAndIsKeyedByUuid() {
        UUID id = UUID.randomUUID();
        // Round-trips through PlayerMorphData's own NBT methods and checks name, skin model, URL,
        // and the value and signature of the textures property.
        PlayerMorphData back = PlayerMorphData.deserializeNBT(skinned(id, "Steve").serializeNBT());
        assertEquals(id, back.getPlayerUUID());
        assertEquals("Steve", back.getPlayerName());
        assertEquals("slim", back.getSkinModel());
        assertEquals("http://textures/skin", back.getSkinUrl());
        // resolveProfile rebuilds a GameProfile whose textures property keeps the saved value and
        // signature.
        Property tex = back.resolveProfile().getProperties().get("textures").iterator().next();
        assertEquals("c2tpbg==", tex.getValue());
        assertEquals("sig", tex.getSignature());

        // Equality and hash use only the UUID: a different name still matches, and a different
        // UUID does not.
        assertEquals(back, new PlayerMorphData(id, "renamed"));
        assertEquals(back.hashCode(), new PlayerMorphData(id, "renamed").hashCode());
        assertNotEquals(back, new PlayerMorphData(UUID.randomUUID(), "Steve"));
        // An empty tag throws IllegalArgumentException and gives back no half-built morph.
        assertThrows(IllegalArgumentException.class, () -> PlayerMorphData.deserializeNBT(new CompoundTag()));
    }

    @Test
    void favouritesToggleAndShareOneLimit() {
        // Player morphs and entity types share one favourites list and one MAX_FAVORITES cap.
        MorphFavorites fav = new MorphFavorites();
        PlayerMorphData friend = new PlayerMorphData(UUID.randomUUID(), "Friend");
        assertEquals(MorphFavorites.FavoriteResult.ADDED, fav.toggleFavorite(friend));
        assertEquals(MorphFavorites.FavoriteResult.REMOVED, fav.toggleFavorite(friend));
        assertFalse(fav.isFavorite(friend));

        // Takes the first MAX_FAVORITES registered entity types, so the registry must hold at
        // least that many.
        List<EntityType<?>> types = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValues()
                .stream().limit(MorphFavorites.MAX_FAVORITES).toList();
        // Fills every place but one with types, so the player morph takes the last place. With a
        // cap of N, that makes N-1 types plus the friend, and the next type is refused.
        for (EntityType<?> t : types.subList(0, MorphFavorites.MAX_FAVORITES - 1)) fav.toggleFavorite(t);
        assertEquals(MorphFavorites.FavoriteResult.ADDED, fav.toggleFavorite(friend));
        EntityType<?> last = types.get(MorphFavorites.MAX_FAVORITES - 1);
        assertEquals(MorphFavorites.FavoriteResult.LIMIT_REACHED, fav.toggleFavorite(last));
        assertFalse(fav.isFavorite(last));
        // Removing stays possible at the limit and frees a place.
        assertEquals(MorphFavorites.FavoriteResult.REMOVED, fav.toggleFavorite(types.get(0)));
        // Removing types.get(0) left N-1 entries, so last now fits and the list is full again.
        assertEquals(MorphFavorites.FavoriteResult.ADDED, fav.toggleFavorite(last));
        // Loading saved favourites is not held to the limit.
        fav.addFavoriteUnchecked(types.get(0));
        // The list is already at the cap, so this unchecked add takes it one past MAX_FAVORITES.
        assertTrue(fav.isFavorite(types.get(0)));
    }

    @Test
    void modFilterNamesAModLooselyAndCountsItsMobs() {
        // normalize trims, drops a leading @, lower-cases and removes the hyphen, so different
        // spellings reach one key. A name no mod uses still normalises.
        assertEquals("minecraft", MorphModFilter.normalize(" @MineCraft "));
        assertEquals("minecraft", MorphModFilter.normalize("Mine-Craft"));
        assertEquals("nosuchmod", MorphModFilter.normalize("@NoSuchMod"));
        // matches normalises its argument too, so "@minecraft" matches.
        assertTrue(MorphModFilter.matches(EntityType.f_20557_, "@minecraft"));
        assertFalse(MorphModFilter.matches(EntityType.f_20557_, "iceandfire"));
        // count for minecraft is one less than the number of registry keys in that namespace, so
        // exactly one of them is left out of the count.
        int vanilla = MorphModFilter.count("minecraft");
        assertEquals(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .filter(k -> k.m_135827_().equals("minecraft")).count() - 1, vanilla);
        // A namespace with no entities counts zero, and the call does not fail.
        assertEquals(0, MorphModFilter.count("nosuchmod"));
    }
}
