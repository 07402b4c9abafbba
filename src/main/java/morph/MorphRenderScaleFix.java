package morph;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Puts menu and radial-menu preview entities into a clean living state. A preview entity is never
 * ticked, so a zero health, hurt time or death time it was created or loaded with would stay on
 * screen for good: the model turns red or lies tipped over and shrunk as in the death animation.
 */
public final class MorphRenderScaleFix {

    private MorphRenderScaleFix() {}

    /** Full health, no hurt or death animation, and a box that matches the current size. */
    public static void applyTo(LivingEntity entity) {
        if (entity == null) return;
        clearDamageState(entity);
        try {
            entity.m_6210_();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The variant NBT as a full entity tag for {@code entity.load}: a copy carrying the type's id,
     * without the health, hurt and death entries, so loading it never leaves the preview dead or
     * hurt.
     */
    public static CompoundTag seed(EntityType<?> type, CompoundTag variantNbt) {
        CompoundTag tag = variantNbt == null ? new CompoundTag() : variantNbt.m_6426_();
        ResourceLocation id = type == null ? null : EntityType.m_20613_(type);
        if (id != null) tag.m_128359_("id", id.toString());
        if (!tag.m_128441_("Health") || tag.m_128457_("Health") <= 0.0F) tag.m_128473_("Health");
        tag.m_128473_("HurtTime");
        tag.m_128473_("DeathTime");
        return tag;
    }

    /** Clears the hurt flash and death animation and, when dead, restores full health. */
    public static void clearDamageState(LivingEntity entity) {
        if (entity == null) return;
        entity.f_20916_ = 0;
        entity.f_20917_ = 0;
        entity.f_20919_ = 0;
        if (entity.m_21223_() <= 0.0F) entity.m_21153_(entity.m_21233_());
    }
}
