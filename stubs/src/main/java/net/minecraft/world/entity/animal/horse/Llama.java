// Stand-in for net.minecraft.world.entity.animal.horse.Llama (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Llama extends AbstractChestedHorse {
    public Llama(EntityType<? extends Llama> type, Level level) {
        super(type, level);
    }
}
