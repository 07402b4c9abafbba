// Stand-in for net.minecraftforge.registries.ForgeRegistries (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;

/** The registries the mod looks things up in; the names after the id are the classes whose static init registers the built-in entries. */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("block", "net.minecraft.world.level.block.Blocks");
    /**
     * Items and entity types here also hold the OtherMods entries on their first look-up, whereas
     * in Forge those ids exist only when the mods that own them register them.
     */
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("item", "net.minecraft.world.item.Items", "othermods.OtherMods");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>("mob_effect", "net.minecraft.world.effect.MobEffects");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>("sound_event", "net.minecraft.sounds.SoundEvents");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = new ForgeRegistry<>("particle_type", "net.minecraft.core.particles.ParticleTypes");
    public static final IForgeRegistry<Potion> POTIONS = new ForgeRegistry<>("potion", "net.minecraft.world.item.alchemy.Potions");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>("entity_type", "net.minecraft.world.entity.EntityType", "othermods.OtherMods");
    public static final IForgeRegistry<Attribute> ATTRIBUTES = new ForgeRegistry<>("attribute", "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraftforge.common.ForgeMod");
    public static final IForgeRegistry<VillagerProfession> VILLAGER_PROFESSIONS = new ForgeRegistry<>("villager_profession", "net.minecraft.world.entity.npc.VillagerProfession");
}
