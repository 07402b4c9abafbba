// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Keeps a living entity's health, effects, equipment and hurt state in plain fields. Unlike
 * Minecraft, nothing is synced through entity data, damage skips armor and absorption, and the
 * hurt and death sounds are null.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** Copies of the equipment as of the last tick, to see what changed. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private Player lastHurtByPlayer;
    private boolean dead;
    private boolean jumping;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private Optional<BlockPos> sleepingPos = Optional.empty();

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public int f_20913_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public float f_20920_;
    public float f_20921_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22285_)
                .m_22266_(ForgeMod.STEP_HEIGHT_ADDITION.get());
    }

    // ----- health -----

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        // Forge posts LivingHealEvent and heals by the event's amount. This stub adds the amount
        // directly.
        if (m_21223_() > 0.0F) m_21153_(m_21223_() + amount);
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    // ----- attributes -----

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    // ----- effects -----

    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    /** Adds the effect unless Forge's MobEffectEvent.Applicable denies it; an existing one takes the stronger values. */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        // Forge also checks whether the entity can be affected and posts MobEffectEvent.Added.
        // This stub does neither and ignores the source.
        MobEffectEvent.Applicable applicable = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(applicable);
        if (applicable.getResult() == Event.Result.DENY) return false;
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            return true;
        }
        return old.m_19558_(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        // Forge first posts a cancellable MobEffectEvent.Remove. This stub removes the effect with
        // no event.
        return activeEffects.remove(effect) != null;
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    protected void m_21217_() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().m_19552_()) it.remove();
        }
    }

    // ----- damage and death -----

    /** Hurts the entity: posts the Forge attack, hurt and damage events and dies at 0 health. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        if (m_9236_() != null && m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) this.lastHurtByMob = living;
        if (attacker instanceof Player player) this.lastHurtByPlayer = player;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** Applies damage after the Forge hurt and damage events had their say. */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        // Unlike Minecraft, no armor, enchantment or absorption reduction happens between these
        // two events.
        if (amount <= 0.0F) return;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        amount = damage.getAmount();
        if (amount != 0.0F) m_21153_(m_21223_() - amount);
    }

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || dead) return;
        this.dead = true;
        if (m_9236_() != null && !m_9236_().f_46443_) {
            List<ItemEntity> drops = new ArrayList<>();
            captureDrops(drops);
            m_5907_();
            captureDrops(null);
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops))) {
                drops.forEach(m_9236_()::m_7967_);
            }
        }
    }

    /** Drops what the entity carries when it dies (nothing for a plain mob). */
    protected void m_5907_() {
    }

    public LivingEntity m_21232_() {
        // Minecraft asks the combat tracker first and forgets the last attacker after 100 ticks.
        // This stub keeps both fields until they are replaced.
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    /** Pushes the entity away from (x, z) after Forge's LivingKnockBackEvent (which may cancel it). */
    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0D - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0D) return;
        this.f_19864_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0D - push.f_82479_,
                m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0D - push.f_82481_);
    }

    public boolean m_6162_() {
        return false;
    }

    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    public boolean m_6040_() {
        return false;
    }

    public boolean m_7327_(Entity target) {
        return false;
    }

    /** canAttack: a living target that can be hurt */
    public boolean m_6779_(LivingEntity target) {
        // Minecraft also refuses a player target on peaceful difficulty. This stub does not check
        // difficulty.
        return target.m_6084_() && !target.m_20147_();
    }

    public int m_213860_() {
        return 0;
    }

    // ----- items and hands -----

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // Minecraft also restarts a swing that is past half its duration and sends it to watching
        // players. Here a running swing restarts only when f_20913_ is below zero, and updateSelf
        // is ignored.
        if (!f_20911_ || f_20913_ < 0) {
            this.f_20913_ = -1;
            this.f_20911_ = true;
            this.f_20912_ = hand;
        }
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    public float m_21324_(float partialTick) {
        float diff = f_20921_ - f_20920_;
        if (diff < 0.0F) diff++;
        return f_20920_ + diff * partialTick;
    }

    public boolean m_6117_() {
        return !f_20935_.m_41619_();
    }

    public InteractionHand m_7655_() {
        return usedItemHand;
    }

    public ItemStack m_21211_() {
        return f_20935_;
    }

    /** Starts using the item in the hand unless Forge's LivingEntityUseItemEvent.Start is cancelled. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            // The event gets duration 0, and any duration a handler sets is ignored. Forge uses
            // the event's duration and stops when it is negative.
            if (MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, 0))) return;
            this.f_20935_ = stack;
            // Items have no use duration in the stand-in: they are used until stopped, like a bow.
            this.f_20936_ = 72000;
            this.usedItemHand = hand;
        }
    }

    public int m_21212_() {
        return f_20936_;
    }

    public void m_5810_() {
        this.f_20935_ = ItemStack.f_41583_;
        this.f_20936_ = 0;
    }

    /** updatingUsingItem: stops using an item that is no longer in the hand */
    protected void m_21329_() {
        // Forge also counts the use down and finishes the item. Here f_20936_ never decreases.
        if (m_6117_() && !ItemStack.m_41728_(m_21120_(m_7655_()), f_20935_)) m_5810_();
    }

    // ----- movement state -----

    /** Walking speed: the movement speed attribute. */
    public float m_6113_() {
        return m_21051_(Attributes.f_22279_) == null ? 0.0F : (float) m_21133_(Attributes.f_22279_);
    }

    /** getFrictionInfluencedSpeed: the walking speed on the ground, the flying speed (0.02) in the air */
    private float m_21330_(float friction) {
        return m_20096_() ? m_6113_() * (0.21600002F / (friction * friction * friction)) : 0.02F;
    }

    /** travel: moves by the current motion */
    public void m_7023_(Vec3 travelVector) {
        // The travel vector is ignored. Unlike Minecraft, there is no input, gravity or friction.
        m_6478_(MoverType.SELF, m_20184_());
    }

    /** canStandOnFluid */
    public boolean m_203441_(FluidState fluid) {
        return false;
    }

    public void m_6862_(boolean jumping) {
        this.jumping = jumping;
    }

    public boolean m_21255_() {
        return false;
    }

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    @Override
    protected final float m_6380_(Pose pose, EntityDimensions dims) {
        return m_6431_(pose, dims);
    }

    protected float m_6431_(Pose pose, EntityDimensions dims) {
        return dims.f_20378_ * 0.85F;
    }

    public boolean m_142582_(Entity other) {
        // Minecraft also needs no blocks in the way within 128 blocks. This stub only compares
        // levels.
        return other.m_9236_() == m_9236_();
    }

    public void m_6818_(BlockPos pos, boolean playing) {
    }

    // ----- sleeping -----

    public Optional<BlockPos> m_21257_() {
        return sleepingPos;
    }

    public void m_21250_(BlockPos pos) {
        this.sleepingPos = Optional.of(pos);
    }

    public void m_21258_() {
        this.sleepingPos = Optional.empty();
    }

    public boolean m_5803_() {
        return sleepingPos.isPresent();
    }

    // ----- sounds -----

    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    /** getVoicePitch: about 1.0, about 1.5 for a baby */
    public float m_6100_() {
        return (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F + (m_6162_() ? 1.5F : 1.0F);
    }

    /** getFallSounds: sounds are not played by the stand-in */
    public Fallsounds m_196493_() {
        return new Fallsounds(null, null);
    }

    // ----- ticking -----

    /** Ticks the entity: posts Forge's LivingTickEvent, moves, runs the AI and counts down effects and death. */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        this.f_20920_ = f_20921_;
        this.f_20884_ = f_20883_;
        this.f_20886_ = f_20885_;
        if (f_20911_) {
            if (++f_20913_ >= 6) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        this.f_20921_ = f_20913_ / 6.0F;
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        detectEquipmentUpdates();
        m_8107_();
        m_21217_();
        if (m_21224_()) m_6153_();
    }

    /**
     * Posts Forge's LivingEquipmentChangeEvent for each slot whose item changed since the last tick. Host side:
     * the example host also calls it right after an inventory click, as the player's next tick would.
     */
    public void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack now = m_6844_(slot);
            if (!ItemStack.m_41728_(before, now)) {
                // Minecraft also moves the stacks' attribute modifiers and runs this only on the
                // server. This stub posts the event on either side.
                MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
                lastEquipment.put(slot, now.m_41777_());
            }
        }
    }

    /**
     * Moves by the current motion (no gravity, no collision) and runs the server AI; the entity is on the ground
     * while not rising and its feet touch the top of a block with a collision shape.
     */
    public void m_8107_() {
        Vec3 motion = m_20184_();
        if (motion.m_82556_() > 1.0E-7D) {
            m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
            m_20256_(motion.m_82542_(0.91D, 0.98D, 0.91D));
        }
        if (m_9236_() != null) {
            AABB box = m_20191_();
            m_6853_(motion.f_82480_ <= 0.0D && !m_9236_().m_45756_(this,
                    new AABB(box.f_82288_, box.f_82289_ - 0.01D, box.f_82290_, box.f_82291_, box.f_82289_, box.f_82293_)));
        }
        if (m_9236_() != null && !m_9236_().f_46443_) m_6140_();
    }

    protected void m_6140_() {
    }

    /** Death animation: the entity is removed 20 ticks after it died. */
    protected void m_6153_() {
        ++f_20919_;
        // Minecraft removes the entity only on the server. This stub removes it on either side.
        if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    // ----- saving -----

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Minecraft also saves absorption, attributes and active effects. This stub saves only
        // these three values, so effects are lost on reload.
        tag.m_128350_("Health", m_21223_());
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        this.f_20916_ = tag.m_128451_("HurtTime");
        this.f_20919_ = tag.m_128451_("DeathTime");
    }

    public record Fallsounds(SoundEvent f_196631_, SoundEvent f_196632_) {
    }
}
