// Stand-in for net.minecraft.world.level.block.Block (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    /** Every block state in creation order; a state's index is its id. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultBlockState = newState();
    }

    /** A further state of this block, numbered after the ones made before it. */
    protected final BlockState newState() {
        BlockState state = new BlockState(this);
        STATE_IDS.add(state);
        return state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultBlockState;
    }

    /** getName */
    public Component m_49954_() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        if (id == null) id = ForgeRegistries.BLOCKS.getKey(Blocks.f_50016_);
        return Component.m_237115_("block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'));
    }

    /** asItem: the block's item, air when it has none. */
    @Override
    public Item m_5456_() {
        return Item.f_41373_.getOrDefault(this, Items.f_41852_);
    }

    /** getId */
    public static int m_49956_(BlockState state) {
        if (state == null) return 0;
        int id = STATE_IDS.indexOf(state);
        return id < 0 ? 0 : id;
    }

    /** stateById: an unknown id gives air. */
    public static BlockState m_49803_(int id) {
        return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_();
    }
}
