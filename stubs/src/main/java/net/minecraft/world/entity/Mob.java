// Stand-in for net.minecraft.world.entity.Mob (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = m_6037_(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.f_46443_) m_8099_();
    }

    /**
     * Follow range gets the attribute's default of 32 here, whereas Minecraft's
     * createMobAttributes sets it to 16.
     */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22266_(Attributes.f_22277_).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public LookControl m_21563_() {
        return f_21365_;
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public Sensing m_21574_() {
        return sensing;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    /** Sets the target after Forge's LivingChangeTargetEvent (which may change or cancel it). */
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    public void m_6863_(boolean baby) {
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean m_21525_() {
        return noAi;
    }

    /**
     * This is empty here, while Minecraft's setAggressive sets a flag in the mob's synced data.
     */
    public void m_21561_(boolean aggressive) {
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** interact: a living mob's own reaction (mobInteract), else the entity's. */
    @Override
    public final InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_6084_()) return InteractionResult.PASS;
        InteractionResult result = m_6071_(player, hand);
        return result.m_19077_() ? result : super.m_6096_(player, hand);
    }

    protected SoundEvent m_7515_() {
        return null;
    }

    /**
     * This returns spawnData unchanged, while Minecraft also adds a random follow-range bonus and
     * may make the mob left-handed.
     */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData spawnData, CompoundTag data) {
        return spawnData;
    }

    /** Hits the target with the mob's attack damage. */
    @Override
    public boolean m_7327_(Entity target) {
        // This deals plain attack damage only, while Minecraft also adds enchantment bonus damage,
        // knockback and fire aspect.
        float damage = m_21051_(Attributes.f_22281_) == null ? 0.0F : (float) m_21133_(Attributes.f_22281_);
        return target.m_6469_(m_269291_().m_269333_(this), damage);
    }

    @Override
    protected void m_6140_() {
        // Minecraft also ticks the sensing and the jump control in this step, but neither runs
        // here.
        if (noAi) return;
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
    }

    protected void m_8024_() {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        this.noAi = tag.m_128471_("NoAI");
    }
}
