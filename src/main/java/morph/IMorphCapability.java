/*
 * Holds a player's morph state: the active mob, player or variant form, the unlocked forms,
 * favourites, absorbed-ability bits, belt sound style, shifter flags and upgrade values, and moves
 * it to and from a CompoundTag. The interface declares the contract and the nested Impl keeps the
 * state in plain fields and hash sets. The three setters for the active form clear the competing
 * forms, so choosing a player form drops the mob and variant, while choosing a variant also sets
 * its mob type. serializeNBT and deserializeNBT use the same keys, and loading replaces most state
 * rather than merging into it.
 */
package morph;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public interface IMorphCapability {

    EntityType<?> getCurrentMorph();
    void setCurrentMorph(EntityType<?> type);
    void clearMorph();

    boolean hasUnlocked(EntityType<?> type);
    void unlock(EntityType<?> type);
    void clearUnlockedMorphs();
    Set<EntityType<?>> getUnlockedMorphs();
    boolean removeUnlocked(EntityType<?> type);

    // ================= PLAYER MORPH =================
    PlayerMorphData getCurrentPlayerMorph();
    void setCurrentPlayerMorph(PlayerMorphData data);
    void clearPlayerMorph();
    /**
     * A player form counts as active whenever one is stored, whatever the mob field holds.
     */
    default boolean isPlayerMorph() { return getCurrentPlayerMorph() != null; }

    boolean hasUnlockedPlayer(UUID playerUUID);
    void unlockPlayer(PlayerMorphData data);
    void clearUnlockedPlayers();
    Set<PlayerMorphData> getUnlockedPlayerMorphs();
    boolean removeUnlockedPlayer(PlayerMorphData data);

    // ================= SERIALIZATION =================
    CompoundTag serializeNBT();
    void deserializeNBT(CompoundTag nbt);

    // ================= VARIANTES =================
    MorphVariant getCurrentVariant();
    void setCurrentVariant(MorphVariant variant);
    boolean hasUnlockedVariant(MorphVariant variant);
    void unlockVariant(MorphVariant variant);
    Set<MorphVariant> getUnlockedVariants();
    boolean removeUnlockedVariant(MorphVariant variant);
    void clearUnlockedVariants();

    // ================= FAVORITOS =================
    MorphFavorites.FavoriteResult toggleFavorite(EntityType<?> type);
    MorphFavorites.FavoriteResult toggleFavorite(PlayerMorphData data);
    void clearFavorites();

    // ================= HABILIDADES ABSORBIDAS =================
    int getAbsorbedAbilities();
    void setAbsorbedAbilities(int mask);
    boolean hasAbsorbed(AbsorbedAbility ability);
    boolean absorbAbility(AbsorbedAbility ability);

    // ================= CINTURÓN =================
    int getBeltSoundStyle();
    /**
     * Implementations are expected to keep the value inside BeltSoundStyle's range; Impl clamps
     * both on write and on read.
     */
    void setBeltSoundStyle(int ordinalSafe);

    // ================= SHIFTER =================
    boolean isShifter();
    void setShifter(boolean shifter);
    boolean isShifterDecided();
    void setShifterDecided(boolean decided);

    boolean isFavorite(EntityType<?> type);
    boolean isFavorite(PlayerMorphData data);
    Set<ResourceLocation> getFavoriteMobs();
    Set<UUID> getFavoritePlayers();
    void addFavoriteUnchecked(EntityType<?> type);
    void addFavoriteUnchecked(UUID uuid);

    // ================= IMPLEMENTACIÓN =================
    class Impl implements IMorphCapability {

        /**
         * At most one of currentMorph and currentPlayerMorph is non-null after any of the form
         * setters runs with a non-null argument; deserializeNBT assigns these fields directly and
         * does not enforce that.
         */
        private EntityType<?> currentMorph = null;
        private final Set<EntityType<?>> unlocked = new HashSet<>();
        private PlayerMorphData currentPlayerMorph = null;
        private final Set<PlayerMorphData> unlockedPlayers = new HashSet<>();

        /**
         * When set through setCurrentVariant, the variant's type is mirrored into currentMorph, so
         * the mob field names the variant's entity type.
         */
        private MorphVariant currentVariant = null;
        private final Set<MorphVariant> unlockedVariants = new HashSet<>();

        /**
         * Favourite mobs and players live entirely in this helper; Impl only forwards to it, and
         * serialization reads and refills it through its getters and addFavoriteUnchecked.
         */
        private final MorphFavorites favorites = new MorphFavorites();

        private boolean shifter = false;
        // true si el shifter ya se decidió
        private boolean shifterDecided = false;

        // Upgrade data
        private double biomass = 0.0;
        /**
         * Upgrade levels are reachable only through the Impl type, not the interface, and their
         * setters store any int without a range check.
         */
        private int upgradeCapacity = 0;
        private int upgradeAbsorption = 0;
        private int upgradeRegen = 0;

        /** Bitmask of absorbed abilities. */
        private int absorbedAbilities = 0;

        /** Belt sound style ordinal. */
        private int beltSoundStyle = 0;

        @Override public int getAbsorbedAbilities() { return absorbedAbilities; }
        /**
         * Bits outside the known abilities are removed by AbsorbedAbility.sanitize before the mask
         * is stored, so the getter only returns sanitized masks.
         */
        @Override public void setAbsorbedAbilities(int mask) { absorbedAbilities = AbsorbedAbility.sanitize(mask); }
        @Override public boolean hasAbsorbed(AbsorbedAbility ability) { return ability != null && ability.in(absorbedAbilities); }
        /**
         * Returns true only when the bit is newly added; a null ability or one already present
         * leaves the mask untouched and returns false.
         */
        @Override public boolean absorbAbility(AbsorbedAbility ability) {
            if (ability == null || ability.in(absorbedAbilities)) return false;
            // ORs in the ability's bit, for example mask 0b0101 with bit 0b0010 becomes 0b0111
            // while the other bits stay set.
            absorbedAbilities |= ability.bit();
            return true;
        }

        /**
         * Clamping on read as well as on write keeps the result in range even for a value assigned
         * without going through the setter.
         */
        @Override public int getBeltSoundStyle() { return BeltSoundStyle.clamp(beltSoundStyle); }
        @Override public void setBeltSoundStyle(int ordinal) { beltSoundStyle = BeltSoundStyle.clamp(ordinal); }

        @Override
        public boolean isShifter() { return shifter; }

        @Override
        public void setShifter(boolean value) { shifter = value; }

        @Override
        public boolean isShifterDecided() { return shifterDecided; }

        @Override
        public void setShifterDecided(boolean value) { shifterDecided = value; }

        // Upgrade getters/setters
        public double getBiomass() { return biomass; }
        /**
         * Negative amounts are floored at zero, so setBiomass(-3) stores 0.0 while setBiomass(2.5)
         * stores 2.5.
         */
        public void setBiomass(double amount) { biomass = Math.max(0, amount); }
        public int getUpgradeCapacity() { return upgradeCapacity; }
        public void setUpgradeCapacity(int level) { upgradeCapacity = level; }
        public int getUpgradeAbsorption() { return upgradeAbsorption; }
        public void setUpgradeAbsorption(int level) { upgradeAbsorption = level; }
        public int getUpgradeRegen() { return upgradeRegen; }
        public void setUpgradeRegen(int level) { upgradeRegen = level; }

        // ==================== MOB MORPH ====================
        @Override public EntityType<?> getCurrentMorph() { return currentMorph; }
        @Override
        public void setCurrentMorph(EntityType<?> type) {
            this.currentMorph = type;
            if (type != null) {
                this.currentPlayerMorph = null;
                if (currentVariant != null && currentVariant.getType() != type) {
                    currentVariant = null;
                }
            }
        }
        /**
         * Clears every active form at once, unlike clearPlayerMorph, which leaves the mob and
         * variant in place.
         */
        @Override public void clearMorph() { this.currentMorph = null; this.currentPlayerMorph = null; this.currentVariant = null; }

        @Override public boolean hasUnlocked(EntityType<?> type) { return unlocked.contains(type); }
        @Override public void unlock(EntityType<?> type) { unlocked.add(type); }
        @Override public void clearUnlockedMorphs() { unlocked.clear(); }
        /**
         * Returns a copy so callers can iterate or modify it without touching the stored set.
         */
        @Override public Set<EntityType<?>> getUnlockedMorphs() { return new HashSet<>(unlocked); }
        @Override public boolean removeUnlocked(EntityType<?> type) { return unlocked.remove(type); }

        // ==================== PLAYER MORPH ====================
        @Override public PlayerMorphData getCurrentPlayerMorph() { return currentPlayerMorph; }
        @Override
        public void setCurrentPlayerMorph(PlayerMorphData data) {
            this.currentPlayerMorph = data;
            if (data != null) { this.currentMorph = null; this.currentVariant = null; }
        }
        @Override public void clearPlayerMorph() { this.currentPlayerMorph = null; }

        @Override public boolean hasUnlockedPlayer(UUID playerUUID) {
            // Unlocked players are matched by UUID, not by PlayerMorphData equality, by scanning
            // the whole set.
            return unlockedPlayers.stream().anyMatch(p -> p.getPlayerUUID().equals(playerUUID));
        }
        @Override public void unlockPlayer(PlayerMorphData data) {
            // Any entry with the same player UUID is removed before the new one is added, so
            // re-unlocking a player replaces the stored data with the newest copy. data must not
            // be null.
            unlockedPlayers.removeIf(p -> p.getPlayerUUID().equals(data.getPlayerUUID()));
            unlockedPlayers.add(data);
        }
        @Override public void clearUnlockedPlayers() { unlockedPlayers.clear(); }
        @Override public Set<PlayerMorphData> getUnlockedPlayerMorphs() { return new HashSet<>(unlockedPlayers); }
        @Override public boolean removeUnlockedPlayer(PlayerMorphData data) {
            // Removes every entry whose UUID matches data's and returns true if at least one went,
            // so a stale copy of the data still removes the stored entry.
            return unlockedPlayers.removeIf(p -> p.getPlayerUUID().equals(data.getPlayerUUID()));
        }

        // ==================== SERIALIZATION ====================
        @Override
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            // One try wraps the whole write, so an exception partway through returns a tag holding
            // only the keys written before it and prints the stack trace.
            try {
                if (currentMorph != null) {
                    ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(currentMorph);
                    // A mob type with no registry key is left out of the tag, so after a reload
                    // the current mob form is empty.
                    if (rl != null) tag.m_128359_("current", rl.toString());
                }
                ListTag list = new ListTag();
                // Types are stored by their registry id string; unlocked types without a key are
                // dropped from the list.
                for (EntityType<?> type : unlocked) {
                    ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
                    if (rl != null) list.add(StringTag.m_129297_(rl.toString()));
                }
                tag.m_128365_("unlocked", list);

                if (currentPlayerMorph != null) {
                    tag.m_128365_("currentPlayer", currentPlayerMorph.serializeNBT());
                }
                ListTag playerList = new ListTag();
                for (PlayerMorphData data : unlockedPlayers) {
                    playerList.add(data.serializeNBT());
                }
                tag.m_128365_("unlockedPlayers", playerList);

                if (currentVariant != null) {
                    CompoundTag varTag = new CompoundTag();
                    // Each variant is stored as a compound of its entity type id and its extra
                    // NBT, the same shape that deserializeNBT rebuilds into a MorphVariant.
                    varTag.m_128359_("type", ForgeRegistries.ENTITY_TYPES.getKey(currentVariant.getType()).toString());
                    varTag.m_128365_("nbt", currentVariant.getNbtData());
                    tag.m_128365_("currentVariant", varTag);
                }
                ListTag varList = new ListTag();
                for (MorphVariant variant : unlockedVariants) {
                    CompoundTag varTag = new CompoundTag();
                    varTag.m_128359_("type", ForgeRegistries.ENTITY_TYPES.getKey(variant.getType()).toString());
                    varTag.m_128365_("nbt", variant.getNbtData());
                    varList.add(varTag);
                }
                tag.m_128365_("unlockedVariants", varList);

                ListTag favMobList = new ListTag();
                for (ResourceLocation rl : favorites.getFavoriteMobs()) {
                    favMobList.add(StringTag.m_129297_(rl.toString()));
                }
                tag.m_128365_("favoriteMobs", favMobList);

                ListTag favPlayerList = new ListTag();
                for (UUID uuid : favorites.getFavoritePlayers()) {
                    favPlayerList.add(StringTag.m_129297_(uuid.toString()));
                }
                tag.m_128365_("favoritePlayers", favPlayerList);

                // Scalar flags, biomass, upgrade levels, ability mask and belt style are written
                // as stored, with no extra range check at this point.
                tag.m_128379_("shifter", shifter);
                tag.m_128379_("shifterDecided", shifterDecided);
                tag.m_128347_("biomass", biomass);
                tag.m_128405_("upgradeCapacity", upgradeCapacity);
                tag.m_128405_("upgradeAbsorption", upgradeAbsorption);
                tag.m_128405_("upgradeRegen", upgradeRegen);
                tag.m_128405_("absorbedAbilities", absorbedAbilities);
                tag.m_128405_("beltSoundStyle", beltSoundStyle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tag;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // All sets, the three active forms, the ability mask and the belt style are reset
            // before reading, so keys missing from the tag leave them empty or zero rather than
            // keeping earlier values.
            unlocked.clear();
            unlockedPlayers.clear();
            unlockedVariants.clear();
            favorites.clearFavorites();
            currentMorph = null;
            currentPlayerMorph = null;
            currentVariant = null;
            absorbedAbilities = 0;
            beltSoundStyle = 0;
            try {
                // Tag types: 8 = string, 9 = list, 10 = compound
                if (nbt.m_128425_("current", 8)) {
                    // The id is resolved only if the entity type is registered; an unknown id
                    // leaves the current mob form null.
                    ResourceLocation rl = ResourceLocation.m_135820_(nbt.m_128461_("current"));
                    if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                        currentMorph = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                    }
                }
                if (nbt.m_128425_("unlocked", 9)) {
                    ListTag list = nbt.m_128437_("unlocked", 8);
                    for (int i = 0; i < list.size(); i++) {
                        // Each list entry has its own try, so one unreadable or unregistered id is
                        // skipped and the rest of the list still loads.
                        try {
                            ResourceLocation rl = ResourceLocation.m_135820_(list.m_128778_(i));
                            if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                                if (type != null) unlocked.add(type);
                            }
                        } catch (Exception e) { }
                    }
                }

                if (nbt.m_128425_("currentPlayer", 10)) {
                    // This read has no inner try, so a failure here ends the load through the
                    // outer catch and leaves every later key unread.
                    currentPlayerMorph = PlayerMorphData.deserializeNBT(nbt.m_128469_("currentPlayer"));
                }
                if (nbt.m_128425_("unlockedPlayers", 9)) {
                    ListTag playerList = nbt.m_128437_("unlockedPlayers", 10);
                    for (int i = 0; i < playerList.size(); i++) {
                        try {
                            PlayerMorphData data = PlayerMorphData.deserializeNBT(playerList.m_128728_(i));
                            // Entries go straight into the set without unlockPlayer's UUID
                            // replacement, so the stored list is loaded as it was written.
                            unlockedPlayers.add(data);
                        } catch (Exception e) { }
                    }
                }

                if (nbt.m_128425_("currentVariant", 10)) {
                    CompoundTag varTag = nbt.m_128469_("currentVariant");
                    ResourceLocation varRl = ResourceLocation.m_135820_(varTag.m_128461_("type"));
                    if (varRl != null && ForgeRegistries.ENTITY_TYPES.containsKey(varRl)) {
                        // The variant is assigned directly rather than through setCurrentVariant,
                        // so currentMorph is not overwritten from it here.
                        currentVariant = new MorphVariant(ForgeRegistries.ENTITY_TYPES.getValue(varRl), varTag.m_128469_("nbt"));
                    }
                }
                if (nbt.m_128425_("unlockedVariants", 9)) {
                    ListTag varList = nbt.m_128437_("unlockedVariants", 10);
                    for (int i = 0; i < varList.size(); i++) {
                        try {
                            CompoundTag varTag = varList.m_128728_(i);
                            ResourceLocation varRl = ResourceLocation.m_135820_(varTag.m_128461_("type"));
                            if (varRl != null && ForgeRegistries.ENTITY_TYPES.containsKey(varRl)) {
                                // Unlocked variants are loaded without also adding their type to
                                // the unlocked mobs, unlike unlockVariant.
                                unlockedVariants.add(new MorphVariant(
                                    ForgeRegistries.ENTITY_TYPES.getValue(varRl), varTag.m_128469_("nbt")));
                            }
                        } catch (Exception e) { }
                    }
                }

                if (nbt.m_128425_("favoriteMobs", 9)) {
                    ListTag favMobList = nbt.m_128437_("favoriteMobs", 8);
                    for (int i = 0; i < favMobList.size(); i++) {
                        try {
                            ResourceLocation rl = ResourceLocation.m_135820_(favMobList.m_128778_(i));
                            if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                                // Only ids that still resolve to a registered entity type are
                                // restored as favourites.
                                if (type != null) favorites.addFavoriteUnchecked(type);
                            }
                        } catch (Exception e) { }
                    }
                }
                if (nbt.m_128425_("favoritePlayers", 9)) {
                    ListTag favPlayerList = nbt.m_128437_("favoritePlayers", 8);
                    for (int i = 0; i < favPlayerList.size(); i++) {
                        try {
                            // A malformed UUID string makes UUID.fromString throw
                            // IllegalArgumentException, which the inner catch swallows, so only
                            // that entry is skipped.
                            UUID uuid = UUID.fromString(favPlayerList.m_128778_(i));
                            favorites.addFavoriteUnchecked(uuid);
                        } catch (Exception e) { }
                    }
                }

                shifter = nbt.m_128471_("shifter");
                shifterDecided = nbt.m_128471_("shifterDecided");

                // Upgrade data: missing keys keep the current values
                if (nbt.m_128441_("biomass")) biomass = nbt.m_128459_("biomass");
                if (nbt.m_128441_("upgradeCapacity")) upgradeCapacity = nbt.m_128451_("upgradeCapacity");
                if (nbt.m_128441_("upgradeAbsorption")) upgradeAbsorption = nbt.m_128451_("upgradeAbsorption");
                if (nbt.m_128441_("upgradeRegen")) upgradeRegen = nbt.m_128451_("upgradeRegen");

                // Sanitize stored values.
                absorbedAbilities = AbsorbedAbility.sanitize(nbt.m_128451_("absorbedAbilities"));
                beltSoundStyle = BeltSoundStyle.clamp(nbt.m_128451_("beltSoundStyle"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // ==================== VARIANTES ====================
        @Override public MorphVariant getCurrentVariant() { return currentVariant; }
        @Override
        public void setCurrentVariant(MorphVariant variant) {
            // A non-null variant also sets the mob field to its type and clears the player form;
            // null clears only the variant.
            this.currentVariant = variant;
            if (variant != null) { this.currentMorph = variant.getType(); this.currentPlayerMorph = null; }
        }
        /**
         * Lookups rely on MorphVariant's equals and hashCode, so two variants of the same type
         * with different NBT count as separate entries only if equals tells them apart.
         */
        @Override public boolean hasUnlockedVariant(MorphVariant variant) { return unlockedVariants.contains(variant); }
        @Override public void unlockVariant(MorphVariant variant) {
            // Removing an equal entry before adding makes the newly passed instance the one kept,
            // since a plain add would keep the older equal element.
            unlockedVariants.removeIf(v -> v.equals(variant));
            unlockedVariants.add(variant);
            // Unlocking a variant also unlocks its entity type, keeping the mob list in step;
            // removing a variant later does not remove that type. variant must not be null.
            if (!unlocked.contains(variant.getType())) unlocked.add(variant.getType());
        }
        @Override public Set<MorphVariant> getUnlockedVariants() { return new HashSet<>(unlockedVariants); }
        @Override public boolean removeUnlockedVariant(MorphVariant variant) { return unlockedVariants.remove(variant); }
        @Override public void clearUnlockedVariants() { unlockedVariants.clear(); }

        // ==================== FAVORITOS ====================
        @Override public MorphFavorites.FavoriteResult toggleFavorite(EntityType<?> type) { return favorites.toggleFavorite(type); }
        @Override public MorphFavorites.FavoriteResult toggleFavorite(PlayerMorphData data) { return favorites.toggleFavorite(data); }
        @Override public void clearFavorites() { favorites.clearFavorites(); }
        @Override public boolean isFavorite(EntityType<?> type) { return favorites.isFavorite(type); }
        @Override public boolean isFavorite(PlayerMorphData data) { return favorites.isFavorite(data); }
        @Override public Set<ResourceLocation> getFavoriteMobs() { return favorites.getFavoriteMobs(); }
        @Override public Set<UUID> getFavoritePlayers() { return favorites.getFavoritePlayers(); }
        @Override public void addFavoriteUnchecked(EntityType<?> type) { favorites.addFavoriteUnchecked(type); }
        @Override public void addFavoriteUnchecked(UUID uuid) { favorites.addFavoriteUnchecked(uuid); }
    }
}
