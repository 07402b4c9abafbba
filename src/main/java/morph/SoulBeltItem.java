package morph;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Soul Belt item — a plain {@link Equipable} piece worn in the vanilla
 * leggings slot (see {@link #m_40402_()}).
 */
public class SoulBeltItem extends Item implements Equipable {

    public SoulBeltItem(Item.Properties props) {
        super(props);
    }

    /** Worn in the leggings slot. */
    @Override
    public EquipmentSlot m_40402_() {
        // This must stay LEGS. SoulBelt reacts only to leggings-slot changes and checks that slot
        // first.
        return EquipmentSlot.LEGS;
    }

    /**
     * Using the item swaps it onto the equipment slot via the vanilla
     * {@link Equipable} swap-equip.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return m_269277_(this, level, player, hand);
    }

    /** Leather equip sound. */
    @Override
    public SoundEvent m_150681_() {
        return SoundEvents.f_144243_;
    }
}
