// Stand-in for net.minecraft.world.entity.animal.Parrot (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Parrot extends ShoulderRidingEntity {
    private Variant variant = Variant.RED_BLUE;

    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }

    public void m_28464_(Variant variant) {
        this.variant = variant;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Variant", variant.ordinal());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.variant = Variant.m_262398_(tag.m_128451_("Variant"));
    }

    public enum Variant {
        RED_BLUE, BLUE, GREEN, YELLOW_BLUE, GRAY;

        /** The variant with the id, the first for ids out of range. */
        public static Variant m_262398_(int id) {
            return id >= 0 && id < values().length ? values()[id] : RED_BLUE;
        }
    }
}
