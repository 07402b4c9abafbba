package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.LoggerFactory;

/**
 * Per-player morph state lives in static maps keyed by UUID. The applied state is kept per side,
 * since a client and a server player with the same UUID both tick in one game.
 */
public class MorphAttributeHandler {

    // A stable UUID for our custom movement-speed modifier, so we can identify
    // and update/remove only the modifier this mod owns.
    private static final UUID MORPH_SPEED_UUID =
            UUID.fromString("7f2a5a9b-3c7b-4e7a-9d6e-9b2f1d3a4c11");

    /**
     * Last applied state key per server player (client players: clientAppliedState). "" means no
     * morph was applied; a missing entry means nothing is recorded, which forces the next tick to
     * apply.
     */
    private static final Map<UUID, String> lastAppliedState = new ConcurrentHashMap<>();
    private static final Map<UUID, String> clientAppliedState = new ConcurrentHashMap<>();
    /** Oyuncu başına morphun attack_speed override'ı; NULL = morph yok / override uygulanmıyor. */
    private static final Map<UUID, Double> attackSpeedOverride = new ConcurrentHashMap<>();
    /**
     * Walking speed before the ability, Cobblemon and carry multipliers; maintainWalkSpeed
     * rebuilds the modifier from it.
     */
    private static final Map<UUID, Double> walkSpeedBase = new ConcurrentHashMap<>();
    /** Cobblemon species movement speed multiplier of the current morph (1.0 otherwise). */
    private static final Map<UUID, Double> walkSpeedCobble = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> sprintSpeedBase = new ConcurrentHashMap<>();

    /** When set, the next client-side player tick logs the attack speed report. */
    private static volatile boolean pendingClientReport = false;

    private static final double REACH_CAP = 12.0;
    private static final double FEET_REACH_CAP = 24.0;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Without the phase check the handler would run twice per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;

        // Runs before the death check, so identity refresh happens even while the player is dead.
        McaSupport.refreshIdentity(player);

        // Client side: emit a pending attack speed report once.
        if (pendingClientReport && player.m_9236_().f_46443_) {
            pendingClientReport = false;
            logAttackSpeedReport(player, "ISTEMCI");
        }

        // Don't apply morph attributes while the player is dead (health <= 0).
        if (player.m_21223_() <= 0.0f) {
            return;
        }

        // Enforced before the mode check, so it applies in every mode, including ones without
        // attribute transfer.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            MutantElixirGate.enforce(player, cap);
        });

        MorphMode mode = Config.getCurrentMode();

        // Modes without attribute transfer keep attributes pinned to defaults.
        if (!mode.isTransferAttributes()) {
            // Defaults are only rewritten if something was applied. Dropping the key lets a later
            // switch back to a transfer mode apply the morph again.
            UUID uuid = player.m_20148_();
            String last = appliedStates(player).get(uuid);
            if (last != null) {
                resetPlayerAttributes(player);
                appliedStates(player).remove(uuid);
                try { player.m_6210_(); } catch (Throwable ignored) {}
            }
            return;
        }

        // "Transfer attributes" mode: read the morph from the capability and push its attributes in.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            UUID uuid = player.m_20148_();

            String currentState = stateKey(player, morphType);
            String lastState = appliedStates(player).get(uuid);

            // Keep attack and walk speed in line every tick, since modifiers can change at any time.
            maintainAttackSpeed(player, morphType);
            maintainWalkSpeed(player, morphType);

            // On the first tick lastState is null. A player with no morph then gets "" here, which
            // differs from null, so "" is recorded once without a reset.
            if (Objects.equals(currentState, lastState)) {
                return; // No change in morph state.
            }

            if (morphType == null) {
                if (lastState != null) {
                    resetPlayerAttributes(player);
                }
                appliedStates(player).put(uuid, currentState);
            } else {
                applyMorphAttributes(player, morphType);
                appliedStates(player).put(uuid, currentState);
            }

            // Recalculate the player's dimensions.
            try { player.m_6210_(); } catch (Throwable ignored) {}
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clean up when a player disconnects.
        Player player = event.getEntity();
        // Attributes are reset before the per-player entries are dropped, so the player leaves
        // with default bases.
        UUID uuid = player.m_20148_();
        // The share of health left is kept, so the player is saved as wounded as they were.
        float healthFraction = player.m_21223_() / player.m_21233_();
        resetPlayerAttributes(player);
        if (!FirstAidSupport.isPresent()) player.m_21153_(healthFraction * 20.0f);
        lastAppliedState.remove(uuid);
        clientAppliedState.remove(uuid);
        attackSpeedOverride.remove(uuid);
        walkSpeedBase.remove(uuid);
        walkSpeedCobble.remove(uuid);
        sprintSpeedBase.remove(uuid);
    }

    @SubscribeEvent
    public static void onChangedDimension(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        // Reset state on dimension change so the next tick re-applies the morph's attributes.
        UUID uuid = event.getEntity().m_20148_();
        // Attributes are left as they are. Only the cached state is dropped, so the next tick sees
        // a null lastState and applies the morph again. Dropping the speed and attack entries
        // keeps the maintain calls idle until that apply refills them.
        lastAppliedState.remove(uuid);
        clientAppliedState.remove(uuid);
        attackSpeedOverride.remove(uuid);
        walkSpeedBase.remove(uuid);
        walkSpeedCobble.remove(uuid);
        sprintSpeedBase.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        // Wipe all trace of the morph so the respawned player starts with a clean
        // capability and vanilla attributes, unless the clone kept the worn form on death;
        // CapabilityEvents#onPlayerClone applies that form again in its deferred task.
        Player player = event.getEntity();

        if (!Config.KEEP_MORPH_ON_DEATH.get()) {
            clearMorphCompletely(player);
        } else {
            lastAppliedState.remove(player.m_20148_());
            clientAppliedState.remove(player.m_20148_());
        }

        // Re-push the (now default) attribute state, and push the cleared
        // capability + favorites to the client.
        resetPlayerAttributes(player);
        try { player.m_6210_(); } catch (Throwable ignored) {}
        // Only the server owns the capability copy worth sending, and only a ServerPlayer can be a
        // packet target.
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
            sp.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        SyncMorphPacket.currentStatePacket(sp, cap));
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        SyncFavoritesPacket.fromCapability(cap));
            });
        }
    }

    /** The applied-state map of the player's side. */
    private static Map<UUID, String> appliedStates(Player player) {
        return player.m_9236_().f_46443_ ? clientAppliedState : lastAppliedState;
    }

    /** Build a unique state key: entity type + variant identity (e.g. Cobblemon species). */
    private static String stateKey(Player player, EntityType<?> morphType) {
        // "" is the no-morph key; clearMorphCompletely records the same value.
        if (morphType == null) {
            return "";
        }
        // A one-element array, because the lambda cannot assign a local.
        String[] variantPart = {""};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            MorphVariant v = cap.getCurrentVariant();
            // Variant NBT counts only when the variant belongs to this type. Different NBT text
            // gives a different key and forces an apply; with no matching variant the key ends in
            // "#".
            if (v != null && v.getType() == morphType && v.getNbtData() != null) {
                variantPart[0] = v.getNbtData().toString();
            }
        });
        return EntityType.m_20613_(morphType) + "#" + variantPart[0];
    }

    private static void applyMorphAttributes(Player player, EntityType<?> morphType) {
        // Run the whole apply under First Aid's health preservation; without First Aid this is a no-op wrapper.
        FirstAidSupport.preserve(player, () -> applyMorphAttributesInner(player, morphType));
    }

    @SuppressWarnings("null")
    private static void applyMorphAttributesInner(Player player, EntityType<?> morphType) {
        // Resetting first means an attribute this morph does not set, such as a skipped negative
        // extra value or a missing Forge attribute, falls back to the player default instead of
        // keeping the previous morph's value. It also empties the speed maps that the puts below
        // rely on.
        float healthFraction = player.m_21223_() / player.m_21233_();
        resetPlayerAttributes(player);

        // Find the active variant (if any) for accurate variant-aware stats.
        MorphVariant[] variantHolder = {null};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            MorphVariant v = cap.getCurrentVariant();
            if (v != null && v.getType() == morphType) {
                variantHolder[0] = v;
            }
        });
        MorphVariant activeVariant = variantHolder[0];

        // Only an explicit IsBaby flag in the variant NBT selects the baby data.
        boolean isBaby = activeVariant != null && activeVariant.getNbtData() != null
                && activeVariant.getNbtData().m_128471_("IsBaby");

        MorphDataCache.MorphData data;
        if (isBaby) {
            data = MorphDataCache.getBabyData(morphType, player.m_9236_());
        } else {
            data = MorphDataCache.getData(morphType, player.m_9236_());
        }
        // Last-resort: compute directly if even the cache failed.
        if (data == null) {
            data = MorphDataCache.getDataUncached(morphType, player.m_9236_(), isBaby);
        }
        if (data == null) {
            return; // truly cannot read this entity; leave defaults
        }

        // Variant size override: apply the variant scale to the geometric fields.
        float variantScale = MorphVariant.variantSizeScale(activeVariant);
        // Dragon data at the variant's age overrides health, damage, speed and size.
        MorphVariant.DragonData dd =
                MorphVariant.dragonDataAtAge(morphType, activeVariant != null ? activeVariant.getNbtData() : null, player.m_9236_());
        // Mob data is floored at 1 health. Dragon data is used as given.
        float morphMaxHealth = dd != null ? dd.maxHealth : Math.max(1.0f, data.maxHealth);
        double morphAttackDamage = dd != null ? dd.attackDamage : data.attackDamage;
        double morphArmor = data.armor;
        double morphArmorToughness = data.armorToughness;

        // Cobblemon: per-species base stats override the vanilla-mirror values.
        if (CobblemonSupport.isCobblemonType(morphType) && activeVariant != null) {
            String species = CobblemonSupport.speciesIdFromEntityNbt(activeVariant.getNbtData());
            float hp = CobblemonSupport.maxHealthForSpecies(species);
            if (hp > 0) morphMaxHealth = hp;
            float atk = CobblemonSupport.attackDamageForSpecies(species);
            if (atk > 0) morphAttackDamage = atk;
            float armor = CobblemonSupport.armorForSpecies(species);
            if (armor > 0) morphArmor = armor;
            float tough = CobblemonSupport.armorToughnessForSpecies(species);
            if (tough > 0) morphArmorToughness = tough;
        }

        // With First Aid present, neither max health nor health is touched here; both are left to
        // it.
        if (!FirstAidSupport.isPresent()) {
            setBase(player, Attributes.f_22276_, morphMaxHealth);
            player.m_21153_(healthFraction * morphMaxHealth);
        }
        setBase(player, Attributes.f_22281_, morphAttackDamage);
        applyAttackSpeed(player, MorphAttackSpeed.resolve(morphIdOf(morphType),
                data.attackSpeed, attackSpeedOverrides()));
        setBase(player, Attributes.f_22284_, morphArmor);
        setBase(player, Attributes.f_22285_, morphArmorToughness);
        setBase(player, Attributes.f_22278_, data.knockbackResistance);
        setBase(player, Attributes.f_22277_, data.followRange);

        // Negative values are skipped and keep the reset defaults. Caps: knockback 5, reaches 12,
        // flying 4, swim 8.
        applyExtraAttribute(player, Attributes.f_22282_, data.attackKnockback, 5.0);
        applyExtraAttribute(player, attrById("forge:entity_reach"), data.entityReach, REACH_CAP);
        applyExtraAttribute(player, attrById("forge:block_reach"), data.blockReach, REACH_CAP);
        applyExtraAttribute(player, Attributes.f_22280_, data.flyingSpeed, 4.0);
        applyExtraAttribute(player, attrById("forge:swim_speed"), data.swimSpeed, 8.0);

        // B.A.T.M.A.N. morphs take a balanced speed from their policy; others go through the speed policy.
        String batmanPath = batmanPathOf(morphType);
        double morphSpeed = dd != null ? dd.movementSpeed : data.movementSpeed;
        if (batmanPath != null) {
            double balanced = BatmanMorphPolicy.balancedSpeed(batmanPath);
            // Only a positive balanced speed replaces the mob speed.
            if (balanced > 0.0) morphSpeed = balanced;
        } else {
            String speedId = morphIdOf(morphType);
            // Twilight Forest multiplier applies to walking and sprinting alike.
            double twilight = twilightSpeedMultiplier(morphType);
            double walkSpeed = MorphSpeedPolicy.walkingSpeed(
                    speedId, morphSpeed, speedOverrides()) * twilight;
            double sprintSpeed = MorphSpeedPolicy.sprintingSpeed(
                    speedId, morphSpeed, speedOverrides()) * twilight;
            // With dragon size speed enabled, dragons scale by their size unless the
            // user has an override for this id.
            if (dd != null && Config.DRAGON_SIZE_SPEED.get()
                    && MorphSpeedPolicy.userOverride(speedId, speedOverrides()) == null) {
                double sizeFactor = MorphSpeedPolicy.dragonSizeFactor(
                        dd.renderSize, Config.DRAGON_SIZE_SPEED_MAX.get());
                walkSpeed = MorphSpeedPolicy.applyDragonSize(walkSpeed, sizeFactor);
                sprintSpeed = MorphSpeedPolicy.applyDragonSize(sprintSpeed, sizeFactor);
            } else if (dd == null && Config.DRAGON_SIZE_SPEED.get()
                    && DragonMorphPolicy.kindOf(namespaceOf(speedId)) != DragonMorphPolicy.Kind.NONE
                    && MorphSpeedPolicy.userOverride(speedId, speedOverrides()) == null) {
                // Dragons without dragon data scale by the variant-scaled height.
                double sizeFactor = MorphSpeedPolicy.dragonHeightFactor(
                        data.height * variantScale, Config.DRAGON_SIZE_SPEED_MAX.get());
                walkSpeed = MorphSpeedPolicy.applyDragonSize(walkSpeed, sizeFactor);
                sprintSpeed = MorphSpeedPolicy.applyDragonSize(sprintSpeed, sizeFactor);
            }
            sprintSpeedBase.put(player.m_20148_(), sprintSpeed);
            morphSpeed = walkSpeed;
        }
        // reset at the top of the apply always removes the sprint base first, so this put only
        // takes effect on the B.A.T.M.A.N. branch, where sprint equals walk. The other branch has
        // already stored its own sprint speed above.
        sprintSpeedBase.putIfAbsent(player.m_20148_(), morphSpeed);
        walkSpeedBase.put(player.m_20148_(), morphSpeed);
        // Cobblemon species multiplier, applied when the final speed is computed.
        walkSpeedCobble.put(player.m_20148_(), cobbleSpeedMultiplier(player, morphType, activeVariant));
        applyMorphSpeedModifier(player, morphType, morphSpeed);

        // Dimensions: dragon dims > scaled data, then Cobblemon and B.A.T.M.A.N. overrides.
        float realWidth = dd != null ? dd.width : (data.width * variantScale);
        float realHeight = dd != null ? dd.height : (data.height * variantScale);
        // Without a data eye height, use 85% of the height.
        float realEyeHeight = dd != null ? dd.eyeHeight
                : ((data.eyeHeight > 0 ? data.eyeHeight : (data.height * 0.85f)) * variantScale);

        // Cobblemon: per-variant (per-Pokémon) dimension override via CobblemonData NBT.
        if (activeVariant != null && CobblemonSupport.isCobblemonType(morphType)) {
            EntityDimensions cobbleDims = CobblemonSupport.variantDimensions(activeVariant.getNbtData());
            if (cobbleDims != null) {
                realWidth = cobbleDims.f_20377_;
                realHeight = cobbleDims.f_20378_;
                // Cobblemon dimensions bring no eye height, so the eye is set at 80% of their
                // height.
                realEyeHeight = realHeight * 0.80f;
            }
        }

        // B.A.T.M.A.N.: dimensions from the policy map.
        if (batmanPath != null) {
            float[] batmanDims = BatmanMorphPolicy.dimensions(batmanPath);
            if (batmanDims != null) {
                realWidth = batmanDims[0];
                realHeight = batmanDims[1];
                realEyeHeight = batmanDims[2];
            }
        }

        // Universal eye-height floor: the eye must sit within a plausible band of the body.
        realEyeHeight = (float) MorphViewScale.eyeFloor(realEyeHeight, realHeight);

        // Keep the eye inside the body.
        realEyeHeight = Math.max(0.1f, Math.min(realEyeHeight, realHeight - 0.01f));

        // Size-based reach (config, defaults to on if unreadable).
        boolean reachBySize = true;
        // If the config cannot be read, size-based reach stays on.
        try { reachBySize = (boolean) Config.BIG_MORPH_REACH.get(); } catch (Throwable ignored) {}
        // Overwrites the reach bases set above with size-derived values, still capped at 12.
        if (reachBySize) {
            double size = MorphReach.morphSize(realWidth, realHeight);
            double ownEntity = data.entityReach;
            double ownBlock = data.blockReach;
            applyExtraAttribute(player, attrById("forge:entity_reach"),
                    MorphReach.entityReach(ownEntity, size, true), REACH_CAP);
            applyExtraAttribute(player, attrById("forge:block_reach"),
                    MorphReach.blockReach(ownBlock, size, true), REACH_CAP);
        }
        // Persist the dimensions on the player.
        player.getPersistentData().m_128350_("morph_width", realWidth);
        player.getPersistentData().m_128350_("morph_height", realHeight);
        player.getPersistentData().m_128350_("morph_eye_height", realEyeHeight);
        MorphEyeHeight.remember(player, realEyeHeight, realHeight);
        // Make sure blocks at the player's feet stay reachable.
        ensureFeetReachable(player, realEyeHeight);
        double eyeForward = 0.0;
        // With EYE_ON_HEAD, dragons move the eye forward onto the head.
        if (dd != null) {
            // If the config cannot be read, the eye is still moved forward.
            try {
                if (Config.EYE_ON_HEAD.get()) {
                    eyeForward = MorphEyeAnchor.forward(dd.renderSize);
                }
            } catch (Throwable ignored) {
                // Config unreadable: still move the eye forward.
                eyeForward = MorphEyeAnchor.forward(dd.renderSize);
            }
        }
        player.getPersistentData().m_128350_(MorphEyePoint.TAG_FORWARD, (float) eyeForward);
        MorphEyePoint.remember(player, eyeForward);
        // Stamp the type/variant the stored dimensions belong to.
        ResourceLocation rl = EntityType.m_20613_(morphType);
        if (rl != null) {
            player.getPersistentData().m_128359_("morph_dims_type", rl.toString());
        }
        if (activeVariant != null) {
            player.getPersistentData().m_128359_("morph_dims_variant", activeVariant.getVariantKey());
        } else {
            player.getPersistentData().m_128473_("morph_dims_variant");
        }
    }

    /**
     * Apply the current morph's attributes immediately, without waiting a tick for
     * {@link #onPlayerTick}.
     */
    public static void applyMorphImmediately(Player player) {
        // Dead or null players are ignored, as in the tick handler. Unlike the tick, this skips
        // the maintain calls.
        if (player == null || player.m_21223_() <= 0.0f) return;
        morph.McaSupport.refreshIdentity(player);
        UUID uuid = player.m_20148_();
        MorphMode mode = Config.getCurrentMode();

        if (!mode.isTransferAttributes()) {
            String last = appliedStates(player).get(uuid);
            if (last != null) {
                resetPlayerAttributes(player);
                appliedStates(player).remove(uuid);
            }
            return;
        }

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            // Apply if the stored morph state no longer matches what was applied.
            String currentState = stateKey(player, morphType);
            String lastState = appliedStates(player).get(uuid);
            if (Objects.equals(currentState, lastState)) {
                return;
            }
            if (morphType == null) {
                if (lastState != null) {
                    resetPlayerAttributes(player);
                }
                appliedStates(player).put(uuid, currentState);
            } else {
                applyMorphAttributes(player, morphType);
                appliedStates(player).put(uuid, currentState);
            }
        });
        try { player.m_6210_(); } catch (Throwable ignored) {}
    }

    /** Movement speed carrier: a MULTIPLY_TOTAL modifier on the 0.1 base. */
    private static void applyMorphSpeedModifier(Player player, EntityType<?> morphType, double morphSpeed) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        double amount = walkSpeedAmount(player, morphType, morphSpeed);
        // An identical modifier is left in place rather than removed and re-added. This path runs
        // every tick through maintainWalkSpeed.
        AttributeModifier existing = speed.m_22111_(MORPH_SPEED_UUID);
        if (existing != null) {
            if (existing.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL
                    && Math.abs(existing.m_22218_() - amount) < 1.0e-6) {
                return;
            }
            speed.m_22130_(existing);
        }
        // An amount of about zero means the speed equals the 0.1 base, so no modifier is added. A
        // failed speed calculation, which returns 0.0, therefore leaves vanilla speed.
        if (Math.abs(amount) > 1.0e-6) {
            speed.m_22118_(new AttributeModifier(
                    MORPH_SPEED_UUID, "morph_speed", amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Final physical speed → MULTIPLY_TOTAL amount. Walking divides by 0.1,
     * sprinting by 0.13.
     */
    private static double walkSpeedAmount(Player player, EntityType<?> morphType, double morphSpeed) {
        boolean sprinting = false;
        // B.A.T.M.A.N. morphs don't use the stored sprint base.
        if (batmanPathOf(morphType) == null) {
            // The stored sprint base is only used while sprinting, and only when it is positive.
            try { sprinting = player.m_20142_(); } catch (Throwable ignored) {}
            if (sprinting) {
                Double sprintBase = sprintSpeedBase.get(player.m_20148_());
                if (sprintBase != null && sprintBase > 0.0) morphSpeed = sprintBase;
            }
        }
        // B.A.T.M.A.N.: amount = speed / 0.1 - 1, clamped.
        if (batmanPathOf(morphType) != null) {
            // B.A.T.M.A.N. morphs never take the sprint branch, since the flag stays false. Their
            // amount is held to [-0.7, 4.0], i.e. 0.03 to 0.5 blocks per tick. Example: 0.3 gives
            // 2.0.
            double batmanAmount = (morphSpeed / 0.1) - 1.0;
            return Math.max(-0.7, Math.min(4.0, batmanAmount));
        }
        double finalSpeed;
        try {
            double ability = walkAbilityMultiplier(player, morphType);
            double cobble = walkSpeedCobble.getOrDefault(player.m_20148_(), 1.0);
            // Slowdown from carried load.
            double carry = morph.MorphCommonEventHandler.carrySlowFactor(player.m_20148_());
            // Twilight Forest morphs may have their own walk ceiling.
            String id = morphIdOf(morphType);
            int colon = id.indexOf(':');
            double ceiling = colon > 0
                    ? morph.TwilightForestPolicy.walkCeiling(id.substring(0, colon), id.substring(colon + 1))
                    : 0.0;
            double hardCap = sprinting ? 0.25 : 0.2;
            if (ceiling > 0.0) {
                double product = morphSpeed * ability * cobble * carry;
                double cap = Math.max(ceiling, hardCap);
                // A NaN or non-positive product falls back to 0.1. Anything else is held between
                // 0.02 and the larger of the morph ceiling and the hard cap (0.2 walking, 0.25
                // sprinting).
                finalSpeed = (Double.isNaN(product) || product <= 0.0)
                        ? 0.1 : Math.max(0.02, Math.min(cap, product));
            } else if (sprinting) {
                // Invalid values fall back to the human base instead of freezing.
                double product = morphSpeed * ability * cobble * carry;
                finalSpeed = (Double.isNaN(product) || product <= 0.0)
                        ? 0.1 : Math.max(0.02, Math.min(hardCap, product));
            } else {
                finalSpeed = MorphSpeedPolicy.finalWalkSpeed(morphSpeed, ability, cobble, carry);
            }
        } catch (Throwable ignored) {
            return 0.0;
        }
        // MULTIPLY_TOTAL scales the 0.1 base by (1 + amount), and sprinting adds a further 1.3
        // factor, hence 0.13. Example: walking 0.2 gives amount 1.0; sprinting 0.26 gives 0.26 /
        // 0.13 - 1 = 1.0, and 0.1 × 2 × 1.3 = 0.26.
        double divisor = sprinting ? 0.13 : 0.1;
        return finalSpeed / divisor - 1.0;
    }

    /** Speed multiplier from the morph's speed abilities. */
    private static double walkAbilityMultiplier(Player player, EntityType<?> morphType) {
        Set<MorphAbility> abilities = MorphDataCache.abilitiesOf(morphType, player.m_9236_());
        return MorphSpeedPolicy.speedAbilityMultiplier(
                abilities.contains(MorphAbility.SLOW),
                abilities.contains(MorphAbility.FAST),
                abilities.contains(MorphAbility.VERY_FAST));
    }

    /** Cobblemon species speed multiplier; server side only, 1.0 otherwise. */
    private static double cobbleSpeedMultiplier(Player player, EntityType<?> morphType, MorphVariant variant) {
        try {
            // The client side always gets 1.0, so the species multiplier only affects the server.
            if (player.m_9236_().f_46443_) return 1.0;
            if (variant == null || !CobblemonSupport.isCobblemonType(morphType)) return 1.0;
            if (variant.getNbtData() == null) return 1.0;
            String species = CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData());
            double mult = CobblemonSupport.movementSpeedMultiplier(species);
            return mult > 0.0 ? mult : 1.0;
        } catch (Throwable ignored) {
            return 1.0;
        }
    }


    /**
     * Re-applies the speed modifier from the stored walk base (including the sprint branch).
     */
    private static void maintainWalkSpeed(Player player, EntityType<?> morphType) {
        if (morphType == null) return;
        Double base = walkSpeedBase.get(player.m_20148_());
        if (base == null) return;
        try { applyMorphSpeedModifier(player, morphType, base); } catch (Throwable ignored) {}
    }

    /** Namespace part of a "namespace:path" id, or "" if there is none. */
    private static String namespaceOf(String id) {
        // Example: "minecraft:zombie" gives "minecraft"; ":x" and null give "".
        int colon = id == null ? -1 : id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : "";
    }

    private static List<String> speedOverrides() {
        // A copy of the config list, or an empty list if it cannot be read.
        try { return List.copyOf(Config.SPEED_OVERRIDES.get()); }
        catch (Throwable ignored) { return List.of(); }
    }

    /** Twilight Forest speed multiplier; 1.0 for other morphs. */
    private static double twilightSpeedMultiplier(EntityType<?> morphType) {
        if (morphType == null) return 1.0;
        try {
            ResourceLocation key = EntityType.m_20613_(morphType);
            if (key == null) return 1.0;
            return TwilightForestPolicy.speedMultiplier(
                    key.m_135827_(), key.m_135815_());
        } catch (Throwable ignored) {
            return 1.0;
        }
    }

    /** Path of a B.A.T.M.A.N. morph's id; null for other morphs. */
    private static String batmanPathOf(EntityType<?> morphType) {
        if (morphType == null) return null;
        try {
            ResourceLocation key = EntityType.m_20613_(morphType);
            if (key == null || !morph.BatmanMorphPolicy.isBatman(key.m_135827_())) return null;
            return key.m_135815_();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static List<String> attackSpeedOverrides() {
        try { return morph.MorphAttackSpeed.mergedOverrides(Config.ATTACK_SPEED_OVERRIDES.get()); }
        catch (Throwable ignored) { return morph.MorphAttackSpeed.defaultOverrides(); }
    }

    private static String morphIdOf(EntityType<?> morphType) {
        // Falls back to "", which has no colon, so later namespace and ceiling lookups find
        // nothing.
        try {
            ResourceLocation key = EntityType.m_20613_(morphType);
            return key != null ? key.toString() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Stores the clamped morph attack speed and writes the base that yields it
     * together with the current modifiers.
     */
    private static void applyAttackSpeed(Player player, double morphOverride) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22283_);
        if (instance == null) return;
        // The clamped target is kept per player so that maintainAttackSpeed can rebuild the base
        // from it whenever the modifiers on the attribute change.
        double override = morph.MorphAttackSpeed.clamp(morphOverride);
        attackSpeedOverride.put(player.m_20148_(), override);
        instance.m_22100_(desiredAttackSpeedBase(instance, override));
    }

    /** Base value that, together with the current modifiers, gives the morph's attack speed. */
    private static double desiredAttackSpeedBase(AttributeInstance instance, double morphOverride) {
        double itemDelta = itemSpeedDelta(instance);
        return morph.MorphAttackSpeed.baseForTotal(
                morph.MorphAttackSpeed.totalWithHeldItem(morphOverride, itemDelta), itemDelta);
    }

    /** Re-writes the attack speed base when modifiers change; only writes on a real difference. */
    @SuppressWarnings("null")
    private static void maintainAttackSpeed(Player player, EntityType<?> morphType) {
        UUID uuid = player.m_20148_();
        Double override = attackSpeedOverride.get(uuid);
        if (override == null) return;
        // Once the morph is gone the target is dropped and the base is left for the reset path to
        // restore.
        if (morphType == null) {
            attackSpeedOverride.remove(uuid);
            return;
        }
        AttributeInstance instance = player.m_21051_(Attributes.f_22283_);
        if (instance == null) return;
        double base = desiredAttackSpeedBase(instance, override);
        // The 0.0001 tolerance stops the base from being rewritten every tick when nothing
        // changed.
        if (Math.abs(base - instance.m_22115_()) > 0.0001) {
            instance.m_22100_(base);
        }
    }

    /**
     * Net attack speed contribution of the current modifiers, computed as
     * (4.0 + ADDITION) × (1 + Σ MULTIPLY_BASE) × Π (1 + MULTIPLY_TOTAL).
     * Returns 0.0 on any failure.
     */
    static double itemSpeedDelta(AttributeInstance instance) {
        if (instance == null) return 0.0;
        // Starts from a fixed 4.0 rather than the instance's own base, so the result does not
        // depend on the base this class writes; otherwise each write would shift the next delta.
        // Example: a single ADDITION of -2.4 gives (4.0 - 2.4) × 1 × 1 = 1.6 before it is handed
        // on.
        double base = 4.0;
        double addition = 0.0;
        double multiplyBase = 0.0;
        double multiplyTotal = 1.0;
        try {
            for (AttributeModifier modifier : instance.m_22122_()) {
                if (modifier == null) continue;
                switch (modifier.m_22217_()) {
                    case ADDITION -> addition += modifier.m_22218_();
                    case MULTIPLY_BASE -> multiplyBase += modifier.m_22218_();
                    case MULTIPLY_TOTAL -> multiplyTotal *= (1.0 + modifier.m_22218_());
                }
            }
        } catch (Throwable ignored) { return 0.0; }
        double value = (base + addition) * (1.0 + multiplyBase) * multiplyTotal;
        return morph.MorphAttackSpeed.itemSpeedDelta(value);
    }

    /** Diagnostic lines about the attack speed attribute; {@code side} labels the reporting side. */
    public static List<String> attackSpeedReport(Player player, String side) {
        List<String> out = new ArrayList<>();
        String[] morphId = {""};
        if (player != null) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                EntityType<?> type = cap.getCurrentMorph();
                if (type != null) morphId[0] = morphIdOf(type);
            });
        }
        out.add("§b[atk-hiz/" + side + "] §fmorph: §e" + (morphId[0].isEmpty() ? "yok" : morphId[0]));
        // A null player gets a null instance and returns here, so the player is never dereferenced
        // below.
        AttributeInstance instance = player == null ? null : player.m_21051_(Attributes.f_22283_);
        if (instance == null) {
            out.add("§catak speed attribute bulunamadi (generic.attack_speed yok)");
            return out;
        }
        Double override = player == null ? null : attackSpeedOverride.get(player.m_20148_());
        ItemStack held = player.m_21205_();
        String heldName = held.m_41619_() ? "bos el" : held.m_41720_().toString();
        double delta = itemSpeedDelta(instance);
        double base = instance.m_22115_();
        double total = instance.m_22135_();
        // Example: a total of 1.6 gives 12.5 ticks, i.e. 0.625 seconds.
        double delay = total > 0.0 ? 20.0 / total : Double.POSITIVE_INFINITY;
        out.add(String.format(Locale.ROOT,
                "§fmorph hedefi (ciplak el): §e%s §7| elde: §e%s",
                override == null ? "yok (morph yok)" : fmt(override), heldName));
        out.add(String.format(Locale.ROOT,
                "§feşyanin etkisi: §e%s §7| yazilan taban: §e%s", fmt(delta), fmt(base)));
        out.add(String.format(Locale.ROOT,
                "§fTOPLAM: §e%s §7= tam dolum §e%s tick §7(%s sn)", fmt(total),
                delay == Double.POSITIVE_INFINITY ? "sonsuz" : fmt(delay),
                delay == Double.POSITIVE_INFINITY ? "sonsuz" : fmt(delay / 20.0)));
        out.add(total > 0.05
                ? "§açarpan doluyor (toplam > 0)"
                : "§cBOZUK: toplam ~0 → vuruş çarpanı hiç dolmaz");
        return out;
    }

    private static String plain(String colored) {
        // Removes each § together with the character after it.
        return colored.replaceAll("§.", "");
    }

    /** Sets the flag so the next client-side player tick logs the report. */
    public static void requestClientReport() {
        pendingClientReport = true;
    }

    /** Logs the report with color codes stripped. */
    public static void logAttackSpeedReport(Player player, String side) {
        for (String line : attackSpeedReport(player, side)) logInfo(plain(line));
    }

    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static void logInfo(String message) {
        try { LoggerFactory.getLogger("Morphosof").info("[MorphSpeed] {}", message); } catch (Throwable ignored) {}
    }

    private static void setBase(Player player, Attribute attribute, double value) {
        if (attribute == null) return;
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(value);
        }
    }

    /** Resolve a Forge attribute by registry id, returns null on any failure. */
    private static Attribute attrById(String id) {
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null) return null;
            return ForgeRegistries.ATTRIBUTES.getValue(rl);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Raises block and entity reach so that the blocks at the player's feet stay
     * reachable from the given eye height, capped at 24 blocks.
     */
    static void ensureFeetReachable(Player player, float eyeHeight) {
        if (player == null || eyeHeight <= 0) return;
        double blockWant = MorphReach.feetReach(MorphReach.VANILLA_BLOCK_REACH, eyeHeight);
        double entityWant = MorphReach.feetReach(MorphReach.VANILLA_ENTITY_REACH, eyeHeight);
        // Below 4.51 the vanilla block reach already reaches the feet, so nothing is raised.
        // Otherwise both bases are raised, up to 24.
        if (blockWant <= 4.51) return; // vanilla reach already suffices
        raiseBase(player, attrById("forge:block_reach"), Math.min(FEET_REACH_CAP, blockWant));
        raiseBase(player, attrById("forge:entity_reach"), Math.min(FEET_REACH_CAP, entityWant));
    }

    private static void raiseBase(Player player, Attribute attribute, double want) {
        if (attribute == null) return;
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        // Only raises the base; the 0.01 slack avoids rewriting a base that is already close to
        // the wanted value.
        if (instance.m_22115_() + 0.01 < want) instance.m_22100_(want);
    }

    private static void applyExtraAttribute(Player player, Attribute attribute, double value, double cap) {
        if (attribute == null) return;
        // A negative value means no value, and the current base is kept.
        if (value < 0) return;
        setBase(player, attribute, Math.min(value, cap));
    }

    static void resetPlayerAttributes(Player player) {
        FirstAidSupport.preserve(player, () -> resetPlayerAttributesInner(player));
    }

    /**
     * Proper "clear morph" path: clears the capability, resets every attribute and
     * persistent key the morph wrote, and records the empty state as applied.
     * Plain "reset attributes" leaves the capability intact.
     */
    public static void clearMorphCompletely(Player player) {
        // 1) Clear the capability.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> cap.clearMorph());

        // 2) Neutralize all morph-written attributes + persistent keys + companions.
        resetPlayerAttributes(player);

        // 3) Record the empty state key ("" as stateKey() returns for no morph), so
        //    onPlayerTick sees no change and doesn't re-apply.
        appliedStates(player).put(player.m_20148_(), "");
    }

    private static void resetPlayerAttributesInner(Player player) {
        if (!FirstAidSupport.isPresent()) {
        setBase(player, Attributes.f_22276_, 20.0);
        player.m_21153_(20.0f);
        }
        setBase(player, Attributes.f_22279_, 0.1);
        setBase(player, Attributes.f_22281_, 1.0);
        setBase(player, Attributes.f_22283_, 4.0);
        // Drop the stored override; a new morph sets it again.
        attackSpeedOverride.remove(player.m_20148_());
        setBase(player, Attributes.f_22284_, 0.0);
        setBase(player, Attributes.f_22285_, 0.0);
        setBase(player, Attributes.f_22278_, 0.0);
        setBase(player, Attributes.f_22277_, 32.0);
        setBase(player, Attributes.f_22282_, 0.0);
        setBase(player, attrById("forge:entity_reach"), MorphReach.VANILLA_ENTITY_REACH);
        setBase(player, attrById("forge:block_reach"), MorphReach.VANILLA_BLOCK_REACH);
        setBase(player, Attributes.f_22280_, 0.4000000059604645); // default player flying speed
        setBase(player, attrById("forge:swim_speed"), 1.0);
        // Remove the morph speed modifier so movement is back to vanilla.
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(MORPH_SPEED_UUID);
            if (existing != null) speed.m_22130_(existing);
        }
        // Emptying these maps stops maintainWalkSpeed until the next apply.
        walkSpeedBase.remove(player.m_20148_());
        walkSpeedCobble.remove(player.m_20148_());
        sprintSpeedBase.remove(player.m_20148_());
        player.getPersistentData().m_128473_("morph_width");
        player.getPersistentData().m_128473_("morph_height");
        player.getPersistentData().m_128473_("morph_eye_height");
        player.getPersistentData().m_128473_(MorphEyePoint.TAG_FORWARD);
        player.getPersistentData().m_128473_("morph_dims_type");
        player.getPersistentData().m_128473_("morph_dims_variant");
        // Restore the eye height.
        MorphEyeHeight.forget(player);
        MorphEyeHeight.restoreField(player, true);
        morph.MorphAbilityHandler.clearPassives(player);
    }
}
