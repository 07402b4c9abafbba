/*
 * Carries the biomass amount and the capacity, absorption and regen upgrade levels from server to
 * client. encode writes the double and then the three levels, and decode reads them back in the
 * same order. handle queues work that runs only on the client distribution. That work finds the
 * morph capability on mc.f_91074_ and, when it is the Impl class, overwrites all four values, so
 * each packet fully replaces the client's copy.
 */
package morph;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: biomass and the three upgrade levels. */
public class SyncBiomassPacket {
    private final double biomass;
    private final int capacityLevel;
    private final int absorptionLevel;
    private final int regenLevel;

    public SyncBiomassPacket(double biomass, int capacityLevel, int absorptionLevel, int regenLevel) {
        this.biomass = biomass;
        this.capacityLevel = capacityLevel;
        this.absorptionLevel = absorptionLevel;
        this.regenLevel = regenLevel;
    }

    public static void encode(SyncBiomassPacket msg, FriendlyByteBuf buf) {
        // The double goes first and the levels follow in capacity, absorption, regen order;
        // changing this order without changing decode would swap the values.
        buf.writeDouble(msg.biomass);
        buf.m_130130_(msg.capacityLevel);
        buf.m_130130_(msg.absorptionLevel);
        buf.m_130130_(msg.regenLevel);
    }

    public static SyncBiomassPacket decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, in encode's order.
        return new SyncBiomassPacket(buf.readDouble(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SyncBiomassPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Minecraft mc = Minecraft.m_91087_();
            // When mc.f_91074_ is null the update is skipped; the packet is still marked handled.
            if (mc.f_91074_ == null) return;
            mc.f_91074_.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                // Biomass and upgrades exist only on the Impl class.
                if (cap instanceof IMorphCapability.Impl impl) {
                    impl.setBiomass(msg.biomass);
                    impl.setUpgradeCapacity(msg.capacityLevel);
                    impl.setUpgradeAbsorption(msg.absorptionLevel);
                    impl.setUpgradeRegen(msg.regenLevel);
                }
            });
        }));
        ctx.get().setPacketHandled(true);
    }
}
