package morph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds one player's morph state. CapabilityEvents attaches a new provider to every player under
 * {@code morphsofpkg:morph}; the state is saved with the player through the Impl's NBT methods.
 * The capability itself is registered on the mod bus by the listener below, which Forge's loader
 * subscribes from the annotation.
 */
@Mod.EventBusSubscriber(modid = MorphosofThePKGMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class MorphCapabilityProvider implements ICapabilitySerializable<CompoundTag> {

    public static final Capability<IMorphCapability> MORPH_CAP = CapabilityManager.get(new CapabilityToken<>() {});

    private final IMorphCapability.Impl impl = new IMorphCapability.Impl();
    private final LazyOptional<IMorphCapability> optional = LazyOptional.of(() -> impl);

    @SubscribeEvent
    public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        event.register(IMorphCapability.class);
    }

    @Nonnull
    @Override
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        return MORPH_CAP.orEmpty(cap, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        return impl.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        impl.deserializeNBT(nbt);
    }
}
