/*
 * Converts a player's kill into morph unlocks and the follow-up absorption. onLivingDeath finds
 * the killing player and returns early if that player is on the client, blocked by SoulBelt, lacks
 * both ShifterGate free-morph access and a worn Soul Belt, or the mob's registry id is disabled in
 * Config. In classic mode, and unless an MCA villager lock applies, processKillUnlock records a
 * new base or player morph and any variant on the capability, syncs the lists to the client and
 * adds biomass. Its KillUnlock result, or a Soul Belt refill, decides whether MorphAbsorption
 * starts or logs a skip reason.
 */
package morph.handler;

import com.mojang.logging.LogUtils;

import morph.BiomassHandler;
import morph.CobblemonSupport;
import morph.Config;
import morph.IMorphCapability;
import morph.McaSupport;
import morph.MorphAbsorption;
import morph.MorphCapabilityProvider;
import morph.MorphMode;
import morph.MorphVariant;
import morph.NetworkHandler;
import morph.PlayerMorphData;
import morph.ShifterGate;
import morph.SoulBelt;
import morph.SoulStore;
import morph.SyncUnlockedMorphsPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "morphsofpkg")
public class MorphDeathHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity)) return;
        LivingEntity deadEntity = event.getEntity();
        EntityType<?> deadType = deadEntity.m_6095_();

        // Only kills tied to a player continue; a null killer, such as environmental damage with
        // no credited player, ends handling here.
        Player player = resolveKiller(event, deadEntity);
        if (player == null) return;
        // Server side only.
        if (player.m_9236_().f_46443_) return;

        if (SoulBelt.blocks(player)) return;

        // Either condition is enough, so a worn Soul Belt lets the kill through even when
        // ShifterGate denies free morphing.
        if (!ShifterGate.canFreeMorph(player) && !SoulBelt.worn(player)) return;

        // This id string is the key shared by the Config check and the SoulStore depleted and
        // banned lookups below.
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(deadType).toString();
        if (Config.isMobDisabled(mobId)) return;

        // Outside classic mode processKillUnlock is never called, so a Soul Belt refill is the
        // only way the kill can count as a menu entry.
        boolean classic = Config.getCurrentMode() == MorphMode.CLASSIC;
        // With the Soul Belt worn, killing a depleted, non-banned mob refills it.
        boolean soulRefilled = SoulBelt.worn(player)
                && SoulStore.depleted(player, mobId)
                && !SoulStore.banned(player, mobId)
                && !SoulStore.banned(player, "*");
        // MCA village NPCs only unlock in classic mode when the player owns an absorbed staff.
        boolean mcaLocked = classic && McaSupport.staffSlotEnabled()
                && McaSupport.isMcaVillager(deadEntity)
                && !McaSupport.ownsAbsorbedStaff(player);
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            // Example: in classic mode, killing an MCA villager without an absorbed staff gives
            // none(), and addedToMenu also ignores soulRefilled because it requires !mcaLocked, so
            // absorption is skipped.
            KillUnlock unlock = mcaLocked ? KillUnlock.none()
                    : (classic ? processKillUnlock(player, cap, deadEntity, deadType) : KillUnlock.none());
            // Only a new base morph (or a soul refill) counts as a menu entry; variants alone do not.
            boolean addedToMenu = unlock.base()
                    || (soulRefilled && !mcaLocked);
            if (player instanceof ServerPlayer serverPlayer) {
                if (addedToMenu) {
                    // The normalized type is passed so absorption uses the same type key under
                    // which processKillUnlock stores the morph.
                    MorphAbsorption.tryStart(serverPlayer, deadEntity, MorphVariant.normalizeMorphType(deadType));
                } else {
                    MorphAbsorption.debugSkip(serverPlayer,
                            unlock.variant() ? "temel morph zaten vardi (yalnizca varyant eklendi)" : "menuye yeni morph eklenmedi");
                }
            }
        });
    }

    private static KillUnlock processKillUnlock(Player player, IMorphCapability cap, LivingEntity deadEntity,
                                                EntityType<?> deadType) {
        // Normalizing first means the hasUnlocked, unlock and supportsVariants calls all see the
        // base type rather than the raw entity type.
        deadType = MorphVariant.normalizeMorphType(deadType);
        boolean normalUnlocked = false;
        boolean variantUnlocked = false;

        // Player kills unlock by profile UUID, so each distinct player is a separate morph;
        // killing the same player again adds nothing and shows no message.
        if (deadType == EntityType.f_20532_ && deadEntity instanceof Player deadPlayer) {
            PlayerMorphData data = new PlayerMorphData(
                    deadPlayer.m_36316_().getId(), deadPlayer.m_5446_().getString());
            if (!cap.hasUnlockedPlayer(data.getPlayerUUID())) {
                cap.unlockPlayer(data);
                normalUnlocked = true;
                showUnlockMessage(player, deadPlayer.m_5446_().getString());
            }
        } else {
            if (!cap.hasUnlocked(deadType)) {
                cap.unlock(deadType);
                normalUnlocked = true;

                // Cobblemon types are only logged; no unlock message or sound is shown for them.
                if (CobblemonSupport.isCobblemonType(deadType)) {
                    LOGGER.info("Unlocking cobblemon type: {}", deadType);
                } else {
                    String name = Component.m_237115_(deadType.m_20675_()).getString();
                    LOGGER.info("Unlocking morph: {}", name);
                    showUnlockMessage(player, name);
                }
            }
            // This sync is sent after every non-player kill, whether or not the type was new; the
            // check below sends another one when something was added.
            syncMorphs(player, cap);
        }

        if (MorphVariant.supportsVariants(deadType)) {
            variantUnlocked = processVariantUnlock(player, cap, deadEntity, deadType);
        }

        if (variantUnlocked || normalUnlocked) {
            syncMorphs(player, cap);
        }

        // Biomass is added on every kill that reaches processing, including kills that unlock
        // nothing.
        if (player instanceof ServerPlayer sp) {
            BiomassHandler.addBiomass(sp, deadEntity);
        }
        return new KillUnlock(normalUnlocked, variantUnlocked);
    }

    /**
     * The killer is the player causing the damage source, falling back to the
     * player credited with the kill.
     */
    @Nullable
    private static Player resolveKiller(LivingDeathEvent event, LivingEntity deadEntity) {
        if (event.getSource().m_7639_() instanceof Player direct) return direct;
        if (deadEntity.m_21232_() instanceof Player credited) return credited;
        return null;
    }

    private static boolean processVariantUnlock(Player player, IMorphCapability cap, LivingEntity entity,
                                                EntityType<?> type) {
        boolean unlocked = false;
        CompoundTag variantNbt = MorphVariant.extractVariantNBT(entity);
        // An empty tag means the entity carries no variant data, so no variant is recorded and
        // false is returned.
        if (!variantNbt.m_128456_()) {
            MorphVariant variant = new MorphVariant(type, variantNbt);
            if (!cap.hasUnlockedVariant(variant)) {
                cap.unlockVariant(variant);
                unlocked = true;
                LOGGER.info("Unlocking variant: {}", variant.getDisplayName());
                showUnlockMessage(player, variant.getDisplayName());
            }
        }
        return unlocked;
    }

    private static void showUnlockMessage(Player player, String name) {
        player.m_5661_(
                Component.m_237110_("morph.message.morph_unlocked", name).m_130940_(ChatFormatting.GREEN),
                true
        );
        player.m_5496_(SoundEvents.f_12275_, 1.0F, 1.0F);
    }

    private static void syncMorphs(Player player, IMorphCapability cap) {
        // The cast needs the player to be a ServerPlayer; onLivingDeath has already returned for
        // client-side players before this can run.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> (ServerPlayer) player),
                new SyncUnlockedMorphsPacket(
                        cap.getUnlockedMorphs(),
                        cap.getUnlockedPlayerMorphs(),
                        cap.getUnlockedVariants()
                )
        );
    }

    /** Which slices of kill-unlock processing actually added something. */
    private record KillUnlock(boolean base, boolean variant) {
        /**
         * Shared by the MCA-locked case and the non-classic case, both of which add nothing.
         */
        static KillUnlock none() {
            return new KillUnlock(false, false);
        }
    }

}
