// Stand-in for net.minecraft.world.entity.monster.ZombieVillager (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerDataHolder;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class ZombieVillager extends Zombie implements VillagerDataHolder {
    /**
     * Unlike Minecraft, the constructor picks no random profession, and the data is a plain field,
     * not synched to clients.
     */
    private VillagerData villagerData = new VillagerData(VillagerType.f_35821_, VillagerProfession.f_35585_, 1);

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    @Override
    public VillagerData m_7141_() {
        return villagerData;
    }

    @Override
    public void m_34375_(VillagerData data) {
        this.villagerData = data;
    }

    /**
     * Writes only the villager data; Minecraft also saves trade offers, gossips, experience and
     * conversion time.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        CompoundTag data = new CompoundTag();
        data.m_128359_("type", String.valueOf(BuiltInRegistries.f_256934_.m_7981_(villagerData.m_35560_())));
        data.m_128359_("profession", String.valueOf(ForgeRegistries.VILLAGER_PROFESSIONS.getKey(villagerData.m_35571_())));
        data.m_128405_("level", villagerData.m_35576_());
        tag.m_128365_("VillagerData", data);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (!tag.m_128425_("VillagerData", 10)) return;
        CompoundTag data = tag.m_128469_("VillagerData");
        VillagerType type = BuiltInRegistries.f_256934_.m_7745_(ResourceLocation.m_135820_(data.m_128461_("type")));
        VillagerProfession profession = ForgeRegistries.VILLAGER_PROFESSIONS.getValue(
                ResourceLocation.m_135820_(data.m_128461_("profession")));
        this.villagerData = new VillagerData(type != null ? type : VillagerType.f_35821_,
                profession != null ? profession : VillagerProfession.f_35585_, data.m_128451_("level"));
    }
}
