package morph;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Master multiplier of a morph body's walk animation. A mob's walk clip is timed for the pace its
 * own AI walks at, which for many mobs is faster than the base speed the player moves with, so
 * the clip is sped up by the mob's AI walk factor ({@link MorphSpeedPolicy#aiWalkFactor}).
 */
public final class AnimationMasterFix {

    private AnimationMasterFix() {
    }

    /** 1 for a null or unregistered type. */
    public static float getAnimSpeedMult(EntityType<?> type) {
        if (type == null) {
            return 1f;
        }
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            return key == null ? 1f : (float) MorphSpeedPolicy.aiWalkFactor(key.toString());
        } catch (Throwable t) {
            return 1f;
        }
    }
}
