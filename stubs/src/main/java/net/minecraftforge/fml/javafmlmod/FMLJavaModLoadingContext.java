// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** The loading context of the one mod; the host passes get() to the mod's constructor. */
public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    private final IEventBus modEventBus = new EventBus();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /** The mod bus: registration and lifecycle events. */
    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
