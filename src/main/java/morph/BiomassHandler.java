package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

/**
 * Biomass: gained from classic kills, spent on three upgrades.
 *
 * <ul>
 *   <li>biomass_capacity: each level adds {@link #CAPACITY_PER_LEVEL} to the
 *   {@link #BASE_CAPACITY} maximum.</li>
 *   <li>biomass_absorption: each level adds {@link #ABSORPTION_BONUS_PER_LEVEL} to what a kill
 *   yields.</li>
 *   <li>biomass_regen: healing and slow biomass growth (MorphCommonEventHandler's player tick).</li>
 * </ul>
 * A kill yields {@link #BIOMASS_PER_HEALTH} biomass per point of the victim's maximum health.
 * Prices are Config.BIOMASS_*_COST. The values live in the player's IMorphCapability.Impl; every
 * change is sent to the player with SyncBiomassPacket.
 */
public final class BiomassHandler {

    private BiomassHandler() {
    }

    private static final String CAPACITY = "biomass_capacity";
    private static final String ABSORPTION = "biomass_absorption";
    private static final String REGEN = "biomass_regen";

    private static final double BASE_CAPACITY = 100.0;
    private static final double CAPACITY_PER_LEVEL = 50.0;
    private static final double BIOMASS_PER_HEALTH = 0.1;
    private static final double ABSORPTION_BONUS_PER_LEVEL = 0.25;

    /**
     * Last state sent per player and the capability it came from, so unchanged values are not
     * sent again. A new capability (login, respawn) is always sent, as other code syncs those.
     */
    private record Sent(IMorphCapability.Impl impl, String state) {
    }

    private static final Map<UUID, Sent> LAST_SENT = new ConcurrentHashMap<>();

    private static IMorphCapability.Impl impl(ServerPlayer player) {
        if (player == null) return null;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return cap instanceof IMorphCapability.Impl impl ? impl : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static double getBiomass(ServerPlayer player) {
        IMorphCapability.Impl impl = impl(player);
        return impl == null ? 0.0 : impl.getBiomass();
    }

    /** Stores the amount, kept within 0 and the maximum, and syncs it. */
    public static void setBiomass(ServerPlayer player, double amount) {
        IMorphCapability.Impl impl = impl(player);
        if (impl == null) return;
        double v = Double.isNaN(amount) ? 0.0 : Math.max(0.0, Math.min(amount, maxCapacity(impl)));
        impl.setBiomass(v);
        sync(player, impl);
    }

    public static double getMaxCapacity(ServerPlayer player) {
        IMorphCapability.Impl impl = impl(player);
        return impl == null ? BASE_CAPACITY : maxCapacity(impl);
    }

    private static double maxCapacity(IMorphCapability.Impl impl) {
        return BASE_CAPACITY + CAPACITY_PER_LEVEL * Math.max(0, impl.getUpgradeCapacity());
    }

    /** Level of the upgrade; 0 for unknown ids or without a capability. */
    public static int getUpgradeLevel(ServerPlayer player, String id) {
        IMorphCapability.Impl impl = impl(player);
        if (impl == null || id == null) return 0;
        return switch (id) {
            case CAPACITY -> impl.getUpgradeCapacity();
            case ABSORPTION -> impl.getUpgradeAbsorption();
            case REGEN -> impl.getUpgradeRegen();
            default -> 0;
        };
    }

    private static double cost(String id) {
        return switch (id) {
            case CAPACITY -> Config.BIOMASS_CAPACITY_COST.get();
            case ABSORPTION -> Config.BIOMASS_ABSORPTION_COST.get();
            case REGEN -> Config.BIOMASS_REGEN_COST.get();
            default -> Double.NaN;
        };
    }

    /**
     * Buys one level of the upgrade when the player has at least its price: the price is taken off
     * and the level raised. False for unknown ids and when the biomass does not reach the price.
     */
    public static boolean purchaseUpgrade(ServerPlayer player, String id) {
        IMorphCapability.Impl impl = impl(player);
        if (impl == null || id == null) return false;
        double price = cost(id);
        if (Double.isNaN(price) || impl.getBiomass() < price) return false;
        impl.setBiomass(impl.getBiomass() - price);
        switch (id) {
            case CAPACITY -> impl.setUpgradeCapacity(impl.getUpgradeCapacity() + 1);
            case ABSORPTION -> impl.setUpgradeAbsorption(impl.getUpgradeAbsorption() + 1);
            default -> impl.setUpgradeRegen(impl.getUpgradeRegen() + 1);
        }
        sync(player, impl);
        return true;
    }

    /** Adds the biomass a kill yields, up to the maximum. */
    public static void addBiomass(ServerPlayer player, LivingEntity killed) {
        IMorphCapability.Impl impl = impl(player);
        if (impl == null || killed == null) return;
        double health = Math.max(0.0, killed.m_21233_());
        double gain = health * BIOMASS_PER_HEALTH
                * (1.0 + ABSORPTION_BONUS_PER_LEVEL * Math.max(0, impl.getUpgradeAbsorption()));
        if (gain <= 0.0) return;
        impl.setBiomass(Math.min(impl.getBiomass() + gain, maxCapacity(impl)));
        sync(player, impl);
    }

    /** Forgets what was last sent to the player (logout). */
    public static void clearPlayer(UUID id) {
        if (id != null) LAST_SENT.remove(id);
    }

    private static void sync(ServerPlayer player, IMorphCapability.Impl impl) {
        String state = impl.getBiomass() + "|" + impl.getUpgradeCapacity() + "|"
                + impl.getUpgradeAbsorption() + "|" + impl.getUpgradeRegen();
        Sent last = LAST_SENT.put(player.m_20148_(), new Sent(impl, state));
        if (last != null && last.impl() == impl && last.state().equals(state)) return;
        try {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncBiomassPacket(impl.getBiomass(), impl.getUpgradeCapacity(),
                            impl.getUpgradeAbsorption(), impl.getUpgradeRegen()));
        } catch (Throwable t) {
            // The next change sends again.
            LAST_SENT.remove(player.m_20148_());
        }
    }
}
