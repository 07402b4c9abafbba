// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/**
 * Blocks here set only collision, air and break time, so each reports the stone sound type, unlike
 * the game's grass, snow and others; crafting table and red bed get no field, and registration
 * uses the Forge registry, not the vanilla built-in one.
 */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(new BlockBehaviour.Properties().m_60910_().m_60996_()));
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, new BlockBehaviour.Properties().m_60910_().m_60978_(100.0F)));
    public static final Block f_50440_ = register("grass_block", new Block(new BlockBehaviour.Properties().m_60978_(0.6F)));
    public static final Block f_50493_ = register("dirt", new Block(new BlockBehaviour.Properties().m_60978_(0.5F)));
    public static final Block f_50546_ = register("coarse_dirt", new Block(new BlockBehaviour.Properties().m_60978_(0.5F)));
    public static final Block f_50599_ = register("podzol", new Block(new BlockBehaviour.Properties().m_60978_(0.5F)));
    public static final Block f_152549_ = register("rooted_dirt", new Block(new BlockBehaviour.Properties().m_60978_(0.5F)));
    public static final Block f_220864_ = register("mud", new Block(new BlockBehaviour.Properties().m_60978_(0.5F)));
    public static final Block f_50752_ = register("bedrock", new Block(new BlockBehaviour.Properties().m_60978_(-1.0F)));
    public static final Block f_50080_ = register("obsidian", new Block(new BlockBehaviour.Properties().m_60978_(50.0F)));
    public static final Block f_50723_ = register("crying_obsidian", new Block(new BlockBehaviour.Properties().m_60978_(50.0F)));
    public static final Block f_220863_ = register("reinforced_deepslate", new Block(new BlockBehaviour.Properties().m_60978_(55.0F)));
    public static final Block f_50257_ = register("end_portal", new Block(new BlockBehaviour.Properties().m_60910_().m_60978_(-1.0F)));
    public static final Block f_50258_ = register("end_portal_frame", new Block(new BlockBehaviour.Properties().m_60978_(-1.0F)));
    public static final Block f_50446_ = register("end_gateway", new Block(new BlockBehaviour.Properties().m_60910_().m_60978_(-1.0F)));
    public static final Block f_50375_ = register("barrier", new Block(new BlockBehaviour.Properties().m_60978_(-1.0F)));
    public static final Block f_50033_ = register("cobweb", new WebBlock(new BlockBehaviour.Properties().m_60910_().m_60978_(4.0F)));
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(new BlockBehaviour.Properties().m_60910_().m_60978_(0.1F)));
    public static final Block f_50126_ = register("ice", new Block(new BlockBehaviour.Properties().m_60978_(0.5F)));
    public static final Block f_50127_ = register("snow_block", new Block(new BlockBehaviour.Properties().m_60978_(0.2F)));
    public static final Block f_50568_ = register("packed_ice", new Block(new BlockBehaviour.Properties().m_60978_(0.5F)));
    public static final Block f_50131_ = register("jukebox", new JukeboxBlock(new BlockBehaviour.Properties().m_60978_(2.0F)));

    static {
        register("crafting_table", new CraftingTableBlock(new BlockBehaviour.Properties().m_60978_(2.5F)));
        register("red_bed", new BedBlock(new BlockBehaviour.Properties().m_60978_(0.2F)));
    }

    private static Block register(String id, Block block) {
        ForgeRegistries.BLOCKS.register(id, block);
        return block;
    }
}
