// Stand-in for net.minecraft.world.entity.EquipmentSlot (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(0),
    OFFHAND(1),
    FEET(0),
    LEGS(1),
    CHEST(2),
    HEAD(3);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    /** Index within the slot's group (hands or armor). */
    public int m_20749_() {
        return index;
    }
}
