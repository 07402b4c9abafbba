// Stand-in for net.minecraft.world.item.SpawnEggItem (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private final int backgroundColor;
    private final int highlightColor;
    @Nullable
    private final EntityType<?> defaultType;

    public SpawnEggItem(@Nullable EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** Forge: the type the egg spawns when its tag names none. */
    protected EntityType<?> getDefaultType() {
        return defaultType;
    }
}
