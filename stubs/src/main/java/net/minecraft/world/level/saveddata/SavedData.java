// Stand-in for net.minecraft.world.level.saveddata.SavedData (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    /** save */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty */
    public void m_77762_() {
        m_77760_(true);
    }

    /** setDirty(boolean) */
    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    /** isDirty */
    public boolean m_77764_() {
        return dirty;
    }
}
