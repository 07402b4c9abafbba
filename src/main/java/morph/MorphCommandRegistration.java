/*
 * Registers the mod's commands by passing the server's command dispatcher to MorphCommand.register
 * whenever Forge raises its command-registration event.
 */
package morph;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Morph komutlarını kaydeder.
 */
@Mod.EventBusSubscriber(modid = "morphsofpkg", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MorphCommandRegistration {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        MorphCommand.register(event.getDispatcher());
    }
}
