// Stand-in for net.minecraft.world.item.SpawnEggItem (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;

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

    /**
     * useOn: on the server, the egg's entity appears on the clicked face of the block, facing
     * a random way; one egg is used up.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        EntityType<?> type = getDefaultType();
        if (type == null) return InteractionResult.PASS;
        Entity entity = type.m_20615_(level);
        if (entity == null) return InteractionResult.FAIL;
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.SPAWN_EGG, null, null);
        }
        if (!level.m_7967_(entity)) return InteractionResult.FAIL;
        context.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }

    /** Forge: the type the egg spawns when its tag names none. */
    protected EntityType<?> getDefaultType() {
        return defaultType;
    }
}
