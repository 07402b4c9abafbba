/*
 * Keeps each player's morph capability attached and in step with clients across login, logout,
 * tracking, ticks, death and respawn, on the Forge event bus. Login restores or clears the worn
 * form through MorphSavedData and sends full state packets, and logout saves the form before
 * clearing it. A periodic check in the tick handler compares a string key of the current form with
 * the last one broadcast, and sends only when the key differs. Four UUID-keyed maps hold that
 * last-sent state: markMorphStateSent fills them at login and logout empties them. Death decides
 * what is lost, and the clone handler copies what survives onto the respawned player and defers
 * most resync packets to a queued server task.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class CapabilityEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Key under which onAttachCapabilities attaches the provider to every Player entity, so it
     * must not clash with any other capability id on that entity.
     */
    public static final ResourceLocation MORPH_CAP_ID = ResourceLocation.fromNamespaceAndPath("morphsofpkg", "morph");

    /**
     * The change check in onPlayerTick runs only when the player's counter is a multiple of this
     * value. For example, a form changed at counter 250 is broadcast at 300.
     */
    private static final int MORPH_SYNC_HEARTBEAT_TICKS = 100;

    // Last morph state broadcast per player, used to only resend on change
    private static final Map<UUID, String> LAST_SENT_MORPH_STATE = new ConcurrentHashMap<>();
    /**
     * Type, variant and player form are cached beside the string key so onPlayerTick can pass the
     * previous values to SyncMorphPacket.watcherPacket. They are wrapped in Optional because
     * ConcurrentHashMap rejects null values.
     */
    private static final Map<UUID, Optional<EntityType<?>>> LAST_SENT_MORPH_TYPE = new ConcurrentHashMap<>();
    private static final Map<UUID, Optional<MorphVariant>> LAST_SENT_MORPH_VARIANT = new ConcurrentHashMap<>();
    private static final Map<UUID, Optional<PlayerMorphData>> LAST_SENT_MORPH_PLAYER = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only players get the provider, so for every other entity the getCapability calls in this
        // class find nothing.
        if (event.getObject() instanceof Player) {
            event.addCapability(MORPH_CAP_ID, new MorphCapabilityProvider());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        // Dropping the cache entries means the next login starts with no last-sent state, and the
        // maps do not keep entries for players who have left.
        LAST_SENT_MORPH_STATE.remove(player.m_20148_());
        LAST_SENT_MORPH_TYPE.remove(player.m_20148_());
        LAST_SENT_MORPH_VARIANT.remove(player.m_20148_());
        LAST_SENT_MORPH_PLAYER.remove(player.m_20148_());
        // The Demorph event is posted before the capability is saved or cleared, so listeners
        // still see the worn form.
        MinecraftForge.EVENT_BUS.post(new MorphEvent.Demorph(player));
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> {
                    // The worn form is stored before it is cleared, so a relog can restore it.
                    if (player instanceof ServerPlayer sp) {
                        MorphSavedData.get(sp.m_284548_()).savePlayerData(sp.m_20148_(), cap);
                    }
                    cap.clearMorph();
                });
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> {
                    // With the keep option off, the form is cleared. With it on, the form saved at
                    // logout is loaded back, but only for a ServerPlayer.
                    if (!Config.KEEP_MORPH_ON_RELOG.get()) {
                        cap.clearMorph();
                    } else if (player instanceof ServerPlayer sp) {
                        MorphSavedData.get(sp.m_284548_()).loadPlayerData(sp.m_20148_(), cap);
                    }
                    // In shifter mode an undecided player may be rolled once with the drawn value.
                    // Then any player who ends up a non-shifter loses the morph that was just
                    // restored.
                    if (ShifterGate.modeOn()) {
                        if (!cap.isShifterDecided() && ShifterGate.randomOnJoin()) {
                            // rollIfUndecided reports whether the player became a shifter. The
                            // chat message goes only to that player, and only in that case.
                            boolean became = ShifterGate.rollIfUndecided(cap, player.m_217043_().m_188500_());
                            LOGGER.info("[Morph] Donusen dagitimi: {} -> {} (olasilik {})",
                                    player.m_7755_().getString(),
                                    ShifterPolicy.describe(cap.isShifter(), cap.isShifterDecided()),
                                    ShifterGate.chance());
                            if (became) {
                                player.m_5661_(Component.m_237115_("morph.race.became"), false);
                            }
                        }
                        // Non-shifters may not stay morphed
                        if (!cap.isShifter() && (cap.getCurrentMorph() != null || cap.getCurrentPlayerMorph() != null)) {
                            cap.clearMorph();
                        }
                    }
                    // The cache is marked before the state packet goes out, so the next heartbeat
                    // finds a matching key and does not send the same form again.
                    if (player instanceof ServerPlayer sp) {
                        ShifterGate.syncTo(sp, cap);
                        NetworkHandler.sendAdminFlags(sp);
                        markMorphStateSent(sp, cap);
                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                                SyncMorphPacket.currentStatePacket(sp, cap)
                        );
                        // Old Giant unlocks become a Giant variant of the Zombie
                        if (cap.hasUnlocked(EntityType.f_20454_)) {
                            // This migration runs on any login where the old type is still
                            // unlocked. Removing that type at the end makes it a one-time step,
                            // and the hasUnlockedVariant check stops the variant from being added
                            // twice.
                            cap.unlock(EntityType.f_20501_);
                            CompoundTag giantTag = new CompoundTag();
                            giantTag.m_128379_("Giant", true);
                            giantTag.m_128379_("IsBaby", false);
                            MorphVariant giantVariant = new MorphVariant(EntityType.f_20501_, giantTag);
                            if (!cap.hasUnlockedVariant(giantVariant)) {
                                cap.unlockVariant(giantVariant);
                            }
                            cap.removeUnlocked(EntityType.f_20454_);
                            LOGGER.info("[Morph] Migrated old Giant unlock to Zombie (Giant) variant for {}", player.m_7755_().getString());
                        }
                        // The unlock list is sent after the migration, so the client already sees
                        // the variant in place of the old type.
                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.PLAYER.with(() -> sp),
                                new SyncUnlockedMorphsPacket(
                                        cap.getUnlockedMorphs(),
                                        cap.getUnlockedPlayerMorphs(),
                                        cap.getUnlockedVariants()
                        ));
                        // Biomass and upgrade values are read only from the Impl class, so any
                        // other capability implementation gets no biomass packet.
                        if (cap instanceof IMorphCapability.Impl impl) {
                            NetworkHandler.CHANNEL.send(
                                    PacketDistributor.PLAYER.with(() -> sp),
                                    new SyncBiomassPacket(impl.getBiomass(), impl.getUpgradeCapacity(),
                                            impl.getUpgradeAbsorption(), impl.getUpgradeRegen()));
                        }
                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.PLAYER.with(() -> sp),
                                morph.SyncFavoritesPacket.fromCapability(cap));
                        LOGGER.info("[Morph] Giriş: {} morph gönderildi.", cap.getUnlockedMorphs().size());
                    }
        });
        // This call sits outside the capability lambda, so it runs even when the player has no
        // morph capability.
        morph.handler.MutantMorphHandler.clearStaleInvulnerabilityOnJoin(player);
    }

    @SubscribeEvent
    public static void onPlayerStartTracking(PlayerEvent.StartTracking event) {
        // Only a ServerPlayer viewer who starts tracking another player is served. The player's
        // own state reaches it through the TRACKING_ENTITY_AND_SELF sends elsewhere.
        if (!(event.getTarget() instanceof Player tracked)) return;
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (tracked == viewer) return;

        tracked.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> type = cap.getCurrentMorph();
            PlayerMorphData pm = cap.getCurrentPlayerMorph();
            MorphVariant v = cap.getCurrentVariant();
            SyncMorphPacket pkt;
            // The priority matches morphStateKey: a player form wins, then a variant whose type
            // equals the worn type, and otherwise the plain type, which may be null.
            if (pm != null) {
                pkt = new SyncMorphPacket(tracked.m_19879_(), tracked.m_20148_(), pm);
            } else if (type != null && v != null && v.getType() == type) {
                pkt = new SyncMorphPacket(tracked.m_19879_(), tracked.m_20148_(), v);
            } else {
                pkt = new SyncMorphPacket(tracked.m_19879_(), tracked.m_20148_(), type);
            }
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> viewer),
                    pkt
            );
        });
    }

    /**
     * Records the current form as already broadcast without sending anything. The caller must send
     * the matching packet itself, as onPlayerLoggedIn does straight after.
     */
    static void markMorphStateSent(ServerPlayer sp, IMorphCapability cap) {
        LAST_SENT_MORPH_STATE.put(sp.m_20148_(), morphStateKey(cap));
        LAST_SENT_MORPH_TYPE.put(sp.m_20148_(), Optional.ofNullable(cap.getCurrentMorph()));
        LAST_SENT_MORPH_VARIANT.put(sp.m_20148_(), Optional.ofNullable(cap.getCurrentVariant()));
        LAST_SENT_MORPH_PLAYER.put(sp.m_20148_(), Optional.ofNullable(cap.getCurrentPlayerMorph()));
    }

    // Builds a string that identifies the current morph state for change detection
    private static String morphStateKey(IMorphCapability cap) {
        PlayerMorphData pm = cap.getCurrentPlayerMorph();
        EntityType<?> type = cap.getCurrentMorph();
        MorphVariant v = cap.getCurrentVariant();
        // A player form gives "p:" plus its UUID. A matching variant gives "v:", the
        // EntityType.m_20613_ value and the NBT text, using an empty CompoundTag when the variant
        // has none. A plain type gives "m:" plus that value, and no form gives "none". So a change
        // only in variant NBT still yields a new key.
        if (pm != null) return "p:" + pm.getPlayerUUID();
        // A variant whose type differs from the worn type is ignored, so a variant left over from
        // an earlier form does not change the key.
        if (type != null && v != null && v.getType() == type) {
            return "v:" + EntityType.m_20613_(type) + ":" + (v.getNbtData() != null ? v.getNbtData() : new CompoundTag());
        }
        if (type != null) return "m:" + EntityType.m_20613_(type);
        return "none";
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so each player tick is checked once rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;

        // With the interval at 100, a counter of 250 returns here and 300 goes on to the
        // comparison.
        if (player.f_19797_ % MORPH_SYNC_HEARTBEAT_TICKS != 0) return;
        if (!(player instanceof ServerPlayer sp)) return;

        sp.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            String stateKey = morphStateKey(cap);

            // An unchanged key ends the check. A player with no cache entry gets null from get,
            // which never equals a key, so the first check after a login without marking always
            // sends.
            if (stateKey.equals(LAST_SENT_MORPH_STATE.get(sp.m_20148_()))) return;

            // Missing entries default to empty Optionals, so the old values read as null for a
            // player who was never marked.
            EntityType<?> oldType = LAST_SENT_MORPH_TYPE.getOrDefault(sp.m_20148_(), Optional.empty()).orElse(null);
            MorphVariant oldVariant = LAST_SENT_MORPH_VARIANT.getOrDefault(sp.m_20148_(), Optional.empty()).orElse(null);
            PlayerMorphData oldPlayer = LAST_SENT_MORPH_PLAYER.getOrDefault(sp.m_20148_(), Optional.empty()).orElse(null);

            EntityType<?> newType = cap.getCurrentMorph();
            MorphVariant newVariant = cap.getCurrentVariant();
            PlayerMorphData newPlayer = cap.getCurrentPlayerMorph();
            // A variant of another type is dropped, as in morphStateKey, so watcherPacket never
            // receives a variant that does not match the type.
            if (newVariant != null && newVariant.getType() != newType) newVariant = null;

            // The cache takes the new values before sending. If the send throws, later heartbeats
            // see a matching key and do not retry.
            LAST_SENT_MORPH_STATE.put(sp.m_20148_(), stateKey);
            LAST_SENT_MORPH_TYPE.put(sp.m_20148_(), Optional.ofNullable(newType));
            LAST_SENT_MORPH_VARIANT.put(sp.m_20148_(), Optional.ofNullable(newVariant));
            LAST_SENT_MORPH_PLAYER.put(sp.m_20148_(), Optional.ofNullable(newPlayer));

            SyncMorphPacket transitionMsg = SyncMorphPacket.watcherPacket(
                    sp.m_19879_(), sp.m_20148_(),
                    newType, newVariant, newPlayer,
                    oldType, oldVariant, oldPlayer);
            // When watcherPacket returns null, the full current-state packet is used instead, so
            // each detected change sends one packet to the player and its trackers.
            SyncMorphPacket pkt = transitionMsg != null ? transitionMsg : SyncMorphPacket.currentStatePacket(sp, cap);

            NetworkHandler.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                    pkt
            );
            LOGGER.info("[Morph] heartbeat yayin: {} -> {} (transition={})",
                    sp.m_7755_().getString(), stateKey, transitionMsg != null);
        });
    }

    @SubscribeEvent
    public static void onPlayerDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (player instanceof ServerPlayer mutantDead) {
                String mutantPath = morph.handler.MutantMorphHandler.morphPathOf(mutantDead);
                // When the mutant handler claims the death, the event is cancelled and nothing
                // below runs: no form or unlock is lost and no sync is sent.
                if (morph.handler.MutantMorphHandler.onPlayerDeath(mutantDead, mutantPath)) {
                    event.setCanceled(true);
                    return;
                }
            }
            if (player instanceof ServerPlayer morphedDead) {
                // Soul transfer runs before any clearing below, so it sees the capability as it
                // was at death.
                MorphSoulTransfer.handleDeath(morphedDead, event);
            }
            // With the lose-all option, the worn form and all three unlock lists are cleared.
            // Favourites survive only when the keep-favourites option is on.
            if (Config.LOSE_MORPHS_ON_DEATH.get()) {
                cap.clearMorph();
                cap.clearUnlockedMorphs();
                cap.clearUnlockedPlayers();
                cap.clearUnlockedVariants();
                if (!Config.KEEP_FAVORITES_ON_DEATH.get()) {
                    cap.clearFavorites();
                }

                // The render cache is cleared only when a ServerPlayer exists in a client
                // distribution, which happens when the server runs inside the client.
                if (player instanceof ServerPlayer && net.minecraftforge.fml.loading.FMLEnvironment.dist == net.minecraftforge.api.distmarker.Dist.CLIENT) {
                    RenderHandler.clearPlayer(player.m_20148_());
                }
            } else {
                // Only the morph worn at death is lost
                EntityType<?> worn = cap.getCurrentMorph();
                PlayerMorphData wornPlayer = cap.getCurrentPlayerMorph();
                // With the keep option on, nothing in this branch is removed from the capability,
                // and only ghost mode is switched off.
                boolean keepWorn = Config.KEEP_MORPH_ON_DEATH.get();
                if (!keepWorn) cap.clearMorph();
                GhostModeTogglePacket.deactivate(player);
                if (worn != null && !keepWorn) {
                    cap.removeUnlocked(worn);
                    // The loop runs over a copy, so it stays valid even if getUnlockedVariants
                    // returns the live collection. For example, with two variants of the worn
                    // type, both go and variants of other types stay.
                    for (morph.MorphVariant variant : new ArrayList<>(cap.getUnlockedVariants())) {
                        if (variant != null && variant.getType() == worn) {
                            cap.removeUnlockedVariant(variant);
                        }
                    }
                    // toggleFavorite is called only when the entry is a favourite, so here it
                    // always removes it.
                    if (cap.isFavorite(worn)) {
                        cap.toggleFavorite(worn);
                    }
                    morph.MorphMenuScreen.removeRecent(worn);
                    LOGGER.info("[Morph] Ölümde giyilen morph menüden silindi: {}", net.minecraft.world.entity.EntityType.m_20613_(worn));
                }
                if (wornPlayer != null && !keepWorn) {
                    cap.removeUnlockedPlayer(wornPlayer);
                    if (cap.isFavorite(wornPlayer)) {
                        cap.toggleFavorite(wornPlayer);
                    }
                    morph.MorphMenuScreen.removeRecent(wornPlayer);
                    LOGGER.info("[Morph] Ölümde giyilen player morph menüden silindi: {}", wornPlayer.getPlayerName());
                }

                if (player instanceof ServerPlayer && net.minecraftforge.fml.loading.FMLEnvironment.dist == net.minecraftforge.api.distmarker.Dist.CLIENT) {
                    RenderHandler.clearPlayer(player.m_20148_());
                }
            }
            // Both branches end here. The player and its trackers get the current form, and the
            // player alone gets the reduced unlock lists.
            if (player instanceof ServerPlayer sp) {
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                        SyncMorphPacket.currentStatePacket(sp, cap)
                );
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new SyncUnlockedMorphsPacket(
                                cap.getUnlockedMorphs(),
                                cap.getUnlockedPlayerMorphs(),
                                cap.getUnlockedVariants()
                        )
                );
                LOGGER.info("[Morph] Ölüm: {} morph gönderildi.", cap.getUnlockedMorphs().size());
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clones that are not respawns after death return without copying anything.
        if (!event.isWasDeath()) return;

        Player original = event.getOriginal();
        Player newPlayer = event.getEntity();

        LOGGER.info("[Morph] onPlayerClone çalıştı! Ölümden respawn oluyor.");

        morph.handler.MutantMorphHandler.clearStaleInvulnerabilityOnJoin(newPlayer);

        // The dead player's capabilities are invalidated; revive them to copy the data over
        original.reviveCaps();
        // The finally block invalidates the original's capabilities again even if copying throws,
        // undoing the reviveCaps call above.
        try {
        original.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(oldCap -> {
            LOGGER.info("[Morph] Eski cap'te {} morph var.", oldCap.getUnlockedMorphs().size());

            newPlayer.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(newCap -> {
                // The new capability is emptied first, so the copy starts from a known state
                // instead of merging with what it already held.
                newCap.clearUnlockedMorphs();
                newCap.clearUnlockedPlayers();
                newCap.clearUnlockedVariants();
                newCap.clearMorph();

                newCap.setShifter(oldCap.isShifter());
                newCap.setShifterDecided(oldCap.isShifterDecided());

                newCap.setAbsorbedAbilities(oldCap.getAbsorbedAbilities());
                newCap.setBeltSoundStyle(oldCap.getBeltSoundStyle());

                for (EntityType<?> type : oldCap.getUnlockedMorphs()) {
                    newCap.unlock(type);
                }

                for (PlayerMorphData data : oldCap.getUnlockedPlayerMorphs()) {
                    newCap.unlockPlayer(data);
                }

                for (MorphVariant variant : oldCap.getUnlockedVariants()) {
                    newCap.unlockVariant(variant);
                }

                // Mob favourites are stored as registry ids and turned back into types, and ids
                // that are no longer registered are skipped. Player favourites are matched by UUID
                // against the forms just copied, so a favourite with no matching unlock is not set
                // here.
                for (ResourceLocation rl : oldCap.getFavoriteMobs()) {
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                    if (type != null) newCap.toggleFavorite(type);
                }
                for (java.util.UUID uuid : oldCap.getFavoritePlayers()) {
                    for (PlayerMorphData data : newCap.getUnlockedPlayerMorphs()) {
                        if (data.getPlayerUUID().equals(uuid)) {
                            newCap.toggleFavorite(data);
                            break;
                        }
                    }
                }

                if (oldCap instanceof IMorphCapability.Impl oldImpl
                        && newCap instanceof IMorphCapability.Impl newImpl) {
                    // Either all four biomass values reset to 0 or all four copy across. Nothing
                    // is copied when either capability is not an Impl.
                    if (Config.LOSE_BIOMASS_ON_DEATH.get()) {
                        newImpl.setBiomass(0);
                        newImpl.setUpgradeCapacity(0);
                        newImpl.setUpgradeAbsorption(0);
                        newImpl.setUpgradeRegen(0);
                    } else {
                        newImpl.setBiomass(oldImpl.getBiomass());
                        newImpl.setUpgradeCapacity(oldImpl.getUpgradeCapacity());
                        newImpl.setUpgradeAbsorption(oldImpl.getUpgradeAbsorption());
                        newImpl.setUpgradeRegen(oldImpl.getUpgradeRegen());
                    }
                }

                // With the keep option off, all three values are null and the else branch clears
                // the new form. A kept type beats a kept player form, and its variant is copied as
                // is, possibly null.
                EntityType<?> keptType = Config.KEEP_MORPH_ON_DEATH.get() ? oldCap.getCurrentMorph() : null;
                PlayerMorphData keptPlayer = Config.KEEP_MORPH_ON_DEATH.get() ? oldCap.getCurrentPlayerMorph() : null;
                MorphVariant keptVariant = Config.KEEP_MORPH_ON_DEATH.get() ? oldCap.getCurrentVariant() : null;

                if (keptType != null) {
                    newCap.setCurrentMorph(keptType);
                    newCap.setCurrentVariant(keptVariant);
                } else if (keptPlayer != null) {
                    newCap.setCurrentPlayerMorph(keptPlayer);
                } else {
                    newCap.clearMorph();
                    newCap.clearPlayerMorph();
                    newCap.setCurrentVariant(null);
                }
                // The borrowed SecurityCraft identity follows the player form kept (or lost) on death.
                SecurityCraftIdentityStore.registerMorphIdentity(newPlayer.m_20148_(), newCap.getCurrentPlayerMorph());

                if (newPlayer instanceof ServerPlayer
                    && net.minecraftforge.fml.loading.FMLEnvironment.dist == net.minecraftforge.api.distmarker.Dist.CLIENT) {
                    RenderHandler.clearPlayer(newPlayer.m_20148_());
                }

                // This second pass hands every favourite type and UUID straight to
                // addFavoriteUnchecked, with no lookup in the unlocked player forms. A lookup that
                // throws skips only that id.
                for (ResourceLocation mobRL : oldCap.getFavoriteMobs()) {
                    try {
                        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(mobRL);
                        if (type != null) newCap.addFavoriteUnchecked(type);
                    } catch (Exception ignored) {}
                }
                for (UUID playerUUID : oldCap.getFavoritePlayers()) {
                    newCap.addFavoriteUnchecked(playerUUID);
                }

                LOGGER.info("[Morph] Yeni cap'e {} morph taşındı.", newCap.getUnlockedMorphs().size());

                if (newPlayer instanceof ServerPlayer sp) {
                    // The task queued on this level's server reads newCap when it runs, so it sees
                    // every change made above.
                    ServerLevel level = sp.m_284548_();
                    // Deferred to the next server task so the respawned player is fully set up
                    level.m_7654_().execute(() -> {
                        LOGGER.info("[Morph] Respawn sonrası paketler gönderiliyor - {} morph, {} player morph, {} variant",
                                newCap.getUnlockedMorphs().size(),
                                newCap.getUnlockedPlayerMorphs().size(),
                                newCap.getUnlockedVariants().size());

                        SyncUnlockedMorphsPacket packet = new SyncUnlockedMorphsPacket(
                                newCap.getUnlockedMorphs(),
                                newCap.getUnlockedPlayerMorphs(),
                                newCap.getUnlockedVariants()
                        );

                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.PLAYER.with(() -> sp),
                                packet
                        );

                        // Only a mob form is reapplied through MorphManager and the attribute
                        // handler. A kept player form reaches clients only through the state
                        // packet below.
                        EntityType<?> wornNow = newCap.getCurrentMorph();
                        if (wornNow != null) {
                            MorphManager.applyMorph(sp, wornNow);
                            MorphAttributeHandler.applyMorphImmediately(sp);
                        }

                        ShifterGate.syncTo(sp, newCap);
                        AbsorbedAbilities.sync(sp);

                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                                SyncMorphPacket.currentStatePacket(sp, newCap)
                        );

                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.PLAYER.with(() -> sp),
                                morph.SyncFavoritesPacket.fromCapability(newCap)
                        );

                        LOGGER.info("[Morph] Respawn paketleri gönderildi! {} morph, {} favorites.",
                                newCap.getUnlockedMorphs().size(),
                                newCap.getFavoriteMobs().size() + newCap.getFavoritePlayers().size());
                    });

                    // The biomass packet is sent right away, while the packets above wait for the
                    // queued task, so it goes out before them.
                    if (newCap instanceof IMorphCapability.Impl impl) {
                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.PLAYER.with(() -> sp),
                                new SyncBiomassPacket(impl.getBiomass(), impl.getUpgradeCapacity(),
                                        impl.getUpgradeAbsorption(), impl.getUpgradeRegen()));
                    }
                }
            });
        });
        } finally {
            original.invalidateCaps();
        }
    }
}
