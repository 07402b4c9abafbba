// Stand-in for net.minecraftforge.client.event.RegisterKeyMappingsEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client.event;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus; each registered mapping is appended to the options' key mappings. */
public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        KeyMapping[] old = options.f_92059_;
        KeyMapping[] grown = Arrays.copyOf(old, old.length + 1);
        grown[old.length] = key;
        options.f_92059_ = grown;
    }
}
