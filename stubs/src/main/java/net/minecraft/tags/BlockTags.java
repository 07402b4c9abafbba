// Stand-in for net.minecraft.tags.BlockTags (Minecraft 1.20.1): the block tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** The stand-in does not carry the vanilla tag names: each tag's id is "minecraft:" plus its field name. */
public class BlockTags {
    public static final TagKey<Block> f_13036_ = create("f_13036_");
    public static final TagKey<Block> f_13055_ = create("f_13055_");
    public static final TagKey<Block> f_13093_ = create("f_13093_");
    public static final TagKey<Block> f_13099_ = create("f_13099_");
    public static final TagKey<Block> f_13103_ = create("f_13103_");

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }
}
