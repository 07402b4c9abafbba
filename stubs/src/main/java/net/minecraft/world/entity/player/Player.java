// Stand-in for net.minecraft.world.entity.player.Player (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    protected static final EntityDataAccessor<Byte> f_36089_ =
            SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135027_);
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** Stand-in record of the messages shown to this player (chat and action bar), in order. */
    private final List<Component> receivedMessages = new ArrayList<>();
    public AbstractContainerMenu f_36096_;
    private boolean fallFlying;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        if (pos != null) m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(f_36089_, (byte) 0);
    }

    /** Whether the skin layer is shown (its bit is set in the synced model customisation). */
    public boolean m_36170_(PlayerModelPart part) {
        return (f_19804_.m_135370_(f_36089_) & part.m_36446_()) == part.m_36446_();
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.1D)
                .m_22266_(Attributes.f_22283_)
                .m_22266_(ForgeMod.BLOCK_REACH.get());
    }

    /** Eye height by pose: 0.4 lying flat (swimming, gliding, spinning), 1.27 crouching, else 1.62. */
    @Override
    public float m_6431_(Pose pose, EntityDimensions dims) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public Component m_5446_() {
        return m_7770_() != null ? m_7770_() : m_7755_();
    }

    /** getScoreboardName: the profile's name */
    public String m_6302_() {
        return gameProfile.getName();
    }

    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    /** Shows a message to the player (above the hotbar when overlay is set): recorded and printed. */
    public void m_5661_(Component message, boolean overlay) {
        receivedMessages.add(message);
        System.out.println("[" + gameProfile.getName() + (overlay ? " (action bar)] " : "] ") + message.getString());
    }

    /** Stand-in: the messages this player has been shown so far. */
    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }

    // ----- items -----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** Throws the stack in front of the player; the new item entity, or null for an empty stack. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        item.m_20256_(m_20154_().m_82490_(0.3D));
        m_9236_().m_7967_(item);
        return item;
    }

    /** A dying player drops its whole inventory. */
    @Override
    protected void m_5907_() {
        for (NonNullList<ItemStack> list : List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_)) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).m_41619_()) m_19983_(list.get(i));
                list.set(i, ItemStack.f_41583_);
            }
        }
    }

    // ----- combat -----

    /** Attacks the target with the player's attack damage, unless Forge's AttackEntityEvent is cancelled. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(Attributes.f_22281_));
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_);
    }

    // ----- state -----

    public boolean m_7578_() {
        return false;
    }

    public void m_36320_() {
        this.fallFlying = true;
    }

    public void m_36321_() {
        this.fallFlying = false;
    }

    @Override
    public boolean m_21255_() {
        return fallFlying;
    }

    public void m_6885_() {
    }

    /** Ticks the player between Forge's PlayerTickEvent START and END; sneaking sets the crouching pose. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        if (m_20089_() == Pose.STANDING || m_20089_() == Pose.CROUCHING) {
            m_20124_(m_6144_() && !abilities.f_35935_ ? Pose.CROUCHING : Pose.STANDING);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    // ----- saving -----

    /** The player's own saved fields: its inventory and selected hotbar slot. */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
    }

    /** A dead player stays in the level until it respawns. */
    @Override
    protected void m_6153_() {
        ++f_20919_;
    }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE
    }
}
