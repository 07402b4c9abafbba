package morph;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Morph binme: pasajerleri SENKRONIZE eder, sahip binilemez bir morph'a gecince rider'lari indirir.
 * Her seyi try/catch ile sarar (cekirdek akisi bozulamaz).
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphRiderHandler {

    private static final Logger LOG = LogUtils.getLogger();
    /** Spam onlemek icin "ilk hata" mesajini yalnizca BIR KEZ log'la. */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private MorphRiderHandler() {}

    /**
     * Server tarafinda tick sonunda: sahip hareket takibi, gerekirse rider indirme, pasajer senkronu.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        try {
            // The tick event fires in both the START and END phases. If both ran, the second
            // updateOwnerMovement call in the same tick would measure a near-zero step and clear
            // the moving flag every tick.
            if (event.phase != TickEvent.Phase.END) return;
            Player player = event.player;
            if (player == null || player.m_9236_().f_46443_) return;
            // The order matters. Movement is updated first, so the rider policy sees this tick's
            // state. Eject runs before sync because eject clears LAST_PASSENGERS, so the sync that
            // follows treats the owner as first seen: it only broadcasts and does not place the
            // riders a second time.
            MorphRiderState.updateOwnerMovement(player);
            ejectRidersIfNoLongerRideable(player);
            syncPassengerChanges(player);
        } catch (Throwable t) {
            // Every failure in the tick path is swallowed. Only the first one under the "tick" key
            // is logged; later ones are silent.
            logOnce("tick", t);
        }
    }

    /**
     * Sahip artik binilebilir bir morph'ta DEGILken rider'lari indir ve player rider'lari sahibin yanina koy.
     */
    private static void ejectRidersIfNoLongerRideable(Player player) {
        if (!(player instanceof ServerPlayer owner)) return;
        if (owner.m_20197_().isEmpty()) return; // kimse binik degil
        // Yalnizca morph binmesi kaydi ya da aktif bir morph varken dokun.
        if (!MORPH_MOUNTS.contains(owner.m_20148_()) && MorphRiderState.currentMorph(owner) == null) return;
        if (MorphRiderState.isRideableMorphOwner(owner)) return; // hala binilebilir: dokunma
        // Iterate over a copy, because each dismount changes the owner's passenger list.
        for (Entity e : new ArrayList<>(owner.m_20197_())) {
            try { e.m_8127_(); } catch (Throwable ignored) { /* indirme basarisiz olsa da yana konur */ }
            // Non-player passengers are dismounted but not repositioned.
            if (e instanceof ServerPlayer rider) placeBeside(owner, rider);
        }
        broadcastPassengers(owner);
        // Dropping the record makes the next sync a first sighting, which only broadcasts and does
        // not re-place these riders.
        LAST_PASSENGERS.remove(owner.m_20148_());
        MORPH_MOUNTS.remove(owner.m_20148_());
    }

    /** Rider'i sahibin baktigi yone gore yanina isinla (yukseklik sahibinkinin biraz ustu) ve hizini sifirla. */
    private static void placeBeside(ServerPlayer owner, ServerPlayer rider) {
        try {
            // Example: an m_20205_ of 2.0 gives 1.9. An m_20205_ of 0.6 gives 1.2, so the 1.35
            // floor is used.
            double width = Math.max(1.35, owner.m_20205_() * 0.5 + 0.9);
            double yawRad = Math.toRadians(owner.m_146908_());
            // With an m_146908_ of 0 the offset is (0, +width). With 90 it is (-width, 0).
            double x = -Math.sin(yawRad) * width;
            double z = Math.cos(yawRad) * width;
            // The rider keeps its own rotation and is set 0.1 above the owner's height, using the
            // owner's level.
            rider.m_8999_(owner.m_284548_(),
                owner.m_20185_() + x, owner.m_20186_() + 0.1, owner.m_20189_() + z,
                rider.m_146908_(), rider.m_146909_());
            // Leftover motion is cleared so the rider does not slide off from the new spot.
            rider.m_20334_(0.0, 0.0, 0.0);
        } catch (Throwable ignored) {}
    }

    /** Inen rider'in yana konabilmesi icin sahibe azami mesafe karesi. */
    private static final double SETTLED_DIST_SQR = 9.0;
    /** Sahip basina son gorulen pasajer listesi. */
    private static final Map<UUID, List<UUID>> LAST_PASSENGERS = new ConcurrentHashMap<>();

    /** Morph binmesiyle binilmis sahipler. */
    private static final Set<UUID> MORPH_MOUNTS = ConcurrentHashMap.newKeySet();

    /**
     * Mount (owner) pasajerlerini karsilastir; degisince yayinla, inen player'lara paket yolla ve
     * gerekirse yana koy.
     */
    private static void syncPassengerChanges(Player player) {
        if (!(player instanceof ServerPlayer owner)) return;
        List<UUID> now = new ArrayList<>();
        for (Entity passenger : owner.m_20197_()) now.add(passenger.m_20148_());
        // put returns the previous list. It is null on first sighting, or after eject or logout
        // removed the record.
        List<UUID> prev = LAST_PASSENGERS.put(owner.m_20148_(), now);
        // An empty passenger list drops the morph-mount mark, so only an active morph still lets
        // the eject logic act.
        if (now.isEmpty()) MORPH_MOUNTS.remove(owner.m_20148_());
        // List equality depends on order, so a reorder alone counts as a change and is broadcast.
        if (prev != null && prev.equals(now)) return;
        broadcastPassengers(owner);
        // Nobody is known to have left yet, so there is nothing to send or place.
        if (prev == null) return; // ilk gorulen: yalnizca yayin

        MinecraftServer server = owner.m_20194_();
        if (server == null) return;
        // One packet with the current passengers is reused for every rider that left.
        ClientboundSetPassengersPacket packet = new ClientboundSetPassengersPacket(owner);
        // Only ids that were present before and are missing now. A null lookup result is skipped.
        for (UUID id : prev) {
            if (now.contains(id)) continue;
            ServerPlayer gone = server.m_6846_().m_11259_(id);
            if (gone == null) continue;
            // broadcastPassengers reaches only current passengers and those tracking the owner, so
            // a departed rider is sent the packet directly.
            try { gone.f_8906_.m_9829_(packet); } catch (Throwable ignored) {}
            // Separate try, so a failed send does not skip placement.
            try { placeBesideAfterDismount(owner, gone); } catch (Throwable ignored) {}
        }
    }

    /**
     * Genis sahiplerde, inmis, canli ve baska bir seye binmemis rider yakindaysa onu sahibin yanina koy.
     */
    private static void placeBesideAfterDismount(ServerPlayer owner, ServerPlayer rider) {
        // Placement applies only when the owner's m_20205_ is at least 1.6.
        if (owner.m_20205_() < 1.6) return;
        if (!rider.m_6084_() || rider.m_213877_()) return;
        // A rider that is already on something else stays there.
        if (rider.m_20202_() != null) return;
        // 9.0 is 3 blocks squared. A rider farther away has already moved off and is not pulled
        // back.
        if (rider.m_20280_(owner) > SETTLED_DIST_SQR) return;
        placeBeside(owner, rider);
    }

    /**
     * Pasajer paketini owner'in, her player rider'in connection'ina ve sahibi izleyen herkese yolla.
     */
    private static void broadcastPassengers(ServerPlayer owner) {
        try {
            ClientboundSetPassengersPacket packet = new ClientboundSetPassengersPacket(owner);
            // The same packet goes to the owner, then each player passenger, then everyone
            // tracking the owner.
            owner.f_8906_.m_9829_(packet);
            for (Entity passenger : owner.m_20197_()) {
                if (passenger instanceof ServerPlayer rider) rider.f_8906_.m_9829_(packet);
            }
            if (owner.m_9236_() instanceof ServerLevel level) {
                level.m_7726_().m_8394_(owner, packet);
            }
        } catch (Throwable t) {
            // All failures share one key, so only the first is ever logged.
            logOnce("passenger_sync_all", t);
        }
    }

    /** Cikista kaydi temizle (kayit buyumesin). */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        try {
            // Both the movement state and the passenger record are dropped, so the maps do not
            // keep growing with departed players.
            MorphRiderState.forget(event.getEntity().m_20148_());
            LAST_PASSENGERS.remove(event.getEntity().m_20148_());
        } catch (Throwable t) {
            logOnce("logout", t);
        }
    }

    /** Morph'a binme etkilesimi; hata olursa yalnizca bir kez log'lanir. */
    @SubscribeEvent
    public static void onInteractMorph(PlayerInteractEvent.EntityInteract event) {
        try {
            handleInteractMorph(event);
        } catch (Throwable t) {
            logOnce("interact", t);
        }
    }

    private static void handleInteractMorph(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled()) return;
        if (event.getLevel().f_46443_) return;
        Player rider = event.getEntity();
        if (rider == null || !rider.m_6084_() || rider.m_5833_()) return;
        // A restricted rider has every entity interaction cancelled, not only mount attempts.
        if (riderRestricted(rider)) { event.setCanceled(true); return; }
        Player mount = resolveMount(event.getTarget(), rider);
        if (mount == null || mount == rider) return;
        if (!mountMorphEnabled()) return; // kapali ama IPTAL YOK: vanilla etkilesim akisi suruyor
        // Zaten binikken, egilirken ya da korunan esya eldeyken binme yok.
        if (rider.m_20159_()) return;
        if (rider.m_6144_()) return;
        // If the held item has no registry key, null is passed to the policy.
        ResourceLocation held = ForgeRegistries.ITEMS.getKey(rider.m_21205_().m_41720_());
        if (MorphMountPolicy.protectedItem(held == null ? null : held.toString())) return;
        if (rider.m_20159_()) return;
        if (!MorphRiderState.isRideableMorphOwner(mount)) return;
        // A failed mount reports "full" and leaves the event uncancelled.
        if (!rider.m_20329_(mount)) {
            rider.m_5661_(Component.m_237110_("morph.mount.full", mount.m_7755_()), true);
            return;
        }
        // The mark lets the eject logic act even after the morph lookup returns null.
        MORPH_MOUNTS.add(mount.m_20148_());
        // Cancel only after a successful mount, so the vanilla interaction does not also run.
        event.setCanceled(true);
        rider.m_5661_(Component.m_237110_("morph.mount.riding", mount.m_7755_()), true);
        try {
            // Binmeyi rider'a, owner'a ve izleyen herkese yayinla.
            ClientboundSetPassengersPacket packet = new ClientboundSetPassengersPacket(mount);
            if (rider instanceof ServerPlayer sp) sp.f_8906_.m_9829_(packet);
            if (mount instanceof ServerPlayer owner) owner.f_8906_.m_9829_(packet);
            if (mount.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_7726_().m_8394_(mount, packet);
            }
            mount.f_19864_ = true;
        } catch (Throwable t) {
            logOnce("passenger_sync", t);
        }
    }

    /** Hedef bir player ise onu, morph parcasi ise rider olmayan player sahibini mount olarak coz. */
    private static Player resolveMount(Entity target, Player rider) {
        // Any player target is returned here, including the rider itself; the caller rejects that
        // case.
        if (target instanceof Player p) return p;
        if (target instanceof MorphPartEntity part) {
            Entity owner = part.owner();
            // A rider cannot mount through a part of its own morph.
            if (owner instanceof Player op && op != rider) return op;
        }
        return null;
    }

    /** Kisitli rider'in saldirisini bastir. */
    @SubscribeEvent
    public static void onRiderAttack(AttackEntityEvent event) {
        try {
            if (event.isCanceled()) return;
            Player attacker = event.getEntity();
            if (attacker == null || attacker.m_9236_().f_46443_) return;
            if (riderRestricted(attacker)) event.setCanceled(true);
        } catch (Throwable t) {
            logOnce("attack", t);
        }
    }

    /** Kisitli rider'in blok etkilesimini bastir. */
    @SubscribeEvent
    public static void onRiderRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        try {
            if (event.isCanceled() || event.getLevel().f_46443_) return;
            Player player = event.getEntity();
            if (player != null && riderRestricted(player)) event.setCanceled(true);
        } catch (Throwable t) {
            logOnce("rightclick_block", t);
        }
    }

    /** Kisitli rider'in esya kullanimini bastir. */
    @SubscribeEvent
    public static void onRiderRightClickItem(PlayerInteractEvent.RightClickItem event) {
        try {
            if (event.isCanceled() || event.getLevel().f_46443_) return;
            Player player = event.getEntity();
            if (player != null && riderRestricted(player)) event.setCanceled(true);
        } catch (Throwable t) {
            logOnce("rightclick_item", t);
        }
    }

    /**
     * Rider baska bir player'a biniyorsa politika, sahibin hareket edip etmedigine gore kisitlar.
     */
    private static boolean riderRestricted(Player rider) {
        if (rider == null || !rider.m_20159_()) return false;
        Entity vehicle = rider.m_20202_();
        if (!(vehicle instanceof Player owner)) return false;
        // Whether the rider is restricted depends only on whether the owner is currently moving.
        return MorphRiderPolicy.restrictsRider(MorphRiderState.ownerMoving(owner));
    }

    /** Morph binme ayari; okunamazsa acik sayilir. */
    private static boolean mountMorphEnabled() {
        // If the setting cannot be read, mounting stays enabled.
        try { return Config.MOUNT_MORPH.get(); } catch (Throwable ignored) { return true; }
    }


    /** Her anahtar icin yalnizca ilk hatayi BIR KEZ log'la. */
    private static void logOnce(String key, Throwable t) {
        // add returns false for a key already seen, so each key is logged at most once for the
        // life of the process, even across threads.
        if (LOGGED.add(key)) {
            LOG.warn("[MorphRider] '{}' isleyicisi hata verdi; ozellik devre disi, oyun akisi korundu.", key, t);
        }
    }
}
