package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The channelled Alex's Caves beams (server). One press starts a channel that runs by itself:
 *
 * <ul>
 *   <li>tremorzilla: the beam driver charges up for {@link #TZ_CHARGE_TICKS} ticks, then fires its
 *   beam along the player's aim for {@link #TZ_FIRE_TICKS} ticks;</li>
 *   <li>luxtructosaurus: a fire cone every {@link #LX_PULSE_TICKS} ticks for {@link #LX_TICKS}
 *   ticks.</li>
 * </ul>
 * The cooldown (under the morph path) starts when the channel ends. Clients learn of start and end
 * through AcBeamPacket, for the beam pose. The driver's own beam never hurts its player.
 */
public final class AcBeamChannel {

    private AcBeamChannel() {
    }

    private static final String TREMORZILLA = "tremorzilla";
    private static final String LUXTRUCTOSAURUS = "luxtructosaurus";

    private static final int TZ_CHARGE_TICKS = 30;
    private static final int TZ_FIRE_TICKS = 100;
    private static final int TZ_COOLDOWN_SECONDS = 30;
    private static final int LX_TICKS = 60;
    private static final int LX_PULSE_TICKS = 4;
    private static final int LX_COOLDOWN_SECONDS = 20;

    /** A running channel: which beam and the player tick it started on. */
    private record Channel(String path, int startTick) {
    }

    private static final Map<UUID, Channel> ACTIVE = new ConcurrentHashMap<>();

    private static String beamPath(EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null || !"alexscaves".equals(key.m_135827_())) return null;
        String path = key.m_135815_();
        return TREMORZILLA.equals(path) || LUXTRUCTOSAURUS.equals(path) ? path : null;
    }

    /** Starts the beam of the morph; ignored on the client, for other morphs and while one runs. */
    public static void start(Player player, EntityType<?> type) {
        if (player == null || player.m_9236_().f_46443_) return;
        String path = beamPath(type);
        if (path == null || ACTIVE.containsKey(player.m_20148_())) return;
        ACTIVE.put(player.m_20148_(), new Channel(path, player.f_19797_));
        if (TREMORZILLA.equals(path)) ModdedMobAbilityHelper.tremorzillaSetCharge(player, 0);
        SoundEvent sound = ModdedMobAbilityHelper.moddedSound("alexscaves",
                TREMORZILLA.equals(path) ? "entity/tremorzilla/tremorzilla.beam_start" : "luxtructosaurus_roar");
        player.m_5496_(sound != null ? sound : SoundEvents.f_11894_, 1.2F, 0.8F);
        player.m_5661_(Component.m_237115_("morph.ability." + path + ".beam"), true);
        send(player, true);
    }

    /** Advances the player's channel; ends it when its time is up, the beam fails or the morph changed. */
    public static void tick(Player player, EntityType<?> type) {
        if (player == null || player.m_9236_().f_46443_) return;
        Channel channel = ACTIVE.get(player.m_20148_());
        if (channel == null) return;
        if (!channel.path().equals(beamPath(type)) || !player.m_6084_() || player.m_5833_()) {
            stop(player, channel);
            return;
        }
        int elapsed = player.f_19797_ - channel.startTick();
        if (TREMORZILLA.equals(channel.path())) {
            if (elapsed < TZ_CHARGE_TICKS) {
                ModdedMobAbilityHelper.tremorzillaSetCharge(player,
                        ModdedMobAbilityHelper.TZ_MAX_CHARGE * Math.max(0, elapsed) / TZ_CHARGE_TICKS);
            } else if (elapsed >= TZ_CHARGE_TICKS + TZ_FIRE_TICKS
                    || !ModdedMobAbilityHelper.tremorzillaBeamTick(player)) {
                stop(player, channel);
            }
        } else {
            if (elapsed % LX_PULSE_TICKS == 0) ModdedMobAbilityHelper.luxtructosaurusBreath(player);
            if (elapsed >= LX_TICKS) stop(player, channel);
        }
    }

    private static void stop(Player player, Channel channel) {
        ACTIVE.remove(player.m_20148_());
        if (TREMORZILLA.equals(channel.path())) ModdedMobAbilityHelper.tremorzillaBeamStop(player);
        MorphManager.setAbilityCooldown(player.m_20148_(), channel.path(),
                TREMORZILLA.equals(channel.path()) ? TZ_COOLDOWN_SECONDS : LX_COOLDOWN_SECONDS);
        send(player, false);
    }

    /** Drops the player's channel without a cooldown (logout, demorph, death), and tells every client. */
    public static void clearFor(UUID id) {
        if (id == null || ACTIVE.remove(id) == null) return;
        ModdedMobAbilityHelper.clearBeamDriver(id);
        try {
            NetworkHandler.CHANNEL.send(PacketDistributor.ALL.noArg(), new AcBeamPacket(id, false));
        } catch (Throwable ignored) {
        }
    }

    /** True when the damage comes from the player's own beam driver. */
    public static boolean isOwnBeamDamage(Player player, Entity sourceEntity) {
        return player != null && sourceEntity != null && ModdedMobAbilityHelper.isBeamDriver(player, sourceEntity);
    }

    private static void send(Player player, boolean active) {
        try {
            NetworkHandler.CHANNEL.send(active ? PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player)
                            : PacketDistributor.ALL.noArg(),
                    new AcBeamPacket(player.m_20148_(), active));
        } catch (Throwable ignored) {
        }
    }
}
