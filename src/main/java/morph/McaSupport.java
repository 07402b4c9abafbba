/*
 * Connects the morph system to MCA villagers purely through reflection. Every MCA class, method
 * and field is looked up by name at run time, and a missing one usually yields null, false, -1 or
 * an empty result instead of an error. Villager state is captured into variant NBT by snapshot and
 * written back onto a fake entity by applyVariant. refreshIdentity records, per real player, the
 * identity being worn in static concurrent maps. The push...Scope methods stack that identity on a
 * per-thread deque that scopedEntityUuid, scopedIdentityName and liftRelativeBlock read, and each
 * push must be matched by popIdentityScope, usually in a finally block. Bound villagers are
 * tracked through persistent-data tags and decorated names and kept married to their owner with
 * forced hearts, while conversation deadlines, panic poses and one-time diagnostics live in
 * further static state.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Holds static state and helpers only. MCA members are reached through pub, call, invoke, fieldOf,
 * findField and mcaClass, and nearly every public entry point catches Throwable so that a renamed
 * or missing MCA member turns into a neutral return value rather than a crash.
 */
public final class McaSupport {

    private static final Logger LOGGER = LogUtils.getLogger();

    private McaSupport() {
    }

    public static final String MCA_MODID = "mca";

    /**
     * Persistent-data flag that markBoundChild sets on a bound mother after her first child. While
     * it is set together with SoulLedger.TAG_BOUND, boundChildLimitReached reports the limit as
     * reached and finishBoundProcreate stops producing babies.
     */
    public static final String TAG_BOUND_CHILD = "morphsofpkg_bound_child";

    /**
     * Owner display name that markBoundVillager writes. A non-blank value on its own is enough for
     * isBound to return true.
     */
    public static final String TAG_BOUND_OWNER = "morphsofpkg_bound_owner";

    /**
     * Persistent-data key that markBoundVillager and clearBoundMarkers both remove.
     */
    public static final String TAG_BOUND_TAGGED = "morphsofpkg_bound_tagged";

    /**
     * Owner UUID stored by markBoundVillager. isBoundToOwner compares against it and boundOwner
     * uses it to find the online owner; without it a bound villager has no resolvable owner.
     */
    public static final String TAG_BOUND_OWNER_UUID = "morphsofpkg_bound_owner_uuid";

    /**
     * Hearts value used for bound villagers. boundHeartsFor substitutes it, and setBoundHearts
     * never writes less than it, so such villagers stay far above any relationship threshold.
     */
    public static final int BOUND_HEARTS = 1_000_000;

    /**
     * Keys written into variant NBT by snapshot and read back by applyVariant, refreshIdentity,
     * variantHasTrait and mcaVariantNames.
     */
    public static final String NBT_NAME = "McaName";

    /**
     * Holds the villager's UUID as a string. isMcaVariantNbt treats a string tag (NBT type 8)
     * under this key as the marker of an MCA variant, and refreshIdentity parses it as the worn
     * identity.
     */
    public static final String NBT_UUID = "McaUUID";

    /**
     * Compound with hair, clothes, hairR/G/B, gender and ageState, filled by the copy* helpers.
     */
    public static final String NBT_LOOK = "McaLook";

    /**
     * Compound of gene name to float, built by genesOf and consumed by applyGenes.
     */
    public static final String NBT_GENES = "McaGenes";

    /**
     * List of trait id strings built by traitsOf and searched first by variantHasTrait.
     */
    public static final String NBT_TRAITS = "McaTraits";

    /**
     * Registry paths under the mca namespace that count as MCA villagers, zombie forms included.
     * Any other mca entity path is rejected by isMcaVillagerType.
     */
    private static final Set<String> VILLAGER_PATHS = Set.of(
            "male_villager", "female_villager",
            "male_zombie_villager", "female_zombie_villager");

    /**
     * Top-level keys removed from the full entity save before it is merged into a snapshot.
     * Position, motion, health, inventory, offers, brain and memory data, timers and the entity
     * UUID therefore do not travel with a variant and do not overwrite the fake entity's own.
     * Capitalised and lower-camel spellings are both listed so that either form is stripped.
     */
    private static final String[] STRIP_KEYS = {
            "Brain", "Offers", "Inventory", "Gossips", "Attributes", "Memories",
            "active_effects", "Motion", "Pos", "Rotation", "UUID",
            "WorldUUIDMost", "WorldUUIDLeast", "Fire", "Air", "DeathTime",
            "HurtTime", "HurtByTimestamp", "AbsorptionAmount", "Health",
            "HandItems", "ArmorItems", "HandDropChances", "ArmorDropChances",
            "Xp", "PersistenceRequired", "FallFlying", "SleepingX", "SleepingY",
            "SleepingZ", "Leash", "AngryAt", "AngryTime", "BrainMemory",
            "LastRestock", "RestocksToday", "foodLevel", "mainhand",
            "Invulnerable", "NoGravity", "OnGround", "PortalCooldown", "NoAI",
            "IsPanicking", "Mood", "Memories", "MoveState", "ActiveChore",
            "ChoreAssigningPlayer",
            "isPanicking", "mood", "memories", "moveState", "activeChore",
            "choreAssigningPlayer", "isProcreating", "giftSaturationQueue",
            "DespawnDelay", "InteractedWith"
    };

    /**
     * Real player UUID mapped to the UUID of the identity that player currently wears. setIdentity
     * writes it, clearIdentity removes it, and an absent key means the player is not wearing
     * anyone.
     */
    private static final Map<UUID, UUID> IDENTITIES = new ConcurrentHashMap<>();

    /**
     * Holds TRUE only when the worn identity is another player rather than an MCA villager. An
     * absent key means villager, and this choice sends family and gender lookups either through
     * PlayerSaveData or straight to the family tree.
     */
    private static final Map<UUID, Boolean> IDENTITY_IS_PLAYER = new ConcurrentHashMap<>();

    /**
     * Display name of the worn identity. It is stored only when non-empty and is read by
     * scopedIdentityName, debugScope and relationshipReport.
     */
    private static final Map<UUID, String> IDENTITY_NAMES = new ConcurrentHashMap<>();

    /**
     * Per-thread nesting counter that playerFamilyNode uses to stop recursive save-data lookups.
     */
    private static final ThreadLocal<Integer> RESOLVE_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Cached answer of isMcaLoaded. It stays null until the first call and afterwards holds
     * whatever that call found.
     */
    private static Boolean mcaLoaded;

    /**
     * Becomes true once applyStaffSlotRemote has supplied a value. From then on staffSlotEnabled
     * uses staffSlotRemote instead of the local config.
     */
    private static volatile boolean staffSlotKnown = false;

    private static volatile boolean staffSlotRemote = true;

    /**
     * Memoises the mod-list check. A false answer, including one caused by a null mod list or an
     * exception, is cached exactly like a true one, so later calls never ask again.
     */
    public static boolean isMcaLoaded() {
        Boolean cached = mcaLoaded;
        if (cached != null) {
            return cached;
        }
        boolean loaded = false;
        try {
            loaded = ModList.get() != null && ModList.get().isLoaded(MCA_MODID);
        } catch (Throwable ignored) {
            loaded = false;
        }
        mcaLoaded = loaded;
        return loaded;
    }

    public static boolean isMcaVillagerType(EntityType<?> type) {
        if (type == null || !isMcaLoaded()) {
            return false;
        }
        try {
            // Accepts only keys whose namespace is "mca" and whose path is in VILLAGER_PATHS. For
            // example, mca:female_villager passes, while minecraft:villager or any other mca path
            // returns false.
            ResourceLocation key = EntityType.m_20613_(type);
            return key != null && MCA_MODID.equals(key.m_135827_())
                    && VILLAGER_PATHS.contains(key.m_135815_());
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isMcaVillager(Entity entity) {
        // Convenience wrapper that passes the entity's type from m_6095_ to isMcaVillagerType.
        return entity != null && isMcaVillagerType(entity.m_6095_());
    }

    /**
     * Returns true only when the morph capability is present and reports the MCA staff-of-life
     * ability as absorbed. A missing capability or any exception gives false.
     */
    public static boolean ownsAbsorbedStaff(Player player) {
        if (player == null) {
            return false;
        }
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> cap.hasAbsorbed(AbsorbedAbility.MCA_STAFF_OF_LIFE))
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the local config switch. If the config cannot be read, it defaults to true so that the
     * slot stays enabled.
     */
    public static boolean staffSlotForServer() {
        try {
            return Config.MCA_STAFF_SLOT.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Stores an externally supplied setting and marks it known. The value field is written before
     * the flag, so a reader that sees staffSlotKnown as true also sees the new value through the
     * volatile fields.
     */
    public static void applyStaffSlotRemote(boolean enabled) {
        staffSlotRemote = enabled;
        staffSlotKnown = true;
    }

    /**
     * Prefers the supplied value once one exists, and otherwise falls back to the local config on
     * each call.
     */
    public static boolean staffSlotEnabled() {
        return staffSlotKnown ? staffSlotRemote : staffSlotForServer();
    }

    /**
     * Busy window in milliseconds that a conversation message grants a villager (180 seconds).
     */
    private static final long CONVERSATION_TIMEOUT_MS = 180_000L;

    /**
     * Shorter busy window in milliseconds granted when an interaction merely starts (12 seconds).
     * A conversation touch extends it.
     */
    private static final long INTERACTION_GRACE_MS = 12_000L;

    /**
     * Villager UUID mapped to talker UUID mapped to an expiry time in epoch milliseconds. A
     * villager counts as talking while at least one expiry lies in the future; expired entries are
     * removed lazily.
     */
    private static final Map<UUID, Map<UUID, Long>> CONVERSATIONS = new ConcurrentHashMap<>();

    /**
     * Player UUID mapped to the last villager UUID that player touched. It is used when a
     * conversation message carries no villager id.
     */
    private static final Map<UUID, UUID> LAST_VILLAGER = new ConcurrentHashMap<>();

    /**
     * Talker key used by markBusy when no player is given, so an anonymous deadline still keeps
     * the villager busy.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);

    /**
     * Resolves the villager from the message fields first and falls back to the player's last
     * villager. If neither is known nothing is recorded, and otherwise the deadline becomes at
     * least now plus 180 seconds.
     */
    public static void conversationTouch(Player player, Object message) {
        UUID villager = messageVillagerId(message);
        if (villager == null) {
            villager = lastInteractedVillager(player);
            if (villager == null) {
                return;
            }
        }
        rememberInteraction(player, villager);
        markBusy(villager, player, CONVERSATION_TIMEOUT_MS);
    }

    /**
     * Records the villager as the player's last one and grants the 12-second grace window.
     */
    public static void interactionStarted(Entity villager, Player player) {
        if (villager == null || player == null) {
            return;
        }
        rememberInteraction(player, villager.m_20148_());
        markBusy(villager.m_20148_(), player, INTERACTION_GRACE_MS);
    }

    /**
     * Math::max in merge means a later deadline always wins. For example, a conversation at t
     * gives t+180000, and an interaction start at t+1000 offers t+13000, so the stored value stays
     * t+180000. Each call also sweeps expired talkers across all villagers.
     */
    private static void markBusy(UUID villager, Player player, long ttlMs) {
        UUID playerId = player == null ? ZERO_UUID : player.m_20148_();
        long now = System.currentTimeMillis();
        Map<UUID, Long> talkers = CONVERSATIONS.computeIfAbsent(villager, k -> new ConcurrentHashMap<>());
        talkers.merge(playerId, now + ttlMs, Math::max);
        pruneConversations(now);
    }

    /**
     * Ignores null inputs, and a later villager replaces the earlier one for the same player.
     */
    private static void rememberInteraction(Player player, UUID villager) {
        if (player == null || villager == null) {
            return;
        }
        LAST_VILLAGER.put(player.m_20148_(), villager);
    }

    /**
     * Reads the entry first and only then clears the whole map once it holds more than 128
     * players. The value read just before the clear is still returned to this caller, but other
     * players lose their last-villager pointer.
     */
    private static UUID lastInteractedVillager(Player player) {
        if (player == null) {
            return null;
        }
        UUID id = LAST_VILLAGER.get(player.m_20148_());
        // haritayi sinirli tut
        if (LAST_VILLAGER.size() > 128) {
            LAST_VILLAGER.clear();
        }
        return id;
    }

    public static void conversationClose(Player player, Object message) {
        UUID villager = messageVillagerId(message);
        if (villager == null) {
            // Mesajda koylu yoksa en son konustugun koylunun oturumunu kapat.
            villager = lastInteractedVillager(player);
        }
        // With no player to match, the whole talker map of the resolved villager is dropped. If no
        // villager could be resolved either, nothing changes.
        if (player == null) {
            if (villager != null) {
                CONVERSATIONS.remove(villager);
            }
            return;
        }
        UUID playerId = player.m_20148_();
        boolean cleared = false;
        // When villager is null the filter lets every entry through, so the player is removed from
        // every villager's talkers. Otherwise only the matching villager's entry is touched.
        // cleared records that the villager key was present.
        for (Map.Entry<UUID, Map<UUID, Long>> entry : CONVERSATIONS.entrySet()) {
            if (villager != null && !entry.getKey().equals(villager)) {
                continue;
            }
            Map<UUID, Long> talkers = entry.getValue();
            talkers.remove(playerId);
            cleared = true;
            if (talkers.isEmpty()) {
                // The two-argument remove drops the villager only if it still maps to this same
                // talker map, so a map that another thread has just replaced survives.
                CONVERSATIONS.remove(entry.getKey(), talkers);
            }
        }
        if (!cleared && villager != null) {
            // Esleme tam tutmadiysa emniyet: bu koylunun tum oturumlarini kapat
            CONVERSATIONS.remove(villager);
        }
        // The player's pointer is cleared on every path that reaches here, so the next touch
        // without a villager id records nothing until a new interaction.
        LAST_VILLAGER.remove(playerId);
    }

    /**
     * Drops every deadline for the villager and every player's last-villager pointer to it.
     * Removing from the values() view removes the matching map entries.
     */
    public static void releaseVillager(UUID villager) {
        if (villager == null) {
            return;
        }
        CONVERSATIONS.remove(villager);
        LAST_VILLAGER.values().removeIf(villager::equals);
    }

    /**
     * Expires stale deadlines (value <= now) while scanning and returns true if any remaining
     * deadline is in the future. For example, entries at now-5 and now+100 leave one talker and
     * answer true. An emptied map is removed with the conditional two-argument remove.
     */
    public static boolean isVillagerTalking(Entity villager) {
        if (villager == null || CONVERSATIONS.isEmpty()) {
            return false;
        }
        UUID id = villager.m_20148_();
        Map<UUID, Long> talkers = CONVERSATIONS.get(id);
        if (talkers == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        boolean talking = false;
        for (Map.Entry<UUID, Long> entry : talkers.entrySet()) {
            if (entry.getValue() <= now) {
                talkers.remove(entry.getKey(), entry.getValue());
            } else {
                talking = true;
            }
        }
        if (talkers.isEmpty()) {
            CONVERSATIONS.remove(id, talkers);
        }
        return talking;
    }

    /**
     * Tries the fields villagerUUID, uuid and villager in that order through fieldOf, which also
     * searches superclasses. The first value that is actually a UUID wins, and fields of other
     * types are skipped.
     */
    private static UUID messageVillagerId(Object message) {
        if (message == null) {
            return null;
        }
        for (String field : new String[]{"villagerUUID", "uuid", "villager"}) {
            Object value = fieldOf(message, field);
            if (value instanceof UUID id) {
                return id;
            }
        }
        return null;
    }

    /**
     * Removes every expired talker from every villager and then drops villagers left with no
     * talkers. Conditional removal keeps a map that was concurrently replaced.
     */
    private static void pruneConversations(long now) {
        if (CONVERSATIONS.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, Map<UUID, Long>> entry : CONVERSATIONS.entrySet()) {
            Map<UUID, Long> talkers = entry.getValue();
            talkers.entrySet().removeIf(t -> t.getValue() <= now);
            if (talkers.isEmpty()) {
                CONVERSATIONS.remove(entry.getKey(), talkers);
            }
        }
    }

    /**
     * Checks the bound flag, a non-blank owner name, a stored owner UUID and finally a marker in
     * the displayed name, in that order. The first hit returns true, and any exception answers
     * false.
     */
    public static boolean isBound(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            CompoundTag data = entity.getPersistentData();
            if (data.m_128471_(SoulLedger.TAG_BOUND)) {
                return true;
            }
            if (data.m_128441_(TAG_BOUND_OWNER) && !data.m_128461_(TAG_BOUND_OWNER).isBlank()) {
                return true;
            }
            if (data.m_128403_(TAG_BOUND_OWNER_UUID)) {
                return true;
            }
            // NBT yoksa addaki kole damgasina bak
            return hasBoundMarkerName(entity);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Looks for the marker in the component from m_7770_ first and then in the one from m_7755_.
     * An exception from either read gives false.
     */
    private static boolean hasBoundMarkerName(Entity entity) {
        try {
            if (boundMarkerIn(entity.m_7770_())) {
                return true;
            }
            return boundMarkerIn(entity.m_7755_());
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean boundMarkerIn(Component name) {
        if (name == null) {
            return false;
        }
        String text = name.getString();
        if (text == null || text.isEmpty()) {
            return false;
        }
        return text.contains("[K\u00f6le]") || text.contains("[Kole]")
                || text.contains("(Sahip:");
    }

    /**
     * Returns false only for an unbound entity, a null player or a stored owner UUID that differs
     * from the player's. A missing stored UUID, a null expected UUID or an exception all answer
     * true, so a villager that is bound only by name or owner name counts as owned by any player.
     */
    public static boolean isBoundToOwner(Entity entity, Player player) {
        if (!isBound(entity) || player == null) {
            return false;
        }
        try {
            CompoundTag data = entity.getPersistentData();
            UUID expected = realOwnerUuid(player);
            if (expected == null) {
                return true;
            }
            if (!data.m_128403_(TAG_BOUND_OWNER_UUID)) {
                return true;
            }
            return expected.equals(data.m_128342_(TAG_BOUND_OWNER_UUID));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Reads the brain's field named entity, searching superclasses, and returns it only when it is
     * an Entity.
     */
    public static Entity brainEntity(Object brain) {
        Object value = fieldOf(brain, "entity");
        return value instanceof Entity entity ? entity : null;
    }

    /**
     * Follows memories.brain.entity. Any missing link yields null.
     */
    public static Entity memoriesVillager(Object memories) {
        return brainEntity(fieldOf(memories, "brain"));
    }

    /**
     * Lets values at or above BOUND_HEARTS pass through unchanged and replaces lower ones only for
     * bound villagers. For example, 40 on a bound villager becomes 1,000,000, while 40 on an
     * unbound one stays 40.
     */
    public static int boundHeartsFor(Object memories, int value) {
        if (value >= BOUND_HEARTS) {
            return value;
        }
        return isBound(memoriesVillager(memories)) ? BOUND_HEARTS : value;
    }

    /**
     * Turns a negative delta into its positive for bound villagers only, so -5 becomes 5. Positive
     * or zero values and unbound villagers keep the value.
     */
    public static int rewardHeartsFor(Entity villager, int value) {
        if (value < 0 && isBound(villager)) {
            return -value;
        }
        return value;
    }

    /**
     * For bound villagers the scope pins the player's real UUID with no substitute identity, and
     * for others the worn identity applies. The caller must pop the frame this pushes.
     */
    public static void pushMemoriesScope(Entity villager, Player player) {
        if (isBound(villager)) {
            pushRealIdentityScope(player);
        } else {
            pushIdentityScope(player);
        }
    }

    /**
     * Pushes a frame with the real owner and a null identity. Inside it, scopedEntityUuid and
     * scopedIdentityName return null and liftRelativeBlock returns false. A nested
     * pushIdentityScope(Entity) for the same owner inherits this null identity as well. A stack
     * deeper than MAX_SCOPE_DEPTH is cleared first so that unbalanced pushes cannot grow it
     * without bound.
     */
    public static void pushRealIdentityScope(Entity player) {
        UUID owner = realOwnerUuid(player);
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (stack.size() > MAX_SCOPE_DEPTH) {
            stack.clear();
        }
        stack.push(new IdentityScope(owner, null));
    }

    /**
     * Runs under a real-identity scope so that the hearts land on the player's own memories. It
     * writes max(BOUND_HEARTS, value) and then hands the memories back to the brain. It returns
     * false when MCA is absent, inputs are null, no memories or setter exist, or anything throws,
     * and the frame is popped on every exit.
     */
    public static boolean setBoundHearts(Player player, Entity villager, int value) {
        if (!isMcaLoaded() || player == null || villager == null) {
            return false;
        }
        pushRealIdentityScope(player);
        try {
            // The brain is fetched separately because updateMemories is called on the brain, not
            // on the memories object.
            Object brain = invoke(villager, "getVillagerBrain");
            Object memories = memoriesOf(villager, player);
            if (memories == null) {
                return false;
            }
            Method set = pub(memories.getClass(), "setHearts", int.class);
            if (set == null) {
                return false;
            }
            set.invoke(memories, Math.max(BOUND_HEARTS, value));
            if (brain != null) {
                // updateMemories is looked up with the memories' runtime class as its parameter
                // type. If no such method is found, the hearts stay set on the memories object and
                // true is still returned.
                Method update = pub(brain.getClass(), "updateMemories", memories.getClass());
                if (update != null) {
                    update.invoke(brain, memories);
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            popIdentityScope();
        }
    }

    public static boolean isMcaVariantNbt(CompoundTag nbt) {
        // Type id 8 is the NBT string tag, so a numeric or compound McaUUID does not count as an
        // MCA variant.
        return nbt != null && nbt.m_128425_(NBT_UUID, 8);
    }

    /**
     * Prefers the text from m_7770_, then the text from m_7755_, then the type's name from
     * m_20676_. Bound decoration is stripped from the first two, and if stripping leaves nothing
     * the raw text is kept. For example, "[Kole] Villager (Sahip: owner)" becomes "Villager". A
     * null entity gives "?".
     */
    public static String displayNameOf(Entity villager) {
        if (villager == null) {
            return "?";
        }
        try {
            Component custom = villager.m_7770_();
            if (custom != null && !custom.getString().isEmpty()) {
                String display = custom.getString();
                String clean = undecorateBoundName(display);
                return clean == null ? display : clean;
            }
        } catch (Throwable ignored) {
        }
        try {
            String name = villager.m_7755_().getString();
            if (name != null && !name.isEmpty()) {
                String clean = undecorateBoundName(name);
                return clean == null ? name : clean;
            }
        } catch (Throwable ignored) {
        }
        return villager.m_6095_().m_20676_().getString();
    }

    public static MorphVariant variantFrom(Entity villager) {
        // Only MCA villager entities produce a variant, and a null snapshot is passed through as
        // null.
        if (villager == null || !isMcaVillager(villager)) {
            return null;
        }
        CompoundTag tag = snapshot(villager);
        if (tag == null) {
            return null;
        }
        return new MorphVariant(villager.m_6095_(), tag);
    }

    /**
     * Merges the stripped full save first and then writes McaName, McaUUID, McaLook, McaGenes and
     * McaTraits, so these keys override anything of the same name in the save. A failing save
     * leaves only the MCA keys. Each copy helper swallows its own errors, so one missing getter
     * does not stop the rest.
     */
    public static CompoundTag snapshot(Entity villager) {
        if (villager == null) {
            return null;
        }
        CompoundTag out = new CompoundTag();
        try {
            CompoundTag full = new CompoundTag();
            villager.m_20240_(full);
            for (String key : STRIP_KEYS) {
                full.m_128473_(key);
            }
            out.m_128391_(full);
        } catch (Throwable ignored) {
        }
        out.m_128359_(NBT_NAME, displayNameOf(villager));
        try {
            out.m_128359_(NBT_UUID, villager.m_20148_().toString());
        } catch (Throwable ignored) {
        }
        CompoundTag look = new CompoundTag();
        copyString(villager, look, "hair", "getHair");
        copyString(villager, look, "clothes", "getClothes");
        copyHairDye(villager, look);
        copyGender(villager, look);
        copyAgeState(villager, look);
        out.m_128365_(NBT_LOOK, look);
        out.m_128365_(NBT_GENES, genesOf(villager));
        out.m_128365_(NBT_TRAITS, traitsOf(villager));
        return out;
    }

    /**
     * Requires a float array with at least three entries and stores its first three as hairR,
     * hairG and hairB. Any other value, including null, writes nothing.
     */
    private static void copyHairDye(Entity villager, CompoundTag look) {
        try {
            Object value = invoke(villager, "getHairDye");
            if (value instanceof float[] rgb && rgb.length >= 3) {
                look.m_128350_("hairR", rgb[0]);
                look.m_128350_("hairG", rgb[1]);
                look.m_128350_("hairB", rgb[2]);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the enum constant name of genetics.getGender(), which applyGender later resolves with
     * valueOf. A non-enum result writes nothing.
     */
    private static void copyGender(Entity villager, CompoundTag look) {
        try {
            Object genetics = invoke(villager, "getGenetics");
            Object gender = genetics == null ? null : invoke(genetics, "getGender");
            if (gender instanceof Enum<?> e) {
                look.m_128359_("gender", e.name());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the enum constant name of the age state, read back through AgeState.valueOf in
     * applyVariant.
     */
    private static void copyAgeState(Entity villager, CompoundTag look) {
        try {
            Object state = invoke(villager, "getAgeState");
            if (state instanceof Enum<?> e) {
                look.m_128359_("ageState", e.name());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies only non-empty strings, so a blank hair or clothes value leaves the key absent and
     * applyLook skips that setter.
     */
    private static void copyString(Entity source, CompoundTag target, String key, String getter) {
        try {
            Object value = invoke(source, getter);
            if (value instanceof String s && !s.isEmpty()) {
                target.m_128359_(key, s);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Enumerates the public fields of the genetics object's class whose declared type is exactly
     * GeneType and reads each as a static value. It asks getGene for that value and stores Float
     * results under the field name. A failing field is skipped on its own, and a missing genetics
     * object, GeneType class or getGene method returns an empty compound.
     */
    private static CompoundTag genesOf(Entity villager) {
        CompoundTag genes = new CompoundTag();
        try {
            Object genetics = invoke(villager, "getGenetics");
            if (genetics == null) {
                return genes;
            }
            Class<?> geneTypeCls = mcaClass("entity.ai.Genetics$GeneType");
            if (geneTypeCls == null) {
                return genes;
            }
            Method getGene = pub(genetics.getClass(), "getGene", geneTypeCls);
            if (getGene == null) {
                return genes;
            }
            for (java.lang.reflect.Field f : genetics.getClass().getFields()) {
                if (f.getType() != geneTypeCls) {
                    continue;
                }
                try {
                    Object geneType = f.get(null);
                    if (geneType == null) {
                        continue;
                    }
                    Object value = getGene.invoke(genetics, geneType);
                    if (value instanceof Float fl) {
                        genes.m_128350_(f.getName(), fl);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return genes;
    }

    /**
     * Applies name, gender, look, genes, age state, baby flag and panic-off in that order, all
     * inside one try. An exception at any step, such as an unknown age-state name rejected by
     * valueOf, skips every later step.
     */
    public static void applyVariant(LivingEntity fake, CompoundTag variantNbt) {
        if (fake == null || !isMcaVariantNbt(variantNbt)) {
            return;
        }
        try {
            String name = variantNbt.m_128461_(NBT_NAME);
            if (!name.isEmpty()) {
                Method setName = pub(fake.getClass(), "setName", String.class);
                if (setName != null) {
                    setName.invoke(fake, name);
                }
            }
            CompoundTag look = variantNbt.m_128469_(NBT_LOOK);
            applyGender(fake, look);
            applyLook(fake, look);
            applyGenes(fake, variantNbt.m_128469_(NBT_GENES));
            // ageState comes from McaLook. An empty value leaves the fake entity's current age
            // state untouched.
            String ageState = look.m_128461_("ageState");
            if (!ageState.isEmpty()) {
                Class<?> stateCls = mcaClass("entity.ai.relationship.AgeState");
                if (stateCls != null && stateCls.isEnum()) {
                    Method setAgeState = pub(fake.getClass(), "setAgeState", stateCls);
                    Method valueOf = pub(stateCls, "valueOf", String.class);
                    if (setAgeState != null && valueOf != null) {
                        Object constant = valueOf.invoke(null, ageState);
                        if (constant != null) {
                            setAgeState.invoke(fake, constant);
                        }
                    }
                }
            }
            // IsBaby is read from the top level of the variant, where it survives from the merged
            // full save because it is not in STRIP_KEYS.
            if (variantNbt.m_128471_("IsBaby") && fake instanceof AgeableMob ageable) {
                ageable.m_6863_(true);
            }
            // Clears the panic pose so that a freshly dressed fake does not start in MCA's
            // panicking posture.
            setPanicking(fake, false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * An empty look compound changes nothing. Otherwise hair, clothes and dye are applied
     * independently.
     */
    private static void applyLook(Entity fake, CompoundTag look) {
        if (look == null || look.m_128456_()) {
            return;
        }
        setString(fake, look, "hair", "setHair");
        setString(fake, look, "clothes", "setClothes");
        applyHairDye(fake, look);
    }

    /**
     * Only the presence of hairR as a float tag (type 5) is checked, and then the three stored
     * channels are passed to setHairDye(float, float, float).
     */
    private static void applyHairDye(Entity fake, CompoundTag look) {
        try {
            if (!look.m_128425_("hairR", 5)) {
                return;
            }
            Method m = pub(fake.getClass(), "setHairDye", float.class, float.class, float.class);
            if (m == null) {
                return;
            }
            m.invoke(fake, look.m_128457_("hairR"), look.m_128457_("hairG"), look.m_128457_("hairB"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A missing look or an empty gender string falls back to "MALE". The string goes through
     * Gender.valueOf, so a name that Gender does not define throws inside this try and leaves the
     * gender unchanged.
     */
    private static void applyGender(Entity fake, CompoundTag look) {
        try {
            String gender = look == null ? "" : look.m_128461_("gender");
            if (gender.isEmpty()) {
                gender = "MALE";
            }
            Object genetics = invoke(fake, "getGenetics");
            if (genetics == null) {
                return;
            }
            Class<?> genderCls = mcaClass("entity.ai.relationship.Gender");
            if (genderCls == null || !genderCls.isEnum()) {
                return;
            }
            Method setGender = pub(genetics.getClass(), "setGender", genderCls);
            Method valueOf = pub(genderCls, "valueOf", String.class);
            if (setGender == null || valueOf == null) {
                return;
            }
            Object constant = valueOf.invoke(null, gender);
            if (constant != null) {
                setGender.invoke(genetics, constant);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Mirrors genesOf. It sets only those GeneType fields whose name is present in the compound,
     * so genes absent from the snapshot keep the fake entity's own values.
     */
    private static void applyGenes(Entity fake, CompoundTag genes) {
        if (genes == null || genes.m_128456_()) {
            return;
        }
        try {
            Object genetics = invoke(fake, "getGenetics");
            if (genetics == null) {
                return;
            }
            Class<?> geneTypeCls = mcaClass("entity.ai.Genetics$GeneType");
            if (geneTypeCls == null) {
                return;
            }
            Method setGene = pub(genetics.getClass(), "setGene", geneTypeCls, float.class);
            if (setGene == null) {
                return;
            }
            for (java.lang.reflect.Field f : genetics.getClass().getFields()) {
                if (f.getType() != geneTypeCls || !genes.m_128441_(f.getName())) {
                    continue;
                }
                try {
                    Object geneType = f.get(null);
                    if (geneType == null) {
                        continue;
                    }
                    setGene.invoke(genetics, geneType, genes.m_128457_(f.getName()));
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls getTraits() on the villager and then getTraits() again on the returned holder. Each
     * trait's id() is kept when it is a non-empty string, and every failure yields whatever has
     * been collected so far.
     */
    private static ListTag traitsOf(Entity villager) {
        ListTag out = new ListTag();
        try {
            Object traits = invoke(villager, "getTraits");
            if (traits == null) {
                return out;
            }
            Method getTraits = pub(traits.getClass(), "getTraits");
            if (getTraits == null) {
                return out;
            }
            Object value = getTraits.invoke(traits);
            if (value instanceof Iterable<?> iterable) {
                for (Object trait : iterable) {
                    Object id = invoke(trait, "id");
                    if (id instanceof String s && !s.isEmpty()) {
                        out.add(net.minecraft.nbt.StringTag.m_129297_(s));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Searches the McaTraits string list ignoring case first, so "albinism" matches a stored
     * "ALBINISM". If that fails, it checks a raw "traits" compound left over from the merged save,
     * where the key must match ignoring case and its boolean must be true.
     */
    public static boolean variantHasTrait(CompoundTag variantNbt, String traitId) {
        if (variantNbt == null || traitId == null || traitId.isEmpty()) {
            return false;
        }
        try {
            ListTag list = variantNbt.m_128437_(NBT_TRAITS, 8);
            for (int i = 0; i < list.size(); i++) {
                if (traitId.equalsIgnoreCase(list.m_128778_(i))) {
                    return true;
                }
            }
            CompoundTag raw = variantNbt.m_128469_("traits");
            for (String key : raw.m_128431_()) {
                if (traitId.equalsIgnoreCase(key) && raw.m_128471_(key)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Type 8 confirms that a string is stored before the one-string setter is called. A missing
     * key or setter leaves the entity as it is.
     */
    private static void setString(Entity target, CompoundTag look, String key, String setter) {
        try {
            if (!look.m_128425_(key, 8)) {
                return;
            }
            Method m = pub(target.getClass(), setter, String.class);
            if (m != null) {
                m.invoke(target, look.m_128461_(key));
            }
        } catch (Throwable ignored) {
        }
    }

    private static void setInt(Entity target, CompoundTag look, String key, String setter) {
        try {
            if (!look.m_128425_(key, 3)) {
                return;
            }
            Method m = pub(target.getClass(), setter, int.class);
            if (m != null) {
                m.invoke(target, look.m_128451_(key));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Collects living entities in a box built around center from radius and keeps only MCA
     * villagers. Without MCA or a level the list is empty, and a failure is logged at debug level
     * and returns what was found so far.
     */
    public static List<Entity> scanNearby(ServerLevel level, Vec3 center, double radius) {
        List<Entity> found = new ArrayList<>();
        if (level == null || !isMcaLoaded()) {
            return found;
        }
        try {
            AABB box = new AABB(center, center).m_82400_(radius);
            for (Entity e : level.m_45976_(LivingEntity.class, box)) {
                if (isMcaVillager(e)) {
                    found.add(e);
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("[McaSupport] koylu taramasi basarisiz: {}", t.toString());
        }
        return found;
    }

    public static UUID identityOf(UUID playerUUID) {
        // Null in, null out. Otherwise this is the identity that refreshIdentity last recorded for
        // this player.
        return playerUUID == null ? null : IDENTITIES.get(playerUUID);
    }

    public static boolean isPlayerIdentity(UUID playerUUID) {
        // True only when the stored flag is Boolean.TRUE, so an absent entry means villager
        // identity or no identity.
        return playerUUID != null && Boolean.TRUE.equals(IDENTITY_IS_PLAYER.get(playerUUID));
    }

    /**
     * Removes the player from all three identity maps together so that flag and name never outlive
     * the identity.
     */
    public static void clearIdentity(UUID playerUUID) {
        if (playerUUID == null) {
            return;
        }
        IDENTITIES.remove(playerUUID);
        IDENTITY_IS_PLAYER.remove(playerUUID);
        IDENTITY_NAMES.remove(playerUUID);
    }

    /**
     * Keeps the three maps consistent. The player flag is stored only when true and the name only
     * when non-empty, so readers can treat absence as false or unnamed.
     */
    private static void setIdentity(UUID playerUUID, UUID identity, boolean playerIdentity, String name) {
        IDENTITIES.put(playerUUID, identity);
        if (playerIdentity) {
            IDENTITY_IS_PLAYER.put(playerUUID, Boolean.TRUE);
        } else {
            IDENTITY_IS_PLAYER.remove(playerUUID);
        }
        if (name != null && !name.isEmpty()) {
            IDENTITY_NAMES.put(playerUUID, name);
        } else {
            IDENTITY_NAMES.remove(playerUUID);
        }
    }

    /**
     * One frame of the scope stack. owner is the real player UUID and identity the substitute
     * UUID; a null identity means no substitution applies within that frame.
     */
    private record IdentityScope(UUID owner, UUID identity) {}

    /**
     * Per-thread stack, so scopes opened by calls on one thread never affect reads on another. The
     * top frame is the only one consulted by readers.
     */
    private static final ThreadLocal<java.util.ArrayDeque<IdentityScope>> SCOPES =
            ThreadLocal.withInitial(java.util.ArrayDeque::new);

    /**
     * When a push finds more than this many frames (17 or more), the stack is cleared before
     * pushing, which bounds growth if pops are missed.
     */
    private static final int MAX_SCOPE_DEPTH = 16;

    /**
     * Time of the last scope debug line in epoch milliseconds, used to log at most once per
     * second.
     */
    private static long lastScopeDebugLog = 0L;

    /**
     * Resolves the identity for the player's real UUID. If the frame below has the same owner, its
     * identity is reused as is, even when it is null or the map has changed since. The pushed
     * frame keeps the owner only when an identity was found, so an unsubstituted push becomes
     * (null, null).
     */
    public static void pushIdentityScope(Entity player) {
        UUID owner = realOwnerUuid(player);
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (stack.size() > MAX_SCOPE_DEPTH) {
            stack.clear();
        }
        IdentityScope outer = stack.peek();
        UUID identity;
        if (owner != null && outer != null && owner.equals(outer.owner)) {
            // Dis kapsam ayni sahibe aitse onun kimligini yeniden kullan.
            identity = outer.identity;
        } else {
            identity = owner == null ? null : IDENTITIES.get(owner);
        }
        stack.push(new IdentityScope(identity == null ? null : owner, identity));
        if (identity != null) {
            debugScope(owner, identity);
        }
    }

    /**
     * Unlike the Entity overload, the map is consulted first and the outer frame is only a
     * fallback when the map has nothing. A null UUID pushes a neutral (null, null) frame that must
     * still be popped.
     */
    public static void pushIdentityScope(UUID playerUuid) {
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (stack.size() > MAX_SCOPE_DEPTH) {
            stack.clear();
        }
        IdentityScope outer = stack.peek();
        UUID identity = playerUuid == null ? null : IDENTITIES.get(playerUuid);
        // Kimlik haritada yoksa ayni sahibin dis kapsamindaki kimlige dus.
        if (identity == null && playerUuid != null && outer != null && playerUuid.equals(outer.owner)) {
            identity = outer.identity;
        }
        stack.push(new IdentityScope(identity == null ? null : playerUuid, identity));
        if (identity != null) {
            debugScope(playerUuid, identity);
        }
    }

    /**
     * Players are keyed by the id from m_36316_().getId(), and other entities, or players whose id
     * lookup fails, by m_20148_(). The result is the owner key used throughout the identity maps.
     */
    public static UUID realOwnerUuid(Entity entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof Player p) {
            try {
                UUID id = p.m_36316_().getId();
                if (id != null) {
                    return id;
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            return entity.m_20148_();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans the worn identities for one equal to partnerUuid that is flagged as a player identity,
     * and returns that wearer if they are online and not removed. Map iteration order is
     * unspecified, so with several wearers any of them may be returned.
     */
    public static Entity identityPartner(ServerLevel level, UUID partnerUuid) {
        if (level == null || partnerUuid == null || IDENTITIES.isEmpty()) {
            return null;
        }
        try {
            MinecraftServer server = level.m_7654_();
            if (server == null) {
                return null;
            }
            for (Map.Entry<UUID, UUID> e : IDENTITIES.entrySet()) {
                if (!partnerUuid.equals(e.getValue())
                        || !Boolean.TRUE.equals(IDENTITY_IS_PLAYER.get(e.getKey()))) {
                    continue;
                }
                Player owner = server.m_6846_().m_11259_(e.getKey());
                if (owner != null && !owner.m_213877_()) {
                    return owner;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns MCA's save data for the identity this player wears. It is null when nothing is worn,
     * when the worn identity is the player's own UUID, or when the player's level is not a
     * ServerLevel.
     */
    public static Object identitySaveData(Player player) {
        if (player == null || !isMcaLoaded()) {
            return null;
        }
        UUID owner = realOwnerUuid(player);
        UUID identity = owner == null ? null : IDENTITIES.get(owner);
        if (identity == null || identity.equals(owner)) {
            return null;
        }
        return player.m_9236_() instanceof ServerLevel level
                ? playerSaveData(level, identity)
                : null;
    }

    /**
     * Logs only when the identity-debug config is on, and then at most once per 1000 ms across all
     * threads. The line carries the owner, the identity, its stored name (or "isimsiz") and the
     * nearest MCA frame on the current stack.
     */
    private static void debugScope(UUID owner, UUID identity) {
        try {
            if (!Config.MCA_IDENTITY_DEBUG.get()) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastScopeDebugLog < 1000L) {
                return;
            }
            lastScopeDebugLog = now;
            LOGGER.info("[MorphMCA] kapsam: {} -> {} ({}) @ {}",
                    owner, identity,
                    IDENTITY_NAMES.getOrDefault(owner, "isimsiz"), mcaFrame());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the first stack frame whose class name contains "net.mca." or "conczin.mca",
     * formatted as simple class name, '#' and method name. For example, a frame in
     * net.mca.entity.VillagerEntityMCA, method interact, gives "VillagerEntityMCA#interact". When
     * no frame matches it returns "?".
     */
    private static String mcaFrame() {
        try {
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                String cls = e.getClassName();
                if (cls.contains("net.mca.") || cls.contains("conczin.mca")) {
                    return cls.substring(cls.lastIndexOf('.') + 1) + '#' + e.getMethodName();
                }
            }
            return "?";
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Popping an empty stack is a no-op, so an extra pop does not throw but also cannot reveal a
     * mismatch.
     */
    public static void popIdentityScope() {
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    /**
     * Drops all frames on this thread. refreshIdentity calls it so that a stale frame cannot
     * survive an identity change.
     */
    private static void clearScopes() {
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (!stack.isEmpty()) {
            stack.clear();
        }
    }

    /**
     * Returns the worn identity only when the top frame has one and the given entity is a player
     * whose m_36316_ id equals that frame's owner. Any other entity, or an empty stack, gives
     * null, which leaves the real UUID in use.
     */
    public static UUID scopedEntityUuid(Entity entity) {
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (stack.isEmpty()) {
            return null;
        }
        IdentityScope scope = stack.peek();
        if (scope.identity == null || !(entity instanceof Player p)) {
            return null;
        }
        try {
            return scope.owner.equals(p.m_36316_().getId()) ? scope.identity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only when the config allows it and the top frame's identity equals the given UUID. An
     * empty stack, a real-identity frame or a config read failure gives false.
     */
    public static boolean liftRelativeBlock(UUID other) {
        if (other == null) {
            return false;
        }
        try {
            if (!Config.MCA_LIFT_RELATIVE_BLOCK.get()) {
                return false;
            }
            java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
            if (stack.isEmpty()) {
                return false;
            }
            IdentityScope scope = stack.peek();
            return scope.identity != null && scope.identity.equals(other);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the same owner check as scopedEntityUuid and then returns the stored identity name,
     * which may be null if none was recorded.
     */
    public static String scopedIdentityName(Entity entity) {
        java.util.ArrayDeque<IdentityScope> stack = SCOPES.get();
        if (stack.isEmpty()) {
            return null;
        }
        IdentityScope scope = stack.peek();
        if (scope.identity == null || !(entity instanceof Player p)) {
            return null;
        }
        try {
            if (!scope.owner.equals(p.m_36316_().getId())) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
        return IDENTITY_NAMES.get(scope.owner);
    }

    /**
     * Clears this thread's scopes first, logs bridge status once per side, and then rebuilds the
     * identity from the morph capability. A player morph targeting someone else takes precedence.
     * Otherwise an MCA variant's UUID and name are used, and if neither applies the identity is
     * cleared.
     */
    public static void refreshIdentity(Player player) {
        if (player == null) {
            return;
        }
        clearScopes();
        // Branches on the level's f_46443_ flag: when it is set the client message is logged,
        // otherwise the server bridge check.
        if (player.m_9236_().f_46443_) {
            logClientBridgeOnce();
        } else {
            logBridgeStatusOnce();
        }
        if (!isMcaLoaded()) {
            return;
        }
        UUID playerUUID = player.m_20148_();
        UUID identity = null;
        boolean playerIdentity = false;
        String identityName = null;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve().orElse(null);
            if (cap != null) {
                PlayerMorphData pm = cap.getCurrentPlayerMorph();
                if (pm != null && pm.getPlayerUUID() != null) {
                    UUID target = pm.getPlayerUUID();
                    // Morphing into oneself is treated as no identity, so control falls through to
                    // the variant check.
                    if (!target.equals(playerUUID)) {
                        identity = target;
                        // Marks the identity as another player's, which later routes family and
                        // gender lookups through PlayerSaveData instead of the family tree.
                        playerIdentity = true;
                        identityName = pm.getPlayerName();
                    }
                }
                if (identity == null) {
                    MorphVariant variant = cap.getCurrentVariant();
                    if (variant != null) {
                        CompoundTag nbt = variant.getNbtData();
                        if (isMcaVariantNbt(nbt)) {
                            try {
                                // An unparsable McaUUID string throws here and resets both values,
                                // so the player ends up with no identity rather than a partial
                                // one.
                                identity = UUID.fromString(nbt.m_128461_(NBT_UUID));
                                identityName = nbt.m_128461_(NBT_NAME);
                            } catch (Throwable ignored) {
                                identity = null;
                                identityName = null;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        if (identity == null) {
            clearIdentity(playerUUID);
        } else {
            setIdentity(playerUUID, identity, playerIdentity, identityName);
        }
    }

    /**
     * Triggers the one-time bridge status log as soon as the server starts, instead of waiting for
     * the first refreshIdentity.
     */
    public static void onServerStart() {
        logBridgeStatusOnce();
    }

    /**
     * Set before logging, so the client message appears at most once per run even if logging
     * fails.
     */
    private static boolean clientBridgeLogged = false;

    private static void logClientBridgeOnce() {
        if (clientBridgeLogged) {
            return;
        }
        clientBridgeLogged = true;
        if (!isMcaLoaded()) {
            LOGGER.info("[MorphMCA] MCA kurulu degil — MCA destegi pasif (zararsiz).");
            return;
        }
        LOGGER.info("[MorphMCA] MCA kimlik koprusu CLIENT tarafinda da aktif (kalpler ve iliski durumu client'ta dogru kimlik uzerinden okunur).");
    }

    private static boolean bridgeStatusLogged = false;

    /**
     * Runs once per run. It checks MCA's PlayerSaveData for a declared method whose name contains
     * $morphsofpkg$borrowed and takes its presence as the sign that the bridge was applied, then
     * logs a status for each bridge part. The codes are "OK" for marker found, "--" for class
     * present without marker, "yok" for class absent and "?" for an error during the check.
     */
    private static void logBridgeStatusOnce() {
        if (bridgeStatusLogged) {
            return;
        }
        bridgeStatusLogged = true;
        if (!isMcaLoaded()) {
            LOGGER.info("[MorphMCA] MCA kurulu degil — MCA destegi pasif (zararsiz).");
            return;
        }
        try {
            Class<?> cls = mcaClass("server.world.data.PlayerSaveData");
            if (cls == null) {
                LOGGER.info("[MorphMCA] MCA bulundu ama PlayerSaveData sinifi yok — kopru pasif.");
                return;
            }
            boolean applied = false;
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().contains("$morphsofpkg$borrowed")) {
                    applied = true;
                    break;
                }
            }
            LOGGER.info("[MorphMCA] MCA destegi AKTIF — iliski/aile kimlik koprusu {}.",
                    applied ? "UYGULANDI" : "UYGULANAMADI (mixin hedefi cozulemedi)");
            LOGGER.info("[MorphMCA] kimlik koprusu parcalari: aile={} kalp={} diyalog={} cevap={} filtre={} arayuz={} etkilesim={} yuzuk={} komut={} mesaj={} akraba={} isim={} uuid={} es={} bebek={} kayit={} tasima={} evlilikApi={} hamAnahtar={}",
                    injected("server.world.data.PlayerSaveData", "$morphsofpkg$borrowed"),
                    injected("entity.ai.brain.VillagerBrain", "$morphsofpkg$mcaPushMemoriesScope"),
                    injected("network.c2s.InteractionDialogueInitMessage", "$morphsofpkg$mcaPushDialogueScope"),
                    injected("network.c2s.InteractionDialogueMessage", "$morphsofpkg$mcaPushAnswerScope"),
                    injected("resources.data.dialogue.Question", "$morphsofpkg$filterDialogueAnswers"),
                    injected("network.c2s.GetInteractDataRequest", "$morphsofpkg$mcaPushInteractDataScope"),
                    injected("entity.VillagerEntityMCA", "$morphsofpkg$mcaPushInteractScope"),
                    injected("entity.ai.BreedableRelationship", "$morphsofpkg$mcaPushRingScope"),
                    injected("entity.interaction.VillagerCommandHandler", "$morphsofpkg$mcaCommandGuard"),
                    injected("network.c2s.InteractionVillagerMessage", "$morphsofpkg$mcaPushVillagerMsgScope"),
                    injected("server.world.data.FamilyTreeNode", "$morphsofpkg$mcaLiftRelative"),
                    identityNameBridgeInstalled(),
                    entityUuidBridgeInstalled(),
                    worldEntityBridgeInstalled(),
                    injected("entity.ai.Pregnancy", "$morphsofpkg$procreateScope"),
                    injected("server.world.data.PlayerSaveData", "$morphsofpkg$identitySaveData"),
                    injected("entity.ai.BreedableRelationship", "$morphsofpkg$mcaCarryTickScope"),
                    injected("server.ServerInteractionManager", "$morphsofpkg$scopeSendProposal"),
                    rawKeyBridgeInstalled());
        } catch (Throwable t) {
            LOGGER.info("[MorphMCA] kopru durumu dogrulanamadi: {}", t.toString());
        }
    }

    /**
     * Player UUID mapped to the last time an attempt was logged for them, in epoch milliseconds.
     */
    private static final Map<UUID, Long> MENU_LOGGED = new ConcurrentHashMap<>();

    /**
     * Logs at most once every 2000 ms per player. The line records path, player and villager
     * names, bound state, the brain's isPanicking answer, the held item's registry key, the
     * player's m_6144_ flag and the result.
     */
    public static void logMcaMenuAttempt(Entity villager, Player player, String path, Object result) {
        if (villager == null || player == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            Long last = MENU_LOGGED.get(player.m_20148_());
            if (last != null && now - last < 2000L) {
                return;
            }
            MENU_LOGGED.put(player.m_20148_(), now);
            Object brain = invoke(villager, "getVillagerBrain");
            Object panic = brain == null ? null : invoke(brain, "isPanicking");
            String hand = String.valueOf(ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_()));
            LOGGER.info("[MorphMCA] konusma denemesi: yol={} oyuncu={} koylu={} bagli={} panik={} el={} egilme={} sonuc={}",
                    path,
                    player.m_7755_().getString(),
                    villager.m_7755_().getString(),
                    isBound(villager),
                    panic,
                    hand,
                    player.m_6144_(),
                    String.valueOf(result));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns "yok" when the MCA class is missing, "OK" when any declared method name contains the
     * marker, "--" when none does, and "?" on an error.
     */
    private static String injected(String relativeClass, String marker) {
        try {
            Class<?> cls = mcaClass(relativeClass);
            if (cls == null) {
                return "yok";
            }
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().contains(marker)) {
                    return "OK";
                }
            }
            return "--";
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Looks for the marker among Player's declared methods. Any failure reads as "--", never "?".
     */
    private static String identityNameBridgeInstalled() {
        try {
            for (Method m : Player.class.getDeclaredMethods()) {
                if (m.getName().contains("$morphsofpkg$mcaIdentityName")) {
                    return "OK";
                }
            }
            return "--";
        } catch (Throwable t) {
            return "--";
        }
    }

    /**
     * Same marker test against Entity's declared methods.
     */
    private static String entityUuidBridgeInstalled() {
        try {
            for (Method m : Entity.class.getDeclaredMethods()) {
                if (m.getName().contains("$morphsofpkg$mcaScopedUuid")) {
                    return "OK";
                }
            }
            return "--";
        } catch (Throwable t) {
            return "--";
        }
    }

    /**
     * Skips the check entirely outside the client distribution, so the client-only language class
     * is never loaded on a server.
     */
    private static String rawKeyBridgeInstalled() {
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist
                != net.minecraftforge.api.distmarker.Dist.CLIENT) {
            return "yok";
        }
        try {
            Class<?> cls = Class.forName("net.minecraft.client.resources.language.ClientLanguage");
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().contains("$morphsofpkg$fixRawMcaKey")) {
                    return "OK";
                }
            }
            return "--";
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return "yok";
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Same marker test against ServerLevel's declared methods.
     */
    private static String worldEntityBridgeInstalled() {
        try {
            for (Method m : net.minecraft.server.level.ServerLevel.class.getDeclaredMethods()) {
                if (m.getName().contains("$morphsofpkg$identityEntity")) {
                    return "OK";
                }
            }
            return "--";
        } catch (Throwable t) {
            return "--";
        }
    }

    /**
     * Player identities resolve through playerFamilyNode and villager identities straight through
     * familyNode. Without an identity or a level the result is null.
     */
    public static Object identityFamilyNode(ServerLevel level, UUID playerUUID) {
        UUID identity = identityOf(playerUUID);
        if (identity == null || level == null) {
            return null;
        }
        return isPlayerIdentity(playerUUID)
                ? playerFamilyNode(level, identity)
                : familyNode(level, identity);
    }

    /**
     * The counter starts at 0, so a first call raises it to 1 and a nested call raises it to 2. A
     * third nested call sees 2 > 1 and goes straight to familyNode. Missing save data returns null
     * without trying the family tree, while a null entry or an exception does fall back to
     * familyNode. The finally block lowers the counter without going below 0.
     */
    private static Object playerFamilyNode(ServerLevel level, UUID identity) {
        // Ic ice cozumlemede sonsuz donguyu onlemek icin derinligi sinirla.
        if (RESOLVE_DEPTH.get() > 1) {
            return familyNode(level, identity);
        }
        RESOLVE_DEPTH.set(RESOLVE_DEPTH.get() + 1);
        try {
            Object data = playerSaveData(level, identity);
            if (data == null) {
                return null;
            }
            Object node = invoke(data, "getFamilyEntry");
            if (node != null) {
                return node;
            }
            return familyNode(level, identity);
        } catch (Throwable t) {
            return familyNode(level, identity);
        } finally {
            RESOLVE_DEPTH.set(Math.max(0, RESOLVE_DEPTH.get() - 1));
        }
    }

    /**
     * Calls MCA's static PlayerSaveData.get(ServerLevel, UUID). A missing class or method yields
     * null, and other failures are logged at debug level.
     */
    private static Object playerSaveData(ServerLevel level, UUID uuid) {
        if (level == null || uuid == null) {
            return null;
        }
        try {
            Class<?> cls = mcaClass("server.world.data.PlayerSaveData");
            if (cls == null) {
                return null;
            }
            Method get = pub(cls, "get", ServerLevel.class, UUID.class);
            if (get == null) {
                return null;
            }
            return get.invoke(null, level, uuid);
        } catch (Throwable t) {
            LOGGER.debug("[McaSupport] oyuncu kaydi erisimi basarisiz: {}", t.toString());
            return null;
        }
    }

    /**
     * For player identities a gender from PlayerSaveData wins. Otherwise, or if it is null, the
     * gender() of the identity's family node is used, and null means none was found.
     */
    public static Object identityGender(ServerLevel level, UUID playerUUID) {
        // Oyuncu kimliginde once oyuncu kaydindaki cinsiyete bak, yoksa aile dugumune.
        UUID identity = identityOf(playerUUID);
        if (identity != null && isPlayerIdentity(playerUUID)) {
            Object data = playerSaveData(level, identity);
            if (data != null) {
                Object gender = invoke(data, "getGender");
                if (gender != null) {
                    return gender;
                }
            }
        }
        Object node = identityFamilyNode(level, playerUUID);
        if (node == null) {
            return null;
        }
        try {
            return invoke(node, "gender");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Formats the family-tree node for any UUID, not only worn identities, as nodeText does.
     */
    public static String describeNode(ServerLevel level, UUID uuid) {
        return nodeText(familyNode(level, uuid));
    }

    /**
     * Fetches the family tree with the static FamilyTree.get(level) and then calls
     * getOrEmpty(uuid). An Optional result is unwrapped to its value or null, and any other result
     * is returned as it is.
     */
    private static Object familyNode(ServerLevel level, UUID uuid) {
        if (level == null || uuid == null) {
            return null;
        }
        try {
            Class<?> treeCls = mcaClass("server.world.data.FamilyTree");
            if (treeCls == null) {
                return null;
            }
            Method get = pub(treeCls, "get", ServerLevel.class);
            if (get == null) {
                return null;
            }
            Object tree = get.invoke(null, level);
            if (tree == null) {
                return null;
            }
            Method getOrEmpty = pub(treeCls, "getOrEmpty", UUID.class);
            if (getOrEmpty == null) {
                return null;
            }
            Object result = getOrEmpty.invoke(tree, uuid);
            if (result instanceof Optional<?> opt) {
                return opt.orElse(null);
            }
            return result;
        } catch (Throwable t) {
            LOGGER.debug("[McaSupport] aile agaci erisimi basarisiz: {}", t.toString());
            return null;
        }
    }

    /**
     * Tries the "forge.net.mca." prefix before "net.mca.", so the first loadable name wins. Only
     * ClassNotFoundException is caught; other linkage errors reach the caller.
     */
    private static Class<?> mcaClass(String relativePath) {
        for (String prefix : new String[]{"forge.net.mca.", "net.mca."}) {
            try {
                return Class.forName(prefix + relativePath);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * Keys have the form class name, '#', method name, '/', parameter count. For example,
     * setHearts(int) on class C is stored as C#setHearts/1, so parameter types are not part of the
     * key.
     */
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Keys have the form class name, '.', field name. Only fields that were found are stored.
     */
    private static final Map<String, java.lang.reflect.Field> FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Tries public lookup including inherited methods first and falls back to declaredWalk when
     * that throws. It then attempts setAccessible and caches only hits, so a missing method is
     * looked up again on every call.
     */
    private static Method pub(Class<?> cls, String name, Class<?>... params) {
        if (cls == null) {
            return null;
        }
        String key = cls.getName() + '#' + name + '/' + params.length;
        Method cached = METHOD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Method found = null;
        try {
            found = cls.getMethod(name, params);
        } catch (Throwable ignored) {
            found = declaredWalk(cls, name, params);
        }
        if (found != null) {
            try {
                found.setAccessible(true);
            } catch (Throwable ignored) {
            }
            // Yalniz bulunan metotlar onbellege alinir.
            METHOD_CACHE.put(key, found);
        }
        return found;
    }

    /**
     * Walks from the class up to, but excluding, Object. At each level it tries that class's
     * declared method and then each directly implemented interface's public method with the same
     * name and parameters.
     */
    private static Method declaredWalk(Class<?> cls, String name, Class<?>... params) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (Throwable ignored) {
            }
            for (Class<?> iface : c.getInterfaces()) {
                try {
                    return iface.getMethod(name, params);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Calls a public or declared no-argument method by name. A null target, a missing method or
     * any exception, including one thrown by the method itself, yields null.
     */
    private static Object invoke(Object target, String name) {
        if (target == null) {
            return null;
        }
        Method m = pub(target.getClass(), name);
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads the save data's uuid field through findField and returns it only when it is a UUID.
     */
    public static UUID saveDataUuid(Object playerSaveData) {
        if (playerSaveData == null) {
            return null;
        }
        try {
            java.lang.reflect.Field f = findField(playerSaveData.getClass(), "uuid");
            if (f == null) {
                return null;
            }
            Object value = f.get(playerSaveData);
            return value instanceof UUID u ? u : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Prefers a getWorld() method and falls back to a field named world. Either path must yield a
     * ServerLevel, otherwise the result is null.
     */
    public static ServerLevel saveDataWorld(Object playerSaveData) {
        if (playerSaveData == null) {
            return null;
        }
        try {
            Object world = invoke(playerSaveData, "getWorld");
            if (world instanceof ServerLevel level) {
                return level;
            }
        } catch (Throwable ignored) {
        }
        try {
            java.lang.reflect.Field f = findField(playerSaveData.getClass(), "world");
            if (f == null) {
                return null;
            }
            Object value = f.get(playerSaveData);
            return value instanceof ServerLevel level ? level : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads a field by name anywhere in the class hierarchy. A null target, a missing field or an
     * access failure gives null.
     */
    private static Object fieldOf(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            java.lang.reflect.Field field = findField(target.getClass(), name);
            return field == null ? null : field.get(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Walks superclasses up to, but excluding, Object and stops at the first class that declares
     * the name. The lookup key is the runtime class name, so each subclass gets its own cache
     * entry.
     */
    private static java.lang.reflect.Field findField(Class<?> cls, String name) {
        if (cls == null) {
            return null;
        }
        String key = cls.getName() + '.' + name;
        java.lang.reflect.Field cached = FIELD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        java.lang.reflect.Field found = null;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                found = c.getDeclaredField(name);
                break;
            } catch (Throwable ignored) {
            }
        }
        if (found != null) {
            try {
                found.setAccessible(true);
            } catch (Throwable ignored) {
            }
            FIELD_CACHE.put(key, found);
        }
        return found;
    }

    /**
     * Static PANICKING parameter of MCA's VillagerBrain, resolved once and then reused.
     */
    private static java.lang.reflect.Field panicParamField;
    private static boolean panicParamLookedUp = false;

    /**
     * The lookup runs only on the first call. If it fails, the field stays null and every later
     * call returns null without retrying.
     */
    private static Object panicParam() {
        if (!panicParamLookedUp) {
            panicParamLookedUp = true;
            try {
                Class<?> brainCls = mcaClass("entity.ai.brain.VillagerBrain");
                if (brainCls != null) {
                    java.lang.reflect.Field f = brainCls.getDeclaredField("PANICKING");
                    f.setAccessible(true);
                    panicParamField = f;
                }
            } catch (Throwable ignored) {
                panicParamField = null;
            }
        }
        try {
            return panicParamField == null ? null : panicParamField.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Sets MCA's tracked PANICKING value on the fake through setTrackedValue(CParameter, Object).
     * Each missing piece is reported through logPanicDiag, which keeps only the first outcome.
     */
    public static void setPanicking(LivingEntity fake, boolean panicking) {
        if (fake == null || !isMcaLoaded()) {
            return;
        }
        try {
            Object param = panicParam();
            if (param == null) {
                logPanicDiag(false, "PANICKING parametresi bulunamadi");
                return;
            }
            Class<?> paramCls = mcaClass("util.network.datasync.CParameter");
            if (paramCls == null) {
                logPanicDiag(false, "CParameter sinifi bulunamadi");
                return;
            }
            Method set = pub(fake.getClass(), "setTrackedValue", paramCls, Object.class);
            if (set == null) {
                logPanicDiag(false, "setTrackedValue metodu bulunamadi");
                return;
            }
            set.invoke(fake, param, panicking);
            logPanicDiag(true, null);
        } catch (Throwable t) {
            logPanicDiag(false, t.toString());
        }
    }

    /**
     * Once set, no further panic diagnostics are logged, whether the first outcome was success or
     * failure.
     */
    private static boolean panicDiagDone = false;

    /**
     * Logs success at info level and failure at warn level with the reason, once per run.
     */
    private static void logPanicDiag(boolean ok, String problem) {
        if (panicDiagDone) {
            return;
        }
        panicDiagDone = true;
        if (ok) {
            LOGGER.info("[MorphMCA] panik pozu kontrolu AKTIF (IsPanicking yazilabiliyor).");
        } else {
            LOGGER.warn("[MorphMCA] panik pozu kontrolu UYGULANAMADI: {}", problem);
        }
    }

    /**
     * Player UUID mapped to the value of the player's f_19797_ at which the fake stops showing
     * panic.
     */
    private static final Map<UUID, Integer> PANIC_UNTIL = new ConcurrentHashMap<>();

    /**
     * Panic window in ticks after a hurt player.
     */
    private static final int PANIC_AFTER_HURT_TICKS = 24;

    /**
     * While the player's f_20916_ is positive, each call pushes the deadline to now plus 24. For
     * example, now = 1000 gives 1024, so the fake panics at 1000 through 1023 and stops at 1024.
     * The tracked value is written on every call, including false.
     */
    public static void syncPanic(Player player, LivingEntity fake) {
        if (player == null || fake == null) {
            return;
        }
        if (!isMcaVillagerType(fake.m_6095_())) {
            return;
        }
        int now = player.f_19797_;
        if (player.f_20916_ > 0) {
            PANIC_UNTIL.put(player.m_20148_(), now + PANIC_AFTER_HURT_TICKS);
        }
        Integer until = PANIC_UNTIL.get(player.m_20148_());
        setPanicking(fake, until != null && now < until);
    }

    /**
     * Produces one line with "OYUNCU" or "MCA KOYLU", the identity UUID and the family node text.
     * It is null when nothing is worn or there is no level.
     */
    public static String identityDescribe(ServerLevel level, UUID playerUUID) {
        UUID identity = identityOf(playerUUID);
        if (identity == null || level == null) {
            return null;
        }
        boolean player = isPlayerIdentity(playerUUID);
        Object node = player ? playerFamilyNode(level, identity) : familyNode(level, identity);
        return (player ? "OYUNCU" : "MCA KOYLU") + " -> " + identity + " | aile: " + nodeText(node);
    }

    /**
     * Formats as "name (es=partner, durum=state)". Because invoke turns failures into null, a
     * missing getter prints "null" rather than failing, and a null node prints "yok".
     */
    private static String nodeText(Object node) {
        if (node == null) {
            return "yok";
        }
        try {
            Object name = invoke(node, "getName");
            Object partner = invoke(node, "partner");
            Object state = invoke(node, "getRelationshipState");
            return name + " (es=" + partner + ", durum=" + state + ")";
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Returns a detached copy, so callers can iterate or modify it without touching the live map.
     */
    public static Map<UUID, UUID> identitySnapshot() {
        return new HashMap<>(IDENTITIES);
    }

    /**
     * Like invoke, but with explicit parameter types and arguments. Any failure gives null.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        if (target == null) {
            return null;
        }
        Method m = pub(target.getClass(), name, types);
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // okunamazsa -1 doner
    public static int configInt(String field) {
        // Reads a field by name from the object returned by MCA's static Config.getInstance(). The
        // field is searched from the Config class upward through findField, and only an Integer
        // value is returned.
        try {
            Class<?> cls = mcaClass("Config");
            if (cls == null) {
                return -1;
            }
            Method get = pub(cls, "getInstance");
            Object cfg = get == null ? null : get.invoke(null);
            if (cfg == null) {
                return -1;
            }
            java.lang.reflect.Field f = findField(cls, field);
            if (f == null) {
                return -1;
            }
            Object v = f.get(cfg);
            return v instanceof Integer i ? i : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Gets the villager's brain and asks it for getMemoriesForPlayer(player). A missing brain or
     * method yields null.
     */
    private static Object memoriesOf(Entity villager, Player player) {
        Object brain = invoke(villager, "getVillagerBrain");
        if (brain == null) {
            return null;
        }
        return call(brain, "getMemoriesForPlayer", new Class<?>[]{Player.class}, player);
    }

    /**
     * Returns -1 when the memories are null or getHearts does not produce an Integer, which
     * callers treat as unknown.
     */
    private static int heartsOf(Object memories) {
        Object v = invoke(memories, "getHearts");
        return v instanceof Integer i ? i : -1;
    }

    /**
     * Reads hearts inside a worn-identity scope for the player, popping it on every exit. -1 means
     * MCA is absent, an input is null or the value could not be read.
     */
    public static int identityHearts(Player player, Entity villager) {
        if (!isMcaLoaded() || player == null || villager == null) {
            return -1;
        }
        pushIdentityScope(player);
        try {
            return heartsOf(memoriesOf(villager, player));
        } catch (Throwable ignored) {
            return -1;
        } finally {
            popIdentityScope();
        }
    }

    /**
     * Pushes no scope of its own, so it reads the memories for the real player unless a caller
     * already has a frame open.
     */
    public static int realHearts(Player player, Entity villager) {
        if (!isMcaLoaded() || player == null || villager == null) {
            return -1;
        }
        try {
            return heartsOf(memoriesOf(villager, player));
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The search box extends radius around the player's box, but only entities whose m_20280_
     * value is at most radius squared are kept. Among those the smallest wins, and on a tie the
     * later entity replaces the earlier one because of <=.
     */
    public static Entity nearestMcaVillager(Player player, double radius) {
        if (player == null || !isMcaLoaded()) {
            return null;
        }
        Entity best = null;
        double bestDistance = radius * radius;
        try {
            for (Entity e : player.m_9236_().m_45933_(player,
                    player.m_20191_().m_82400_(radius))) {
                if (!isMcaVillager(e)) {
                    continue;
                }
                double d = e.m_20280_(player);
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = e;
                }
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    /**
     * Clamps to 0..100, so 150 is stored as 100 and -3 as 0. It then pushes the memories back to
     * the brain inside a worn-identity scope.
     */
    public static boolean setIdentityHearts(Player player, Entity villager, int value) {
        if (!isMcaLoaded() || player == null || villager == null) {
            return false;
        }
        pushIdentityScope(player);
        try {
            Object brain = invoke(villager, "getVillagerBrain");
            Object memories = memoriesOf(villager, player);
            if (memories == null) {
                return false;
            }
            Method set = pub(memories.getClass(), "setHearts", int.class);
            if (set == null) {
                return false;
            }
            set.invoke(memories, Math.max(0, Math.min(100, value)));
            if (brain != null) {
                Method update = pub(brain.getClass(), "updateMemories", memories.getClass());
                if (update != null) {
                    update.invoke(brain, memories);
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            popIdentityScope();
        }
    }

    /**
     * Calls getRelationships().getPartnerUUID() and returns the UUID only when the result is an
     * Optional holding a UUID. Anything else gives null.
     */
    public static UUID partnerUuidOf(Entity villager) {
        try {
            Object rel = invoke(villager, "getRelationships");
            Object opt = rel == null ? null : call(rel, "getPartnerUUID", new Class<?>[0]);
            if (!(opt instanceof Optional<?> o) || !o.isPresent() || !(o.get() instanceof UUID u)) {
                return null;
            }
            return u;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Adds the partner first and then the children. It tries a children() method, then
     * getChildren(), and reads a children field only when both methods returned null. addUuid
     * drops duplicates, and any failure returns what has been gathered so far.
     */
    public static List<UUID> familyIdsOf(ServerLevel level, UUID villagerId) {
        List<UUID> out = new ArrayList<>();
        if (!isMcaLoaded() || level == null || villagerId == null) {
            return out;
        }
        try {
            Object node = familyNode(level, villagerId);
            if (node == null) {
                return out;
            }
            addUuid(out, invoke(node, "partner"));
            Object children = invoke(node, "children");
            if (children == null) {
                children = invoke(node, "getChildren");
            }
            collectUuids(out, children);
            if (children == null) {
                java.lang.reflect.Field field = findField(node.getClass(), "children");
                if (field != null) {
                    collectUuids(out, field.get(node));
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Checks both directions: whether the player's own node relates to the villager, or the
     * villager's node relates to the player. A client-side level or a missing id answers false.
     */
    public static boolean isInFamilyTree(Player player, Entity villager) {
        if (!isMcaLoaded() || player == null || villager == null) {
            return false;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        UUID playerId = realOwnerUuid(player);
        if (playerId == null) {
            return false;
        }
        try {
            Object playerNode = playerFamilyNode(level, playerId);
            if (relatedTo(playerNode, villager.m_20148_())) {
                return true;
            }
            Object villagerNode = familyNode(level, villager.m_20148_());
            return relatedTo(villagerNode, playerId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries isRelative and then isBloodRelative with the other UUID, and answers true as soon as
     * either returns Boolean.TRUE.
     */
    private static boolean relatedTo(Object node, UUID other) {
        if (node == null || other == null) {
            return false;
        }
        for (String name : new String[]{"isRelative", "isBloodRelative"}) {
            Method method = pub(node.getClass(), name, UUID.class);
            if (method != null) {
                try {
                    if (Boolean.TRUE.equals(method.invoke(node, other))) {
                        return true;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Resolves each family UUID with the level's m_8791_ lookup and keeps only non-null entities
     * for which m_213877_ is false, with no duplicates. Members not found in that level are left
     * out.
     */
    public static List<Entity> familyEntities(ServerLevel level, UUID villagerId) {
        List<Entity> out = new ArrayList<>();
        for (UUID id : familyIdsOf(level, villagerId)) {
            Entity entity = level.m_8791_(id);
            if (entity != null && !entity.m_213877_() && !out.contains(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    /**
     * Floors the value at 0 but, unlike setIdentityHearts, does not cap it at 100.
     */
    public static boolean setIdentityHeartsExact(Player player, Entity villager, int value) {
        if (!isMcaLoaded() || player == null || villager == null) {
            return false;
        }
        pushIdentityScope(player);
        try {
            Object brain = invoke(villager, "getVillagerBrain");
            Object memories = memoriesOf(villager, player);
            if (memories == null) {
                return false;
            }
            Method set = pub(memories.getClass(), "setHearts", int.class);
            if (set == null) {
                return false;
            }
            set.invoke(memories, Math.max(0, value));
            if (brain != null) {
                Method update = pub(brain.getClass(), "updateMemories", memories.getClass());
                if (update != null) {
                    update.invoke(brain, memories);
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            popIdentityScope();
        }
    }

    /**
     * A zero delta returns before any lookup, so calling it with 0 has no effect.
     */
    public static void adjustMood(Entity villager, int delta) {
        if (!isMcaLoaded() || villager == null || delta == 0) {
            return;
        }
        try {
            Object brain = invoke(villager, "getVillagerBrain");
            if (brain == null) {
                return;
            }
            Method mood = pub(brain.getClass(), "modifyMoodValue", int.class);
            if (mood != null) {
                mood.invoke(brain, delta);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The bound path marks the villager, forces hearts to BOUND_HEARTS and raises mood by 100. The
     * other path zeroes the worn identity's hearts, clears panic, lowers mood by 40 if the
     * partner's own partner is someone else, then divorces and strips bound markers. Only MCA
     * villagers are handled.
     */
    public static void onSoulReleased(Player player, Entity entity, boolean bound) {
        if (!isMcaLoaded() || player == null || entity == null || !isMcaVillager(entity)) {
            return;
        }
        if (bound) {
            markBoundVillager(player, entity);
            setBoundHearts(player, entity, BOUND_HEARTS);
            adjustMood(entity, 100);
            return;
        }
        setIdentityHeartsExact(player, entity, 0);
        // adjustMood returns at once for a delta of 0, so this line changes nothing.
        adjustMood(entity, 0);
        try {
            if (entity instanceof LivingEntity living) {
                setPanicking(living, false);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (entity.m_9236_() instanceof ServerLevel level) {
                UUID partner = partnerUuidOf(entity);
                if (partner != null) {
                    Entity spouse = level.m_8791_(partner);
                    UUID spousePartner = spouse == null ? null : partnerUuidOf(spouse);
                    // Mood drops only when the spouse is loaded and reports a partner that differs
                    // from this villager.
                    if (spousePartner != null && !spousePartner.equals(entity.m_20148_())) {
                        adjustMood(entity, -40);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        divorce(entity);
        clearBoundMarkers(entity);
    }

    /**
     * Writes owner name, owner UUID and the bound flag before forcing the marriage, and strips
     * name decoration last. Because the bound flag is already set when stripBoundNameDecoration
     * runs, that method does not need to add it.
     */
    public static void markBoundVillager(Player player, Entity entity) {
        if (player == null || entity == null) {
            return;
        }
        try {
            CompoundTag data = entity.getPersistentData();
            String ownerName = player.m_7755_().getString();
            data.m_128359_(TAG_BOUND_OWNER, ownerName);
            UUID ownerId = realOwnerUuid(player);
            if (ownerId != null) {
                data.m_128362_(TAG_BOUND_OWNER_UUID, ownerId);
            }
            data.m_128379_(SoulLedger.TAG_BOUND, true);
            forceMarriage(player, entity);
            data.m_128473_(TAG_BOUND_TAGGED);
            stripBoundNameDecoration(entity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing unless the m_7770_ text or the m_7755_ text carries decoration. The cleaned
     * m_7770_ text is preferred, and the result is written through m_6593_, m_20340_(false) and
     * MCA's own setName(String).
     */
    public static void stripBoundNameDecoration(Entity entity) {
        if (entity == null) {
            return;
        }
        try {
            Component current = entity.m_7770_();
            String raw = current == null ? null : current.getString();
            String cleaned = undecorateBoundName(raw);
            boolean hadMarker = cleaned != null && !cleaned.equals(raw);
            // Varligin kendi adinda da damga olabilir; onu da ayikla.
            Component ownName = entity.m_7755_();
            String ownRaw = ownName == null ? null : ownName.getString();
            String ownCleaned = undecorateBoundName(ownRaw);
            boolean ownHadMarker = ownCleaned != null && !ownCleaned.equals(ownRaw);
            if (!hadMarker && !ownHadMarker) {
                return;
            }
            CompoundTag data = entity.getPersistentData();
            boolean keepsIdentity = data.m_128471_(SoulLedger.TAG_BOUND)
                    || data.m_128441_(TAG_BOUND_OWNER)
                    || data.m_128403_(TAG_BOUND_OWNER_UUID);
            // Makes sure isBound stays true after the name markers disappear, because for a
            // villager bound only by name the markers were the sole evidence.
            if (!keepsIdentity) {
                // Damga kalkarken kolelik bilgisi kaybolmasin.
                data.m_128379_(SoulLedger.TAG_BOUND, true);
            }
            String finalName = hadMarker ? cleaned : ownCleaned;
            if (finalName == null || finalName.isBlank()) {
                return; // ad tamamen damgadan ibaretti
            }
            entity.m_6593_(Component.m_237113_(finalName));
            entity.m_20340_(false);
            // MCA'nin kendi ad alanini da guncelle.
            Method setName = pub(entity.getClass(), "setName", String.class);
            if (setName != null) {
                setName.invoke(entity, finalName);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matches a leading "[kole]", "[köle]" or "[slave]" ignoring case, together with surrounding
     * whitespace.
     */
    private static final java.util.regex.Pattern BOUND_PREFIX =
            java.util.regex.Pattern.compile("^\\s*\\[(?:k[oö]le|slave)\\]\\s*",
                    java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Matches a trailing "(sahip: ...)" or "(owner: ...)" ignoring case, together with surrounding
     * whitespace, up to the first closing parenthesis.
     */
    private static final java.util.regex.Pattern BOUND_OWNER_SUFFIX =
            java.util.regex.Pattern.compile("\\s*\\((?:sahip|owner)\\s*:[^)]*\\)\\s*$",
                    java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Strips one prefix and one suffix, then trims. For example, "[Köle] Villager (Sahip: owner)"
     * gives "Villager". Null, empty, or a text that is only decoration such as "[Köle]" gives
     * null, which callers read as nothing usable.
     */
    private static String undecorateBoundName(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        String cleaned = BOUND_PREFIX.matcher(raw).replaceFirst("");
        cleaned = BOUND_OWNER_SUFFIX.matcher(cleaned).replaceFirst("").trim();
        return cleaned.isBlank() ? null : cleaned;
    }

    /**
     * Calls relationships.marry(Entity) with the player inside a real-identity scope, so the
     * marriage records the owner rather than a worn identity. The frame is popped on every exit.
     */
    public static void forceMarriage(Player player, Entity villager) {
        if (!isMcaLoaded() || player == null || villager == null) {
            return;
        }
        pushRealIdentityScope(player);
        try {
            Object relationships = invoke(villager, "getRelationships");
            if (relationships == null) {
                return;
            }
            Method marry = pub(relationships.getClass(), "marry", Entity.class);
            if (marry == null) {
                return;
            }
            marry.invoke(relationships, player);
        } catch (Throwable ignored) {
        } finally {
            popIdentityScope();
        }
    }

    /**
     * Returns the owner only when an owner UUID tag exists and that player is currently found in
     * the server's player list through m_11259_. Villagers bound only by name or owner name have
     * no owner here.
     */
    public static Player boundOwner(Entity villager) {
        if (villager == null) {
            return null;
        }
        try {
            CompoundTag data = villager.getPersistentData();
            if (!data.m_128403_(TAG_BOUND_OWNER_UUID)) {
                return null;
            }
            UUID ownerId = data.m_128342_(TAG_BOUND_OWNER_UUID);
            MinecraftServer server = villager.m_20194_();
            return server == null ? null : server.m_6846_().m_11259_(ownerId);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns true without calling marry when the villager's partner already equals the real
     * owner. Otherwise it forces the marriage and reports whether the partner matches afterwards.
     */
    public static boolean ensureBoundMarriage(Player player, Entity villager) {
        if (!isMcaLoaded() || player == null || villager == null || !isBound(villager)) {
            return false;
        }
        try {
            UUID owner = realOwnerUuid(player);
            if (owner == null) {
                return false;
            }
            UUID partner = partnerUuidOf(villager);
            if (owner.equals(partner)) {
                return true;
            }
            forceMarriage(player, villager);
            return owner.equals(partnerUuidOf(villager));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Strips name decoration even when the owner is offline, and re-marries only when the owner is
     * online.
     */
    public static void ensureBoundMarriageForVillager(Entity villager) {
        if (villager == null || !isBound(villager)) {
            return;
        }
        stripBoundNameDecoration(villager);
        Player owner = boundOwner(villager);
        if (owner != null) {
            ensureBoundMarriage(owner, villager);
        }
    }

    /**
     * Acts only on MCA villagers that SoulLedger reports as owned, that do not carry the bound
     * flag and that do have a stored soul owner. If such a villager is still partnered with that
     * owner, it divorces and clears the bound markers.
     */
    public static void enforceReleasedDivorce(Entity villager) {
        if (!isMcaLoaded() || villager == null || !isMcaVillager(villager)) {
            return;
        }
        try {
            if (!SoulLedger.isOwnedSoul(villager)) {
                return;
            }
            CompoundTag data = villager.getPersistentData();
            if (data.m_128471_(SoulLedger.TAG_BOUND)) {
                return;
            }
            if (!data.m_128403_(SoulLedger.TAG_OWNER)) {
                return;
            }
            UUID owner = data.m_128342_(SoulLedger.TAG_OWNER);
            UUID partner = partnerUuidOf(villager);
            if (owner != null && owner.equals(partner)) {
                divorce(villager);
                clearBoundMarkers(villager);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ends the relationship with RelationshipState.SINGLE through endRelationShip. It returns
     * false if any piece is missing or the call throws.
     */
    public static boolean divorce(Entity villager) {
        if (!isMcaLoaded() || villager == null) {
            return false;
        }
        try {
            Object relationships = invoke(villager, "getRelationships");
            if (relationships == null) {
                return false;
            }
            Class<?> stateCls = mcaClass("entity.ai.relationship.RelationshipState");
            if (stateCls == null) {
                return false;
            }
            Method valueOf = pub(stateCls, "valueOf", String.class);
            Method end = pub(relationships.getClass(), "endRelationShip", stateCls);
            if (valueOf == null || end == null) {
                return false;
            }
            Object single = valueOf.invoke(null, "SINGLE");
            if (single == null) {
                return false;
            }
            end.invoke(relationships, single);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Computes the cleaned name before the tags are removed, and keeps it only when stripping
     * actually changed the text. The five bound-related tags are then removed, and the name is
     * rewritten only when decoration had been present.
     */
    public static void clearBoundMarkers(Entity entity) {
        if (entity == null) {
            return;
        }
        String cleaned = null;
        try {
            Component current = entity.m_7770_();
            String raw = current == null ? null : current.getString();
            cleaned = undecorateBoundName(raw);
            if (cleaned != null && cleaned.equals(raw)) {
                cleaned = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            CompoundTag data = entity.getPersistentData();
            data.m_128473_(TAG_BOUND_OWNER);
            data.m_128473_(TAG_BOUND_OWNER_UUID);
            data.m_128473_(TAG_BOUND_TAGGED);
            data.m_128473_(TAG_BOUND_CHILD);
            data.m_128473_(SoulLedger.TAG_BOUND);
        } catch (Throwable ignored) {
        }
        try {
            if (cleaned == null || cleaned.isBlank()) {
                return;
            }
            entity.m_6593_(Component.m_237113_(cleaned));
            entity.m_20340_(false);
            Method setName = pub(entity.getClass(), "setName", String.class);
            if (setName != null) {
                setName.invoke(entity, cleaned);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Updates a stored variant from the live villager. lastProcreation (an int, type 3) is copied
     * or removed, and the bound-child flag is synced into the variant's ForgeData compound (type
     * 10). SoulLedger's variant key and runtime soul keys are dropped, and an emptied ForgeData is
     * removed entirely.
     */
    public static void mergeSoulState(CompoundTag variant, Entity entity) {
        if (variant == null || entity == null || !isMcaLoaded() || !isMcaVillager(entity)) {
            return;
        }
        try {
            // Son ciftlesme zamanini canli varliktan al.
            CompoundTag full = new CompoundTag();
            entity.m_20240_(full);
            if (full.m_128425_("lastProcreation", 3)) {
                variant.m_128405_("lastProcreation", full.m_128451_("lastProcreation"));
            } else {
                variant.m_128473_("lastProcreation");
            }

            // Bag-cocuk bayragi canli ForgeData'dan alinir.
            CompoundTag live = full.m_128425_("ForgeData", 10)
                    ? full.m_128469_("ForgeData") : new CompoundTag();
            // The variant's ForgeData is taken through m_6426_ and written back only at the end
            // with m_128365_, or removed when empty.
            CompoundTag target = variant.m_128425_("ForgeData", 10)
                    ? variant.m_128469_("ForgeData").m_6426_() : new CompoundTag();
            if (live.m_128471_(TAG_BOUND_CHILD)) {
                target.m_128379_(TAG_BOUND_CHILD, true);
            } else {
                target.m_128473_(TAG_BOUND_CHILD);
            }
            target.m_128473_(SoulLedger.TAG_VARIANT);
            // Calisma-ani ruh anahtarlari varyanta gecmez.
            for (String runtimeKey : new String[]{
                    SoulLedger.TAG_OWNER, SoulLedger.TAG_MOB,
                    SoulLedger.TAG_NAME, SoulLedger.TAG_AMOUNT,
                    SoulLedger.TAG_GRATITUDE, SoulLedger.TAG_ANGRY,
                    SoulLedger.TAG_BOUND, SoulLedger.TAG_SPEECH}) {
                target.m_128473_(runtimeKey);
            }

            if (target.m_128456_()) {
                variant.m_128473_("ForgeData");
            } else {
                variant.m_128365_("ForgeData", target);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Enum constants give their name(), null gives "" and anything else its toString, so callers
     * can test isEmpty() for an unknown value.
     */
    private static String enumName(Object value) {
        return value instanceof Enum<?> e ? e.name()
                : (value == null ? "" : String.valueOf(value));
    }

    /**
     * The worn identity's gender wins, then the player's own PlayerSaveData gender, then the
     * gender on the player's own family node. "" means MCA is absent, the level is client-side or
     * nothing was found.
     */
    public static String genderNameOfPlayer(Player player) {
        if (!isMcaLoaded() || player == null) {
            return "";
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return "";
        }
        UUID owner = realOwnerUuid(player);
        if (owner == null) {
            return "";
        }

        Object gender = identityGender(level, owner);
        String n = enumName(gender);
        if (!n.isEmpty()) {
            return n;
        }

        Object data = playerSaveData(level, owner);
        if (data != null) {
            gender = invoke(data, "getGender");
            n = enumName(gender);
            if (!n.isEmpty()) {
                return n;
            }
        }

        Object node = familyNode(level, owner);
        if (node != null) {
            gender = invoke(node, "gender");
            n = enumName(gender);
            if (!n.isEmpty()) {
                return n;
            }
        }

        return "";
    }

    /**
     * Reads genetics.getGender() directly from the entity. A missing genetics object or gender
     * gives "".
     */
    public static String genderNameOfVillager(Entity villager) {
        if (villager == null || !isMcaLoaded()) {
            return "";
        }
        Object genetics = invoke(villager, "getGenetics");
        Object gender = genetics == null ? null : invoke(genetics, "getGender");
        return enumName(gender);
    }

    /**
     * Unknown or UNASSIGNED on either side answers false. Otherwise the enum names are compared,
     * so MALE with MALE is true and MALE with FEMALE is false.
     */
    public static boolean sameGenderPair(Player player, Entity villager) {
        String playerGender = genderNameOfPlayer(player);
        String villagerGender = genderNameOfVillager(villager);
        if (playerGender.isEmpty() || villagerGender.isEmpty()) {
            return false;
        }
        // Atanmamis cinsiyet ayni cinsiyet sayilmaz.
        if ("UNASSIGNED".equals(playerGender) || "UNASSIGNED".equals(villagerGender)) {
            return false;
        }
        return playerGender.equals(villagerGender);
    }

    /**
     * A missing or non-integer procreateTick reads as Integer.MAX_VALUE, which
     * finishBoundProcreate treats as not yet finished.
     */
    private static int procreateTickOf(Object relationship) {
        Object value = fieldOf(relationship, "procreateTick");
        return value instanceof Integer i ? i : Integer.MAX_VALUE;
    }

    /**
     * Writes false to MCA's static IS_PROCREATING tracked parameter on the entity that owns this
     * relationship. A missing entity, field, class or setter leaves the flag as it is.
     */
    private static void clearProcreating(Object relationship) {
        try {
            Entity entity = relationshipOwner(relationship);
            if (entity == null) {
                return;
            }
            java.lang.reflect.Field field = findField(relationship.getClass(), "IS_PROCREATING");
            if (field == null) {
                return;
            }
            Object param = field.get(null);
            Class<?> paramClass = mcaClass("util.network.datasync.CParameter");
            if (paramClass == null) {
                return;
            }
            Method set = pub(entity.getClass(), "setTrackedValue", paramClass, Object.class);
            if (set != null) {
                set.invoke(entity, param, false);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs only for a bound villager whose owner is online and which MCA reports as procreating.
     * It renews the marriage and waits until procreateTick reaches 0 or below. If there is no
     * pregnancy or the one-child limit is reached, it clears the flag and stops; otherwise it
     * calls procreate with the owner and clears the flag. It returns true only in that last case.
     */
    public static boolean finishBoundProcreate(Entity villager) {
        if (!isMcaLoaded() || villager == null || !isBound(villager)) {
            return false;
        }
        Player owner = boundOwner(villager);
        if (owner == null) {
            return false;
        }
        try {
            Object relationships = invoke(villager, "getRelationships");
            if (relationships == null) {
                return false;
            }
            Object procreating = call(relationships, "isProcreating", new Class<?>[0]);
            if (!Boolean.TRUE.equals(procreating)) {
                return false;
            }
            ensureBoundMarriage(owner, villager);
            // Ciftlesme sayaci bitmeden bebek uretilmez.
            if (procreateTickOf(relationships) > 0) {
                return false;
            }
            Object pregnancy = invoke(relationships, "getPregnancy");
            if (pregnancy == null) {
                clearProcreating(relationships);
                return false;
            }
            if (boundChildLimitReached(pregnancy)) {
                clearProcreating(relationships);
                return false;
            }
            Method procreate = pub(pregnancy.getClass(), "procreate", Entity.class);
            // When procreate cannot be found the procreating flag is left set.
            if (procreate == null) {
                return false;
            }
            procreate.invoke(pregnancy, owner);
            clearProcreating(relationships);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the handler's field named entity and returns it only when it is an Entity.
     */
    public static Entity commandHandlerVillager(Object handler) {
        if (handler == null) {
            return null;
        }
        Object value = fieldOf(handler, "entity");
        return value instanceof Entity entity ? entity : null;
    }

    /**
     * Reads the mother field declared on the pregnancy's own class only, without the superclass
     * walk that findField does.
     */
    private static Entity pregnancyMother(Object pregnancy) {
        if (pregnancy == null) {
            return null;
        }
        try {
            java.lang.reflect.Field field = pregnancy.getClass().getDeclaredField("mother");
            field.setAccessible(true);
            Object value = field.get(pregnancy);
            return value instanceof Entity entity ? entity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A bound mother that already carries the bound-child flag has reached the one-child limit. An
     * unknown mother never counts as limited.
     */
    public static boolean boundChildLimitReached(Object pregnancy) {
        Entity mother = pregnancyMother(pregnancy);
        if (mother == null) {
            return false;
        }
        CompoundTag data = mother.getPersistentData();
        return data.m_128471_(SoulLedger.TAG_BOUND)
                && data.m_128471_(TAG_BOUND_CHILD);
    }

    /**
     * Sets the child flag once, and only on mothers that carry the bound flag.
     */
    public static void markBoundChild(Object pregnancy) {
        Entity mother = pregnancyMother(pregnancy);
        if (mother == null) {
            return;
        }
        CompoundTag data = mother.getPersistentData();
        if (!data.m_128471_(SoulLedger.TAG_BOUND)
                || data.m_128471_(TAG_BOUND_CHILD)) {
            return;
        }
        data.m_128379_(TAG_BOUND_CHILD, true);
    }

    /**
     * Reads the current hearts inside a worn-identity scope and writes current plus delta, floored
     * at 0 with no upper cap. For example, 10 plus -15 stores 0. An unreadable current value (-1)
     * returns false without writing.
     */
    public static boolean addIdentityHearts(Player player, Entity villager, int delta) {
        if (!isMcaLoaded() || player == null || villager == null || delta == 0) {
            return false;
        }
        pushIdentityScope(player);
        try {
            Object brain = invoke(villager, "getVillagerBrain");
            Object memories = memoriesOf(villager, player);
            if (memories == null) {
                return false;
            }
            int current = heartsOf(memories);
            if (current < 0) {
                return false;
            }
            Method set = pub(memories.getClass(), "setHearts", int.class);
            if (set == null) {
                return false;
            }
            set.invoke(memories, Math.max(0, current + delta));
            if (brain != null) {
                Method update = pub(brain.getClass(), "updateMemories", memories.getClass());
                if (update != null) {
                    update.invoke(brain, memories);
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            popIdentityScope();
        }
    }

    /**
     * Applies the delta to the host and then to each loaded family member other than the host,
     * each call with its own scope. It returns how many writes succeeded.
     */
    public static int addFamilyHearts(Player player, Entity host, int delta) {
        if (!isMcaLoaded() || player == null || host == null || delta == 0) {
            return 0;
        }
        if (!(host.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        int touched = 0;
        if (addIdentityHearts(player, host, delta)) {
            touched++;
        }
        for (Entity member : familyEntities(level, host.m_20148_())) {
            if (member != host && addIdentityHearts(player, member, delta)) {
                touched++;
            }
        }
        return touched;
    }

    /**
     * For each loaded family member it shifts the brain's mood, then applies modHearts(heartDelta)
     * to the memories of each player within a box extended 64 around the member for whom m_6084_
     * is true. No identity scope is pushed here. A member counts as touched when its block
     * completes without throwing, even if it had no brain.
     */
    public static int grieveFamily(net.minecraft.server.level.ServerLevel level,
                                   UUID villagerId, int moodDelta, int heartDelta) {
        if (!isMcaLoaded() || level == null || villagerId == null) {
            return 0;
        }
        int touched = 0;
        for (Entity member : familyEntities(level, villagerId)) {
            try {
                Object brain = invoke(member, "getVillagerBrain");
                if (brain != null) {
                    Method mood = pub(brain.getClass(), "modifyMoodValue", int.class);
                    if (mood != null) {
                        mood.invoke(brain, moodDelta);
                    }
                }
                for (Player nearby : level.m_6443_(Player.class,
                        member.m_20191_().m_82400_(64.0), p -> p.m_6084_())) {
                    try {
                        Object memories = memoriesOf(member, nearby);
                        Method mod = memories == null ? null
                                : pub(memories.getClass(), "modHearts", int.class);
                        if (mod != null) {
                            mod.invoke(memories, heartDelta);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                touched++;
            } catch (Throwable ignored) {
            }
        }
        return touched;
    }

    /**
     * Unwraps an Optional recursively and adds a UUID only if it is not already in the list. Any
     * other value is ignored.
     */
    private static void addUuid(List<UUID> out, Object value) {
        if (value instanceof Optional<?> opt) {
            addUuid(out, opt.orElse(null));
        } else if (value instanceof UUID uuid && !out.contains(uuid)) {
            out.add(uuid);
        }
    }

    /**
     * Flattens UUIDs and Optionals, Streams (consumed by iteration), Iterables and arrays
     * recursively. Any other object contributes its uuid() or, failing that, its getUUID() result,
     * and values without either add nothing.
     */
    private static void collectUuids(List<UUID> out, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof UUID || value instanceof Optional) {
            addUuid(out, value);
        } else if (value instanceof java.util.stream.Stream<?> stream) {
            for (java.util.Iterator<?> it = stream.iterator(); it.hasNext();) {
                collectUuids(out, it.next());
            }
        } else if (value instanceof Iterable<?> iterable) {
            for (Object element : iterable) {
                collectUuids(out, element);
            }
        } else if (value.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++) {
                collectUuids(out, java.lang.reflect.Array.get(value, i));
            }
        } else {
            Object id = invoke(value, "uuid");
            if (id == null) {
                id = invoke(value, "getUUID");
            }
            addUuid(out, id);
        }
    }

    /**
     * Returns the first online, not-removed wearer of the identity, whether that identity is a
     * player or a villager. Iteration order is unspecified when several players wear it.
     */
    public static Player ownerOfIdentity(ServerLevel level, UUID identity) {
        if (level == null || identity == null || IDENTITIES.isEmpty()) {
            return null;
        }
        try {
            MinecraftServer server = level.m_7654_();
            if (server == null) {
                return null;
            }
            for (Map.Entry<UUID, UUID> e : IDENTITIES.entrySet()) {
                if (!identity.equals(e.getValue())) {
                    continue;
                }
                Player owner = server.m_6846_().m_11259_(e.getKey());
                if (owner != null && !owner.m_213877_()) {
                    return owner;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Pushes exactly one frame on each path, so the caller can pop unconditionally. It uses the
     * scope of the online player wearing the villager's partner identity when there is one, and a
     * neutral (null, null) frame otherwise.
     */
    public static void pushIdentityScopeForVillager(Entity villager) {
        if (villager == null || IDENTITIES.isEmpty()) {
            pushIdentityScope((UUID) null);
            return;
        }
        try {
            ServerLevel level = villager != null && villager.m_9236_() instanceof ServerLevel l
                    ? l : null;
            UUID identity = villager == null ? null : partnerUuidOf(villager);
            Player owner = identity == null ? null : ownerOfIdentity(level, identity);
            if (owner != null) {
                pushIdentityScope(owner);
                return;
            }
        } catch (Throwable ignored) {
        }
        pushIdentityScope((UUID) null);
    }

    /**
     * Reads the relationship's field named entity through findField and returns it only when it is
     * an Entity.
     */
    public static Entity relationshipOwner(Object relationship) {
        if (relationship == null) {
            return null;
        }
        try {
            java.lang.reflect.Field f = findField(relationship.getClass(), "entity");
            if (f == null) {
                return null;
            }
            Object v = f.get(relationship);
            if (!(v instanceof Entity e)) {
                return null;
            }
            return e;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Villager UUID mapped to the last warning time in epoch milliseconds.
     */
    private static final Map<UUID, Long> PROCREATE_WARN = new ConcurrentHashMap<>();

    /**
     * Global call counter shared by all villagers, used to sample every 20th call.
     */
    private static final AtomicInteger PROCREATE_PROBE = new AtomicInteger();

    /**
     * Only every 20th call across all villagers does any work. A villager still procreating is
     * then warned about at most once per 30 seconds, and the log shows its partner UUID and
     * whether that partner resolves in the level.
     */
    public static void warnIfProcreateStuck(Entity villager) {
        if (villager == null || !isMcaLoaded()) {
            return;
        }

        if (PROCREATE_PROBE.incrementAndGet() % 20 != 0) {
            return;
        }
        try {
            Object rel = invoke(villager, "getRelationships");
            Object procreating = rel == null ? null : call(rel, "isProcreating", new Class<?>[0]);
            if (!Boolean.TRUE.equals(procreating)) {
                return;
            }
            UUID id = villager.m_20148_();
            long now = System.currentTimeMillis();
            Long last = PROCREATE_WARN.get(id);
            if (last != null && now - last < 30_000L) {
                return;
            }
            PROCREATE_WARN.put(id, now);
            UUID partner = partnerUuidOf(villager);
            Entity resolved = null;
            if (partner != null && villager.m_9236_() instanceof ServerLevel level) {
                resolved = level.m_8791_(partner);
            }
            LOGGER.warn("[MorphMCA] bebek uretilemedi: {} hala ciftlestirme durumunda. es={} cozulen={} (esi yoksa: evlilik kimligin UUID'sine "
                    + "yazilmis, o kimlik su an kimse tarafindan giyilmiyor olabilir)",
                    displayNameOf(villager), partner, resolved == null ? "yok" : resolved.m_7755_().getString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a multi-line text with the relationship state and partner, and the worn identity's
     * engagement and marriage status plus dialogue type when one is worn. It adds both heart
     * readings and MCA's thresholds, with -1 meaning unreadable. An exception appends its text
     * instead of failing.
     */
    public static String relationshipReport(net.minecraft.server.level.ServerPlayer player, Entity villager) {
        StringBuilder sb = new StringBuilder();
        sb.append("Koylu: ").append(displayNameOf(villager));
        try {
            Object rel = invoke(villager, "getRelationships");
            Object state = rel == null ? null : call(rel, "getRelationshipState", new Class<?>[0]);
            UUID partner = partnerUuidOf(villager);
            sb.append("\nIliski: ").append(state == null ? "?" : state)
                    .append(" | es=").append(partner == null ? "yok" : partner);
            UUID owner = realOwnerUuid(player);
            UUID identity = owner == null ? null : identityOf(owner);
            if (identity != null) {
                Object engaged = call(rel, "isEngagedWith", new Class<?>[]{UUID.class}, identity);
                Object married = call(rel, "isMarriedTo", new Class<?>[]{UUID.class}, identity);
                sb.append("\nKimlik: ").append(identity)
                        .append(" (").append(IDENTITY_NAMES.getOrDefault(owner, isPlayerIdentity(owner) ? "oyuncu" : "koylu"))
                        .append(')')
                        .append(" nisanli=").append(Boolean.TRUE.equals(engaged))
                        .append(" evli=").append(Boolean.TRUE.equals(married));
                Object type = call(villager, "getDialogueType", new Class<?>[]{Player.class}, player);
                sb.append(" | diyalogTipi=").append(type == null ? "?" : type);
            } else {
                sb.append("\nKimlik: YOK (gercek oyuncu olarak konusuyorsun)");
            }
            int identityHearts = identityHearts(player, villager);
            int realHearts = realHearts(player, villager);
            int marry = configInt("marriageHeartsRequirement");
            int engage = configInt("engagementHeartsRequirement");
            sb.append("\nKalp (giyilen kimlik): ").append(identityHearts)
                    .append(" | kalp (gercek sen): ").append(realHearts)
                    .append("\nEsikler: nisan=").append(engage)
                    .append(" evlilik=").append(marry).append(" bebek=100");
            // The warning line is added only when the identity's hearts are known and below a
            // positive marriage requirement.
            if (heartsBelowRequirement(identityHearts, marry)) {
                sb.append("\n\u00a7eKalp evlilik esiginin altinda: MCA yuzugu ve bebek komutunu bu yuzden reddeder.");
            }
        } catch (Throwable t) {
            sb.append("\nOkunamadi: ").append(t);
        }
        return sb.toString();
    }

    /**
     * Skips unknown hearts (-1) and non-positive requirements. For example, 40 against 100 is
     * true, 100 against 100 is false and -1 against 100 is false.
     */
    private static boolean heartsBelowRequirement(int hearts, int requirement) {
        return hearts >= 0 && requirement > 0 && hearts < requirement;
    }

    /**
     * Splits on dots and drops empty segments and segments starting with '#'. For example,
     * "#a.b.#c.d" becomes "b.d", and a key made only of flags becomes "".
     */
    public static String stripMcaFlags(String key) {
        if (key == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : key.split("\\.")) {
            if (part.isEmpty() || part.startsWith("#")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Acts only on keys starting with '#'. It returns null, meaning leave the text alone, when the
     * resolved text differs from the key and contains no '#'. Otherwise it strips the flags and
     * tries a built-in text, then the game's Language.getOrDefault through reflection, and finally
     * falls back to the bare key.
     */
    public static String readableMcaText(String key, String resolved) {
        try {
            if (key == null || !key.startsWith("#")) {
                return null;
            }
            // Cozum basariliysa zaten gercek metin var, dokunma. Metinde hala '#' varsa
            // bilinmeyen bayraklar duruyordur -- yer tutucuyu temizle.
            if (resolved != null && !resolved.contains("#") && !resolved.equals(key)) {
                return null;
            }
            String plain = stripMcaFlags(key);
            if (plain == null || plain.isEmpty()) {
                return null;
            }
            String builtin = builtinMcaText(plain, isTurkishLanguage());
            if (builtin != null) {
                return builtin;
            }
            try {
                Class<?> language = Class.forName("net.minecraft.locale.Language");
                Object instance = language.getMethod("getInstance").invoke(null);
                Object value = language.getMethod("getOrDefault", String.class).invoke(instance, plain);
                if (!(value instanceof String s) || s.equals(plain) || s.contains("#")) {
                    return plain;
                }
                return s;
            } catch (Throwable ignored) {
                return plain;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * MCA'nin bazi basarisizlik anahtarlari icin yerlesik Turkce/Ingilizce metinler.
     */
    private static String builtinMcaText(String plainKey, boolean turkish) {
        // Matches by suffix, so any namespace or prefix in front of these four keys gets the same
        // text. Any other key returns null.
        if (plainKey == null) {
            return null;
        }
        if (plainKey.endsWith("interaction.procreate.fail.lowhearts")) {
            return turkish ? "Önce benimle daha fazla zaman geçir! Bir çocuk için henüz hazır değilim."
                    : "Spend more time with me! I'm not ready for a child.";
        }
        if (plainKey.endsWith("interaction.procreate.fail.toosoon")) {
            return turkish ? "Yine mi?! Biraz ara verelim." : "Again?! Give me a break.";
        }
        if (plainKey.endsWith("interaction.procreate.fail.infertile")) {
            return turkish ? "Çocuğum olamaz..." : "I can't have children...";
        }
        if (plainKey.endsWith("interaction.relationship.fail.lowhearts")) {
            return turkish ? "Henüz seni yeterince tanımıyorum." : "I don't know you well enough yet.";
        }
        return null;
    }

    /**
     * Answers true outside the client distribution and whenever the language cannot be read. On
     * the client it reads Minecraft.getInstance().options.language through reflection, so "tr_tr"
     * gives true and "en_us" gives false.
     */
    private static boolean isTurkishLanguage() {
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist
                != net.minecraftforge.api.distmarker.Dist.CLIENT) {
            return true; // sunucu tarafinda Turkce varsayilir
        }
        try {
            // Client sinifina yansima ile eris.
            Class<?> mc = Class.forName("net.minecraft.client.Minecraft");
            Object instance = mc.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field options = findField(mc, "options");
            if (instance == null || options == null) {
                return true;
            }
            Object opts = options.get(instance);
            java.lang.reflect.Field lang = opts == null ? null : findField(opts.getClass(), "language");
            Object code = lang == null ? null : lang.get(opts);
            return code == null || String.valueOf(code).startsWith("tr");
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Holds at most one entry, the stored McaName, which may be the empty string when the variant
     * has no name.
     */
    public static Set<String> mcaVariantNames(MorphVariant variant) {
        Set<String> names = new java.util.HashSet<>();
        if (variant == null || !isMcaVariantNbt(variant.getNbtData())) {
            return names;
        }
        names.add(variant.getNbtData().m_128461_(NBT_NAME));
        return names;
    }

    /**
     * Resets an MCA villager fake to MALE and ADULT. The gender goes through applyGender using an
     * anonymous CompoundTag whose initializer block writes the key, and a failed age-state step is
     * swallowed on its own.
     */
    public static void ensureDefaultLook(Entity fake) {
        if (fake == null || !isMcaLoaded() || !isMcaVillagerType(fake.m_6095_())) {
            return;
        }
        try {
            applyGender(fake, new CompoundTag() {
                {
                    m_128359_("gender", "MALE");
                }
            });
            Class<?> stateCls = mcaClass("entity.ai.relationship.AgeState");
            if (stateCls != null && stateCls.isEnum()) {
                Method setAgeState = pub(fake.getClass(), "setAgeState", stateCls);
                Method valueOf = pub(stateCls, "valueOf", String.class);
                if (setAgeState != null && valueOf != null) {
                    try {
                        Object constant = valueOf.invoke(null, "ADULT");
                        if (constant != null) {
                            setAgeState.invoke(fake, constant);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Entity'nin MCA skin texture'i (Genetics genlerinden) - yoksa null. */
    public static net.minecraft.resources.ResourceLocation skinTexture(Entity villager) {
        // The path uses the gender's getDataName(), or "male" when that is missing, and the SKIN
        // gene scaled by 5 and clamped to 0..4 after truncation. For example, a gene of 0.5 gives
        // 2.5 and index 2, and 1.0 gives 5, clamped to 4, producing
        // mca:skins/skin/<gender>/<index>.png.
        if (villager == null || !isMcaLoaded()) {
            return null;
        }
        try {
            Object genetics = invoke(villager, "getGenetics");
            if (genetics == null) {
                return null;
            }
            Object gender = invoke(genetics, "getGender");
            Object dataName = gender == null ? null : call(gender, "getDataName", new Class<?>[0]);
            String name = dataName instanceof String s && !s.isEmpty() ? s : "male";
            float skinGene = 0f;
            try {
                skinGene = geneValue(genetics, "SKIN");
            } catch (Throwable ignored) {
            }
            // Bozuk gen degeri 0 sayilir.
            if (Float.isNaN(skinGene) || Float.isInfinite(skinGene)) {
                skinGene = 0f;
            }
            int index = (int) Math.min(4f, Math.max(0f, skinGene * 5f));
            return new net.minecraft.resources.ResourceLocation(MCA_MODID,
                    "skins/skin/" + name.toLowerCase() + "/" + index + ".png");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** MCA'nin renk paletinden cilt rengi (RGB) - yoksa null. */
    public static float[] skinTint(Entity villager) {
        // With the ALBINISM trait, melanin and hemoglobin are scaled by 0.1 before the lookup,
        // while infection progress is passed unscaled and defaults to 0. The colour comes from
        // ColorPalette.SKIN.getColor, and only a result with at least three floats is returned.
        if (villager == null || !isMcaLoaded()) {
            return null;
        }
        try {
            Object genetics = invoke(villager, "getGenetics");
            if (genetics == null) {
                return null;
            }
            float albinism = 1f;
            Object traits = invoke(villager, "getTraits");
            Class<?> traitsCls = mcaClass("entity.ai.Traits");
            if (traits != null && traitsCls != null) {
                try {
                    java.lang.reflect.Field albinismField = traitsCls.getField("ALBINISM");
                    Object trait = albinismField.get(null);
                    Method has = pub(traits.getClass(), "hasTrait", albinismField.getType());
                    Object value = has == null ? null : has.invoke(traits, trait);
                    if (Boolean.TRUE.equals(value)) {
                        albinism = 0.1f;
                    }
                } catch (Throwable ignored) {
                }
            }
            float melanin = geneValue(genetics, "MELANIN");
            float hemoglobin = geneValue(genetics, "HEMOGLOBIN");
            Object infectionValue = invoke(villager, "getInfectionProgress");
            float infection = infectionValue instanceof Float f ? f : 0f;
            Class<?> paletteCls = mcaClass("client.resources.ColorPalette");
            if (paletteCls == null) {
                return null;
            }
            Object palette = paletteCls.getField("SKIN").get(null);
            Method getColor = pub(paletteCls, "getColor", float.class, float.class, float.class);
            Object rgb = getColor == null ? null
                    : getColor.invoke(palette, melanin * albinism, hemoglobin * albinism, infection);
            return rgb instanceof float[] arr && arr.length >= 3 ? arr : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Resolves a public static gene constant on MCA's Genetics class by name, such as "SKIN", and
     * passes it to getGene. A missing class, field or method, or a non-Float result, gives 0.
     */
    private static float geneValue(Object genetics, String fieldName) {
        try {
            Class<?> cls = mcaClass("entity.ai.Genetics");
            if (cls == null) {
                return 0f;
            }
            java.lang.reflect.Field field = cls.getField(fieldName);
            Object type = field.get(null);
            Method get = pub(genetics.getClass(), "getGene", field.getType());
            Object value = get == null ? null : get.invoke(genetics, type);
            return value instanceof Float f ? f : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

}
