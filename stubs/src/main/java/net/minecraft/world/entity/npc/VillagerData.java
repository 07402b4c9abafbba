// Stand-in for net.minecraft.world.entity.npc.VillagerData (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.npc;

public class VillagerData {
    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerType m_35560_() {
        return type;
    }

    public VillagerProfession m_35571_() {
        return profession;
    }

    public int m_35576_() {
        return level;
    }
}
