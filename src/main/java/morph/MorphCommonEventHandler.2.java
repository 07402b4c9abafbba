package morph;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import morph.handler.MorphExplosionAbility;
import morph.handler.MutantMorphHandler;
import morph.handler.VanillaAbilityHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side routing for a morph's active ability, plus a per-player tick map keyed by UUID.
 */
public class MorphCommonEventHandler {

    /**
     * Keyed by player UUID. A concurrent map, so reads and writes may come from different threads
     * without extra locking.
     */
    private static final Map<UUID, Integer> AQUATIC_LAND_TICKS = new ConcurrentHashMap<>();

    /**
     * Runs the active ability for the player's current morph type. Gates run in a fixed order, and
     * each one returns before any cooldown is read or written. A blocked attempt therefore never
     * starts a cooldown.
     */
    private static void executeAbility(Player player, EntityType<?> morphType) {
        // Stone state returns silently; every other gate below tells the player why.
        if (TrollStoneState.isStone(player)) return;
        if (SoulBelt.blocksAbilities(player)) {
            player.m_5661_(Component.m_237115_("morph.ability.soul_belt_required"), true);
            return;
        }
        // Sends the same message key as the soul belt gate above, so the player cannot tell which
        // of the two checks refused.
        if (BeltRestrictions.blocksAbsorbedWithoutBelt(player)) {
            player.m_5661_(Component.m_237115_("morph.ability.soul_belt_required"), true);
            return;
        }
        if (BeltRestrictions.blocksAbility(player)) {
            BeltRestrictions.notifyMissing(player);
            return;
        }
        if (MorphRuleStore.restricted(player, MorphRestrictions.Kind.ABILITIES)) {
            MorphRestrictionsHandler.notifyBlocked(player, MorphRestrictions.Kind.ABILITIES);
            return;
        }
        ResourceLocation morphKey = ForgeRegistries.ENTITY_TYPES.getKey(morphType);
        String key = morphKey.m_135815_();
        DragonMorphPolicy.Kind dragonKind = DragonMorphPolicy.kindOf(morphKey.m_135827_());
        // Dragon namespaces check their own cooldown key, chosen by the m_6144_ flag. They only
        // return early when executeDragonAbility reports it handled the press. Otherwise they fall
        // through to the normal routing below, which checks a second cooldown key.
        if (dragonKind != DragonMorphPolicy.Kind.NONE) {
            boolean dragonSecondary = DragonMorphPolicy.isSecondaryKey(player.m_6144_());
            String dragonCd = DragonMorphPolicy.abilityCooldownKey(key, dragonSecondary);
            if (MorphManager.isAbilityOnCooldown(player.m_20148_(), dragonCd)) return;
            if (executeDragonAbility(player, key, dragonKind)) return;
        }
        // A morph with no active ability gets a message and no cooldown, so pressing again is
        // never throttled.
        if (!MorphAbilityRouting.hasActiveAbility(morphKey.m_135827_(), key)) {
            player.m_5661_(Component.m_237115_("morph.ability.no_active"), true);
            return;
        }
        boolean cobbleSkill = player.m_6144_();
        String abilityKey = key;
        // Only these four paths, and only in a Twilight Forest namespace, get a separate ":shift"
        // cooldown. For example, "hydra" becomes "hydra:shift", so the shifted ability does not
        // share a timer with the plain one.
        boolean tfShiftAbility = "lich".equals(key) || "snow_queen".equals(key)
                || "alpha_yeti".equals(key) || "hydra".equals(key);
        if (tfShiftAbility && TwilightForestPolicy.isTwilightForest(morphKey.m_135827_()) && player.m_6144_()) {
            abilityKey = key + ":shift";
        }
        // For Cobblemon types, a non-empty active species replaces abilityKey entirely, dropping
        // any ":shift" suffix. An empty species leaves abilityKey unchanged.
        if (CobblemonSupport.isCobblemonType(morphType)) {
            String cobbleSpecies = CobblemonSupport.activeSpecies(player);
            if (!cobbleSpecies.isEmpty()) {
                abilityKey = MorphAbilityRouting.pokemonCooldownKey(cobbleSpecies, cobbleSkill);
            }
        }
        // The single cooldown gate for everything below. Some switch cases write their cooldown
        // under the plain key rather than abilityKey; the two differ only when a suffix or species
        // key was applied above.
        if (MorphManager.isAbilityOnCooldown(player.m_20148_(), abilityKey)) return;

        // A cooldown is set only when serverAbility returns true. Otherwise the press continues to
        // the other handlers.
        if (BatmanMorphPolicy.isBatman(morphKey.m_135827_()) && BatmanMorphBridge.serverAbility(player, key)) {
            MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                    BatmanMorphPolicy.abilityCooldownSeconds(key));
            return;
        }

        // A null message means the jumpscare did not apply. The press then falls through with no
        // cooldown; a non-null message costs 8 seconds.
        if (FnafMorphPolicy.isFnaf(morphKey.m_135827_())) {
            String fnafMsg = FnafMorphAbilityHelper.jumpscare(player, morphKey.m_135827_(), morphKey.m_135815_());
            if (fnafMsg != null) {
                player.m_5661_(Component.m_237115_(fnafMsg), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 8);
                return;
            }
        }

        // The first helper to return true ends the call. Order matters, because routing below is
        // by path alone and several namespaces can share a path such as "hydra".
        if (TwilightForestAbilityHelper.dispatch(player, morphKey, key, abilityKey)) return;
        if (BornInChaosAbilityHelper.dispatch(player, morphKey, key, abilityKey)) return;
        if (UntamedWildsAbilityHelper.dispatch(player, morphKey, key, abilityKey)) return;
        if (AlexsMobsAbilityHelper.dispatch(player, morphKey, key, abilityKey)) return;

        // Any path the vanilla handler claims never reaches the switch.
        if (VanillaAbilityHandler.execute(player, key)) return;

        // Matches on the path only. Cooldown values passed here are in the same unit as the policy
        // methods named "...Seconds".
        switch (key) {
            case "mutant_zombie", "mutant_creeper", "mutant_skeleton", "mutant_enderman",
                    "spider_pig", "mutant_snow_golem" -> MutantMorphHandler.ability(player, key);
            case "endermite" -> {
                endermiteBlink(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            // The wing blast has its own "<key>:wingblast" cooldown, checked here because the gate
            // above only checked the plain key. The stream branch sets no cooldown at this point.
            case "fire_dragon", "ice_dragon", "lightning_dragon" -> {
                if (player.m_6144_()) {
                    String wingKey = key + ":wingblast";
                    if (MorphManager.isAbilityOnCooldown(player.m_20148_(), wingKey)) return;
                    boolean touched = ModdedMobAbilityHelper.iafDragonWingblast(player, morphType);
                    player.m_5661_(Component.m_237115_(touched
                            ? "morph.ability.dragon.wingblast"
                            : "morph.ability.dragon.wingblast_empty"), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), wingKey, 10);
                } else {
                    startDragonStreamAuto(player);
                }
            }
            // The cooldown is charged whether or not petrify found a target.
            case "gorgon" -> {
                if (ModdedMobAbilityHelper.gorgonPetrify(player))
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.stone"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.gorgon.no_target"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            // Reports nothing on failure, but still charges the 30-second cooldown.
            case "guster" -> {
                if (ModdedMobAbilityHelper.gusterTornado(player))
                    player.m_5661_(Component.m_237115_("morph.ability.guster.tornado"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "stymphalian_bird" -> {
                if (ModdedMobAbilityHelper.stymphFeathers(player))
                    player.m_5661_(Component.m_237115_("morph.ability.stymph.feathers"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.stymph.fail"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }
            case "siren" -> {
                ModdedMobAbilityHelper.sirenSong(player);
                player.m_5661_(Component.m_237115_("morph.ability.siren.song"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "myrmex_queen" -> {
                ModdedMobAbilityHelper.myrmexQueenPheromone(player);
                player.m_5661_(Component.m_237115_("morph.ability.myrmex.queen"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "myrmex_soldier" -> {
                if (ModdedMobAbilityHelper.myrmexSoldierSting(player))
                    player.m_5661_(Component.m_237115_("morph.ability.myrmex.soldier"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.myrmex.no_target"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "myrmex_worker" -> {
                ModdedMobAbilityHelper.myrmexWorkerRegen(player);
                player.m_5661_(Component.m_237115_("morph.ability.myrmex.worker"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 20);
            }
            // A failed drain reuses the myrmex "no_target" message key.
            case "dread_lich" -> {
                if (ModdedMobAbilityHelper.dreadLichSoulDrain(player))
                    player.m_5661_(Component.m_237115_("morph.ability.dread_lich.drain"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.myrmex.no_target"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }
            case "dread_beast" -> {
                ModdedMobAbilityHelper.dreadBeastRoar(player);
                player.m_5661_(Component.m_237115_("morph.ability.dread_beast.roar"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 25);
            }
            case "gammaroach" -> {
                ModdedMobAbilityHelper.gammaroachSpray(player);
                player.m_5661_(Component.m_237115_("morph.ability.gammaroach.spray"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 12);
            }
            case "vesper" -> {
                ModdedMobAbilityHelper.vesperScreech(player);
                player.m_5661_(Component.m_237115_("morph.ability.vesper.screech"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "hullbreaker" -> {
                ModdedMobAbilityHelper.hullbreakerBash(player);
                player.m_5661_(Component.m_237115_("morph.ability.hullbreaker.bash"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            case "tremorsaurus" -> {
                ModdedMobAbilityHelper.tremorsaurusRoar(player);
                player.m_5661_(Component.m_237115_("morph.ability.tremorsaurus.roar"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 16);
            }
            // Neither beam case sets a cooldown here.
            case "tremorzilla" -> AcBeamChannel.start(player, morphType);
            case "luxtructosaurus" -> AcBeamChannel.start(player, morphType);
            case "vallumraptor" -> {
                ModdedMobAbilityHelper.vallumraptorLeap(player);
                player.m_5661_(Component.m_237115_("morph.ability.vallumraptor.leap"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
            }
            case "magnetron" -> {
                ModdedMobAbilityHelper.magnetronSlam(player);
                player.m_5661_(Component.m_237115_("morph.ability.magnetron.slam"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "corrodent" -> {
                ModdedMobAbilityHelper.corrodentAcid(player);
                player.m_5661_(Component.m_237115_("morph.ability.corrodent.acid"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "subterranodon" -> {
                ModdedMobAbilityHelper.subterranodonLaunch(player);
                player.m_5661_(Component.m_237115_("morph.ability.subterranodon.launch"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }
            case "umvuthi" -> {
                ModdedMobAbilityHelper.umvuthiSunstrike(player);
                player.m_5661_(Component.m_237115_("morph.ability.umvuthi.sunstrike"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            // Only the ice crystal branch charges a cooldown (6 seconds); the breath branch sets
            // none here.
            case "frostmaw" -> {
                if (MorphAbilityRouting.frostmawAbility(player.m_6144_()) == MorphAbilityRouting.FrostmawAbility.ICE_CRYSTAL) {
                    ModdedMobAbilityHelper.frostmawIceCrystal(player);
                    player.m_5661_(Component.m_237115_("morph.ability.frostmaw.icecrystal"), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
                } else {
                    startFrostmawBreath(player);
                    player.m_5661_(Component.m_237115_("morph.ability.frostmaw.icebreath"), true);
                }
            }
            case "ferrous_wroughtnaut" -> {
                ModdedMobAbilityHelper.wroughtnautSlam(player);
                player.m_5661_(Component.m_237115_("morph.ability.wroughtnaut.slam"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            // A toggle; no cooldown is set.
            case "sculptor" -> SculptorGeomancy.toggleGuard(player);
            case "naga" -> {
                ModdedMobAbilityHelper.nagaAcidSpit(player);
                player.m_5661_(Component.m_237115_("morph.ability.naga.acid"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            // No cooldown is set here, whether or not the breath fired.
            case "hydra" -> {
                if (HydraAbilityHelper.breath(player))
                    player.m_5661_(Component.m_237115_("morph.ability.hydra.breath"), true);
            }
            // Shares gorgon's petrify call and messages, but the 30-second cooldown is stored
            // under "cockatrice".
            case "cockatrice" -> {
                if (ModdedMobAbilityHelper.gorgonPetrify(player))
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.stone"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.gorgon.no_target"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            // Without a capability, a current variant or variant NBT, nothing happens and no
            // cooldown is set.
            case "pokemon" -> {
                IMorphCapability cobData = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
                MorphVariant cobVariant = cobData != null ? cobData.getCurrentVariant() : null;
                if (cobVariant != null && cobVariant.getNbtData() != null) {
                    CompoundTag pokemonNbt = cobVariant.getNbtData().m_128469_("Pokemon");
                    String species = pokemonNbt.m_128461_("Species");
                    // Shifted: a cooldown is charged only if the special skill succeeded, with its
                    // length taken from the policy. Unshifted: 3 seconds, only if the move was
                    // performed.
                    if (player.m_6144_()) {
                        if (CobblemonSupport.speciesSpecialSkill(player, species)) {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.move",
                                CobblemonSupport.speciesName(species),
                                CobblemonSupport.specialSkillComponent(species)), true);
                            MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                                CobblemonAbilityPolicy.cooldownSeconds(CobblemonSupport.speciesSkill(species)));
                        }
                    } else if (CobblemonSupport.performSpeciesMove(player, pokemonNbt)) {
                        // The message falls back from the strongest move name, to the signature
                        // move name, to a generic attack line with no move.
                        String moveName = CobblemonSupport.strongestMoveName(pokemonNbt);
                        if (moveName == null) moveName = CobblemonSupport.signatureMoveName(species);
                        if (moveName != null) {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.move",
                                CobblemonSupport.speciesName(species),
                                CobblemonSupport.moveComponent(moveName)), true);
                        } else {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.attack",
                                CobblemonSupport.speciesName(species)), true);
                        }
                        MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 3);
                    }
                }
            }
            case "endersoul_clone" -> MutantMorphHandler.endersoulCloneTeleport(player);
            // These paths also occur outside Deeper Darker. For other namespaces the signature is
            // NONE and ddMsg is null, so only the shared fallback chain applies.
            case "stalker", "shattered", "shriek_worm", "sludge", "sculk_leech", "angler_fish", "sculk_snapper" -> {
                boolean ddOwn = DeeperDarkerPolicy.isDeeper(morphKey.m_135827_());
                DeeperDarkerPolicy.Signature ddSig = ddOwn
                        ? DeeperDarkerPolicy.signature(key) : DeeperDarkerPolicy.Signature.NONE;
                // A slime split ends the case here and skips every other branch.
                if (ddSig == DeeperDarkerPolicy.Signature.SLIME_SPLIT) {
                    VanillaAbilityHandler.slimeSplit(player,
                            DeeperDarkerPolicy.splitEntityId(morphKey.m_135827_(), key));
                    player.m_5661_(Component.m_237115_(DeeperDarkerPolicy.messageKey(ddSig)), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                            DeeperDarkerPolicy.cooldownSeconds(ddSig));
                    break;
                }
                String ddMsg = ddOwn ? DeeperDarkerAbilityHelper.apply(player, key) : null;
                if (ddMsg != null) {
                    player.m_5661_(Component.m_237115_(ddMsg), true);
                    // Explosion costs 6 seconds and generic attack costs 4. If neither fires, no
                    // cooldown is set and the press can be retried at once.
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                            DeeperDarkerPolicy.cooldownSeconds(ddSig));
                } else if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 4);
                }
            }
            case "bear", "lion", "alligator", "elephant", "rhino", "hippo", "giraffe", "moose",
                    "boar", "snake", "coral_snake", "rattlesnake", "vulture" -> {
                // Same shape as the Deeper Darker case: the namespace check decides whether the
                // Naturalist helper runs before the shared fallback chain.
                boolean nOwn = NaturalistPolicy.isNaturalist(morphKey.m_135827_());
                NaturalistPolicy.Signature nSig = nOwn
                        ? NaturalistPolicy.signature(key) : NaturalistPolicy.Signature.NONE;
                String nMsg = nOwn ? NaturalistAbilityHelper.apply(player, key) : null;
                if (nMsg != null) {
                    player.m_5661_(Component.m_237115_(nMsg), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                            NaturalistPolicy.cooldownSeconds(nSig));
                } else if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 4);
                }
            }
            case "abyssal_scyphoid", "anglerfish", "captain_cornelia", "eel", "golden_moth", "maw", "maze_mother", "spinefish", "tortured_soul" -> {
                // Same shape again, gated on the Aquamirae namespace.
                boolean aOwn = AquamiraePolicy.isAquamirae(morphKey.m_135827_());
                AquamiraePolicy.Signature aSig = aOwn
                        ? AquamiraePolicy.signature(key) : AquamiraePolicy.Signature.NONE;
                String aMsg = aOwn ? AquamiraeAbilityHelper.apply(player, key) : null;
                if (aMsg != null) {
                    player.m_5661_(Component.m_237115_(aMsg), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                            AquamiraePolicy.cooldownSeconds(aSig));
                } else if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 4);
                }
            }
            // Any unmatched path tries an explosion (6 seconds), then a generic attack (4
            // seconds). If neither fires, no cooldown is set.
            default -> {
                if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
                }
            }
        }
    }

    /**
     * Breaks blocks in every cell of the box from m_82400_(1.0) around the player's bounding box.
     * Both ends of each range are included.
     */
    private static void destroyBlocksAroundDragon(Player player) {
        Level level = player.m_9236_();
        AABB box = player.m_20191_().m_82400_(1.0);
        int minX = Mth.m_14107_(box.f_82288_), maxX = Mth.m_14107_(box.f_82291_);
        int minY = Mth.m_14107_(box.f_82289_), maxY = Mth.m_14107_(box.f_82292_);
        int minZ = Mth.m_14107_(box.f_82290_), maxZ = Mth.m_14107_(box.f_82293_);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    // Cells are skipped by the state and fluid tests, by a negative m_60800_
                    // value, or by the fixed block list below. Only cells passing all three are
                    // broken, with false and the player passed to m_46953_.
                    if (state.m_60795_() || !state.m_60819_().m_76178_()) continue;
                    if (state.m_60800_(level, pos) < 0.0F) continue;
                    Block block = state.m_60734_();
                    if (block == Blocks.f_50752_ || block == Blocks.f_50080_ || block == Blocks.f_50723_
                            || block == Blocks.f_220863_ || block == Blocks.f_50257_
                            || block == Blocks.f_50258_ || block == Blocks.f_50446_
                            || block == Blocks.f_50375_) continue;
                    level.m_46953_(pos, false, player);
                }
            }
        }
    }

    /**
     * Returns -1 for a player with no entry, so callers can tell "no record" apart from a stored
     * count of 0.
     */
    static int getAquaticLandTicks(UUID uuid) {
        return AQUATIC_LAND_TICKS.getOrDefault(uuid, -1);
    }
}
