// Stand-in for net.minecraft.world.entity.TamableAnimal (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    public UUID m_21805_() {
        return ownerUUID;
    }

    public boolean m_21824_() {
        return tame;
    }

    public boolean m_21825_() {
        return orderedToSit;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        tag.m_128379_("Sitting", orderedToSit);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
            this.tame = true;
        }
        // Minecraft also applies the loaded value to the sitting pose, but this stub only stores
        // it.
        this.orderedToSit = tag.m_128471_("Sitting");
    }
}
