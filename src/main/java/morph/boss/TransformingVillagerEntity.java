/*
 * Runs a multi-stage boss that starts as a hovering villager form and, when players damage it,
 * plays transformation cinematics through stages 0 to 6. Each stage's size, health, speed, damage
 * and flight come from BossPhase. The stage and the transforming, talking, finale and ascension
 * flags live in synced entity data so clients can follow form changes and animations; timers and
 * targets stay in server-only fields. Each server tick runs the finale, the ascension, a
 * transformation, a conversation or roaming near a home point, while form abilities run in the
 * separate AI step. Either a finale that ends in an ascension or an ordinary death ends by
 * rebuilding the host villager, rewarding the rescuer and spawning a soul parazite.
 */
package morph.boss;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import morph.Config;
import morph.McaSupport;
import morph.MorphEntities;
import morph.NetworkHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

public class TransformingVillagerEntity extends Monster {

    /**
     * Stage index, kept within 0..6 by setStage and by loading. A change here makes m_7350_
     * rebuild the hitbox and movement setup on whichever side receives it.
     */
    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.m_135353_(TransformingVillagerEntity.class, EntityDataSerializers.f_135028_);
    /**
     * True while a transformation plays or one is still queued. While it is set, damage is
     * refused, the AI step skips abilities, and the tick freezes motion.
     */
    private static final EntityDataAccessor<Boolean> DATA_TRANSFORMING =
            SynchedEntityData.m_135353_(TransformingVillagerEntity.class, EntityDataSerializers.f_135035_);
    /**
     * True while the boss hovers in conversation with one player. The tick then runs tickTalking
     * instead of roaming, and abilities pause.
     */
    private static final EntityDataAccessor<Boolean> DATA_TALKING =
            SynchedEntityData.m_135353_(TransformingVillagerEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Remaining ascension ticks, counting down from ASCEND_TICKS; any value above 0 means
     * ascending. Clients read it for getAscendProgress and for the no-gravity state set in
     * m_7350_.
     */
    private static final EntityDataAccessor<Integer> DATA_ASCEND =
            SynchedEntityData.m_135353_(TransformingVillagerEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Finale flag, set both by the real finale and by the looping stage-6 showcase; getFinaleForm
     * returns null while it is false.
     */
    private static final EntityDataAccessor<Boolean> DATA_FINALE =
            SynchedEntityData.m_135353_(TransformingVillagerEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Index of the current BossFinale form, or -1 when no finale form is shown; getFinaleForm
     * rejects values outside the form count.
     */
    private static final EntityDataAccessor<Integer> DATA_FINALE_FORM =
            SynchedEntityData.m_135353_(TransformingVillagerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_SEQ =
            SynchedEntityData.m_135353_(TransformingVillagerEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Ticks each form lasts in the real finale; tickFinale decrements before checking, so a form
     * changes on its third tick.
     */
    public static final int FINALE_FORM_TICKS = 3;
    /**
     * Shorter per-form time used when the showcase loops through the forms without using their
     * powers.
     */
    public static final int FINALE_SHOWCASE_FORM_TICKS = 2;
    /**
     * Fraction of max health the boss is pinned to during the finale and the ascension, e.g. 40
     * health for a 200 max.
     */
    public static final float FINALE_HEALTH = 0.2F;
    /**
     * Radius within which beginFinaleForm picks the nearest player as the target for a form's
     * power.
     */
    private static final double FINALE_RANGE = 32.0D;
    public static final int ASCEND_TICKS = 60;
    /**
     * Speed modifier passed to MeleeAttackGoal; applyMovementAttributes divides each form's speed
     * by it, so the goal's product comes out at the form's intended speed.
     */
    private static final double MELEE_SPEED = 1.3D;

    /**
     * Boss bar shown to players who start tracking the entity while the config allows it;
     * updateBossEvent refreshes its visibility, colour, progress and title every server tick.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("entity.morphsofpkg.transforming_villager"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Players who damaged or right-clicked the boss; only they receive the transformation
     * cinematic. addInteracted and loading both cap it at 64 entries, and the linked set keeps
     * insertion order for saving.
     */
    private final Set<UUID> interacted = new LinkedHashSet<>();
    /**
     * Stages waiting to play as transformations. beginTransformSequence replaces the whole queue
     * with one stage, and each finished mid-form appends its follow-up stage.
     */
    private final Deque<Integer> transformQueue = new ArrayDeque<>();

    /**
     * Stage the running transformation leads to; read again at the end of the cinematic to decide
     * whether a follow-up is queued.
     */
    private int pendingStage;
    /**
     * Ticks left in the running cinematic, 0 when none is playing; tickTransformation counts it
     * down.
     */
    private int transformTicks;
    /**
     * Tick count at which the pending stage is applied mid-cinematic, half the duration with a
     * floor of 1.
     */
    private int transformHalf;
    /**
     * Guards applyPendingStage so the new form is applied exactly once per transformation, at the
     * midpoint or at the latest at the last tick.
     */
    private boolean stageApplied;
    /**
     * Delay between a finished transformation and the next queued one: 30 ticks after a mid-form,
     * 20 otherwise.
     */
    private int transformCooldown;
    /**
     * Ticks until the AI step may try another form ability; also set when no target is usable so
     * checks don't run every tick.
     */
    private int abilityCooldown;
    /**
     * Stage last written into the boss bar title; Integer.MIN_VALUE forces the next
     * updateBossEvent to rewrite the title.
     */
    private int lastBarStage = Integer.MIN_VALUE;
    /**
     * Progress last sent in a BossBarSyncPacket; -1 differs from any valid 0..1 progress by more
     * than the threshold, so the first update always syncs.
     */
    private float lastSyncedProgress = -1F;
    /**
     * World time of the last bar sync, compared with the current time so at least 10 ticks pass
     * between unforced syncs.
     */
    private int lastSyncedTick = Integer.MIN_VALUE;

    // Warden sonic boom charge-up (server-side timer).
    public static final int WARDEN_CHARGE_TICKS = 38; // ~1.9s visible charge before the beam fires
    /**
     * Ticks left in the sonic boom charge, 0 when idle; while above 0 the AI step only runs
     * tickWardenCharge.
     */
    private int wardenCharge;
    @Nullable
    private LivingEntity wardenChargeTarget;
    /**
     * Client tick count recorded when entity event 62 arrives, read by getSonicBoomAnimStart;
     * reset to -1 on load.
     */
    private int sonicBoomAnimStart = -1;

    /**
     * Ticks between wither skull volleys once one has been fired.
     */
    private static final int WITHER_VOLLEY_COOLDOWN = 60;

    /**
     * Last player whose damage reached the boss; receives gossip on the restored villager and the
     * rescue rewards.
     */
    @Nullable
    private UUID bossKiller;
    /**
     * Saved data of the villager the boss came from, used by createHostVillager to rebuild it;
     * null when absent or empty.
     */
    @Nullable
    private CompoundTag hostVillagerTag;
    /**
     * Entity type id written into the copied tag before rebuilding the host villager; null when
     * unset or empty.
     */
    @Nullable
    private String hostVillagerType;

    /**
     * Ticks left in the current conversation; it ends when this reaches 0.
     */
    private int talkTicks;
    @Nullable
    private UUID talkPlayer;

    /**
     * Death scream progress: -1 before death, then 0 to 4 as tickDeathScream plays each stronger
     * cry.
     */
    private int screamStage = -1;
    /**
     * Ensures the host villager is spawned only once, whether by the ascension ending or by the
     * ordinary death path.
     */
    private boolean villagerRestored;

    /**
     * Set when the real finale starts and saved; keeps m_6667_ from starting a second finale and
     * keeps the showcase from starting afterwards.
     */
    private boolean finaleDone;
    /**
     * Index of the form the finale is on; -1 when neither the finale nor the showcase runs.
     */
    private int finaleIndex = -1;
    private int finaleFormTicks;
    /**
     * True for the stage-6 showcase, which loops forms without powers and lets the normal tick
     * continue; false for the real finale.
     */
    private boolean finaleLoop;
    /**
     * Counter shared by the finale and the ascension to time soul cries; playSoulCry also uses it
     * to rotate between three sounds.
     */
    private int soulCryTicks;
    /**
     * Position where the ascension began; finishAscension restores the villager on the ground
     * below it.
     */
    private Vec3 ascendOrigin;

    public static final int SOUL_RISE_TICKS = 80; // ~4s - the soul unbinding when freed
    /**
     * Ticks left in the soul rise effect; while above 0 the server tick runs tickSoulRise
     * alongside the other branches.
     */
    private int soulRiseTicks;
    /**
     * Ticks elapsed in the soul rise, driving its height, spiral angle and timed sounds.
     */
    private int soulRiseAge;

    /**
     * Recent wing-tip positions, newest first, trimmed by appendTrail to about TRAIL_LENGTH
     * blocks.
     */
    private final Deque<Vec3> leftTrail = new ArrayDeque<>();
    private final Deque<Vec3> rightTrail = new ArrayDeque<>();

    /**
     * Roaming anchor; set to the current block on the first server tick when missing, and saved as
     * a packed long.
     */
    @Nullable
    private BlockPos home;
    /**
     * Ticks until the next roll for an excursion away from home; rerolled to 1200..2399 after each
     * roll and after each return.
     */
    private int leaveCooldown = 1200;
    /**
     * Ticks left in an excursion; it ends early when the boss comes within 3 blocks of
     * leaveTarget.
     */
    private int leaveTicks;
    /**
     * True while flying back to homeTarget after an excursion.
     */
    private boolean returningHome;
    @Nullable
    private Vec3 leaveTarget;

    /**
     * Compared against the squared velocity, so 0.02 means a speed of roughly 0.14 blocks per tick
     * before wing trails appear.
     */
    private static final double FAST_TRAIL_SQR = 0.02D;
    /**
     * Largest allowed distance in blocks between the newest and oldest trail points.
     */
    private static final double TRAIL_LENGTH = 3.0D;

    public TransformingVillagerEntity(EntityType<? extends TransformingVillagerEntity> type, Level level) {
        super(type, level);
        // Starts with no gravity and a flying move controller; applyFlight later swaps controller
        // and navigation whenever a form's flight flag differs.
        this.m_21530_();
        this.m_20242_(true);
        this.m_274367_(1.0F);
        this.f_21364_ = 100;
        this.f_21342_ = new FlyingMoveControl(this, 20, true);
        this.f_21365_ = new LookControl(this);
        this.f_21343_ = new JumpControl(this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Max health comes from the base form; the values later set by applyMovementAttributes are
        // only starting defaults until a form is applied.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, BossPhase.BASE.maxHealth())
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22280_, 0.65D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22278_, 0.8D);
    }

    @Override
    protected void m_8097_() {
        // Registers every synced entry with its default; each accessor read or written elsewhere
        // must be registered here. A finale form of -1 means no form is shown.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_STAGE, 0);
        this.f_19804_.m_135372_(DATA_TRANSFORMING, false);
        this.f_19804_.m_135372_(DATA_TALKING, false);
        this.f_19804_.m_135372_(DATA_FINALE, false);
        this.f_19804_.m_135372_(DATA_FINALE_FORM, -1);
        this.f_19804_.m_135372_(DATA_ASCEND, 0);
        this.f_19804_.m_135372_(DATA_ATTACK_SEQ, 0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // Runs whenever a synced entry changes, so clients rebuild size and movement from the
        // synced stage without the healing step that setStage does on the server.
        super.m_7350_(key);
        if (DATA_STAGE.equals(key)) {
            // Refresh the hitbox and install the form's flight/ground movement on both sides.
            m_6210_();
            BossPhase phase = BossPhase.formForStage(getStage());
            applyFlight(phase);
            applyMovementAttributes(phase);
        }
        if (DATA_ASCEND.equals(key)) {
            // Gravity stays off during an ascension even for a walking form, and comes back only
            // when the ascension ends in a non-flying form.
            m_20242_(this.f_19804_.m_135370_(DATA_ASCEND) > 0 || getPhase().flying());
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Writes stage, conversation, roaming and finale state; the transform queue, cooldowns and
        // finale position are not written, so after loading the mid-form check in the tick queues
        // a new follow-up when needed.
        super.m_7380_(tag);
        tag.m_128405_("BossStage", getStage());
        tag.m_128379_("BossTalking", isTalking());
        tag.m_128405_("TalkTicks", this.talkTicks);
        if (this.talkPlayer != null) {
            tag.m_128362_("TalkPlayer", this.talkPlayer);
        }
        if (this.home != null) {
            tag.m_128356_("Home", this.home.m_121878_());
        }
        tag.m_128405_("LeaveCooldown", this.leaveCooldown);
        tag.m_128405_("LeaveTicks", this.leaveTicks);
        tag.m_128379_("ReturningHome", this.returningHome);
        tag.m_128379_("FinaleDone", this.finaleDone);
        if (this.bossKiller != null) {
            tag.m_128362_("BossKiller", this.bossKiller);
        }
        if (this.hostVillagerTag != null && !this.hostVillagerTag.m_128456_()) {
            // A copy is stored only when the preserved tag has content, so loading yields null
            // rather than an empty tag.
            tag.m_128365_("HostVillagerTag", this.hostVillagerTag.m_6426_());
        }
        if (this.hostVillagerType != null && !this.hostVillagerType.isEmpty()) {
            tag.m_128359_("HostVillagerType", this.hostVillagerType);
        }
        // Interacted players are stored as UUID strings and read back by the loader with the same
        // 64-entry cap.
        ListTag list = new ListTag();
        for (UUID id : this.interacted) {
            list.add(StringTag.m_129297_(id.toString()));
        }
        tag.m_128365_("Interacted", list);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // The stage is clamped to 0..6 before use, and the transforming and talking flags always
        // restart as false; the form is applied without healing so the saved health stands.
        super.m_7378_(tag);
        int stage = Mth.m_14045_(tag.m_128451_("BossStage"), 0, 6);
        this.f_19804_.m_135381_(DATA_STAGE, stage);
        this.f_19804_.m_135381_(DATA_TRANSFORMING, false);
        this.f_19804_.m_135381_(DATA_TALKING, false);
        applyPhaseAttributes(stage, false);
        this.talkTicks = tag.m_128451_("TalkTicks");
        this.talkPlayer = tag.m_128403_("TalkPlayer") ? tag.m_128342_("TalkPlayer") : null;
        if (tag.m_128441_("Home")) {
            long homeLong = tag.m_128454_("Home");
            // A stored 0 is read as having no home, so the first server tick sets a new one from
            // the current position.
            this.home = homeLong == 0L ? null : BlockPos.m_122022_(homeLong);
        }
        // A missing LeaveCooldown reads as 0 and becomes 20, so a reload does not roll for an
        // excursion on the very first tick.
        this.leaveCooldown = Math.max(20, tag.m_128451_("LeaveCooldown"));
        this.leaveTicks = Math.max(0, tag.m_128451_("LeaveTicks"));
        this.returningHome = tag.m_128471_("ReturningHome");
        this.finaleDone = tag.m_128471_("FinaleDone");
        this.bossKiller = tag.m_128403_("BossKiller") ? tag.m_128342_("BossKiller") : null;
        this.hostVillagerTag = tag.m_128425_("HostVillagerTag", 10) ? tag.m_128469_("HostVillagerTag").m_6426_() : null;
        this.hostVillagerType = tag.m_128425_("HostVillagerType", 8) ? tag.m_128461_("HostVillagerType") : null;
        // The sonic boom charge is not saved, so it is always cleared and the AI step starts from
        // its normal cooldown logic.
        this.wardenCharge = 0;
        this.wardenChargeTarget = null;
        this.sonicBoomAnimStart = -1;
        this.interacted.clear();
        ListTag list = tag.m_128437_("Interacted", 8);
        // Reads at most 64 entries and skips strings that do not parse as UUIDs, so a damaged list
        // only loses those entries.
        for (int i = 0; i < list.size() && i < 64; i++) {
            try {
                this.interacted.add(UUID.fromString(list.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The hitbox size follows the current form; setStage and m_7350_ call m_6210_ so a stage
        // change picks up the new size.
        BossPhase phase = getPhase();
        return EntityDimensions.m_20395_(phase.width(), phase.height());
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return getPhase().eyeHeight();
    }

    public void setStage(int stage) {
        // Clamps the stage and writes it only on the server, then applies the form locally with
        // healing, so each new form starts at its full max health.
        int clamped = Mth.m_14045_(stage, 0, 6);
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_STAGE, clamped);
        }
        // Apply the form locally right away; clients also apply it when the synced stage changes.
        applyPhaseAttributes(clamped, true);
        this.m_6210_();
    }

    private void applyPhaseAttributes(int stage, boolean heal) {
        // Max health is set before healing so the heal fills the new maximum. Mid and terminal
        // forms drop their target, stop pathing and zero motion. Resetting lastBarStage makes
        // updateBossEvent rewrite the bar title.
        BossPhase phase = BossPhase.formForStage(stage);
        if (this.m_21051_(Attributes.f_22276_) != null) {
            this.m_21051_(Attributes.f_22276_).m_22100_(phase.maxHealth());
        }
        applyMovementAttributes(phase);
        if (heal) {
            this.m_21153_(this.m_21233_());
        }
        applyFlight(phase);
        if (BossPhase.isMidForm(stage) || phase.isTerminal()) {
            this.m_6710_(null);
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
        }
        this.lastBarStage = Integer.MIN_VALUE;
        this.updateBossEvent();
    }

    /**
     * Sets ground movement + melee damage for the given form without touching health
     * or flight. Speed is divided by {@link #MELEE_SPEED} (MeleeAttackGoal's
     * follow speed) so the effective ground speed equals the form's move speed.
     */
    private void applyMovementAttributes(BossPhase phase) {
        // Example: a form speed of 0.39 gives 0.39 / 1.3 = 0.3 stored in both speed attributes,
        // and the melee goal's 1.3 factor brings it back to 0.39.
        double effective = phase.moveSpeed() / MELEE_SPEED;
        if (this.m_21051_(Attributes.f_22279_) != null) {
            this.m_21051_(Attributes.f_22279_).m_22100_(effective);
        }
        if (this.m_21051_(Attributes.f_22280_) != null) {
            this.m_21051_(Attributes.f_22280_).m_22100_(effective);
        }
        if (this.m_21051_(Attributes.f_22281_) != null) {
            this.m_21051_(Attributes.f_22281_).m_22100_(phase.attackDamage());
        }
    }

    private void applyFlight(BossPhase phase) {
        // Replaces controllers only when their type does not match, so repeated calls keep the
        // existing instances and any path in progress.
        boolean flying = phase.flying();
        if (this.m_20068_() != flying) {
            this.m_20242_(flying);
        }
        if (flying) {
            if (!(this.f_21342_ instanceof FlyingMoveControl)) {
                this.f_21342_ = new FlyingMoveControl(this, 20, true);
            }
            if (!(this.f_21344_ instanceof FlyingPathNavigation)) {
                this.f_21344_ = new FlyingPathNavigation(this, this.m_9236_());
            }
        } else {
            // FlyingMoveControl is itself a MoveControl, so its own check is needed to swap a
            // flying controller for a plain ground one.
            if (this.f_21342_ instanceof FlyingMoveControl || !(this.f_21342_ instanceof MoveControl)) {
                this.f_21342_ = new MoveControl(this);
            }
            if (!(this.f_21344_ instanceof GroundPathNavigation)) {
                this.f_21344_ = new GroundPathNavigation(this, this.m_9236_());
            }
        }
    }

    @Override
    protected void m_8099_() {
        // Melee attacks outrank village wandering. The second target goal looks for players only
        // while the current form fights, and the predicate is evaluated on each search.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, MELEE_SPEED, true));
        this.f_21345_.m_25352_(2, new BossVillageWanderGoal(this));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(0, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                living -> getPhase().fight()));
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Initial navigation is flying to match the constructor's flying controller; applyFlight
        // replaces it when a walking form is applied.
        return new FlyingPathNavigation(this, level);
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21643_;
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return true;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public int m_213860_() {
        return 100;
    }

    @Override
    public void m_8119_() {
        // Order matters: the base tick runs first; a dying boss only advances its scream and
        // villager restoration on the server, and clients stop after the base tick.
        super.m_8119_();
        if (m_21224_()) {
            if (!this.m_9236_().f_46443_) {
                tickDeathScream();
                restoreVillagerAfterDeath();
            }
            return;
        }
        if (this.m_9236_().f_46443_) {
            return;
        }
        // The soul rise runs independently and does not return, so it overlays whatever the boss
        // does this tick.
        if (this.soulRiseTicks > 0) {
            tickSoulRise();
        }
        // The real finale owns the whole tick, while the looping showcase falls through so the
        // boss keeps transforming and roaming during it.
        if (isFinaleActive()) {
            tickFinale();
            if (!this.finaleLoop) {
                return;
            }
        }
        if (isAscending()) {
            tickAscension();
            return;
        }
        // Safety net: a mid-form left without a follow-up transform gets one queued.
        if (BossPhase.isMidForm(getStage()) && !isTransforming() && this.transformQueue.isEmpty()) {
            int next = BossPhase.nextStage(getStage());
            if (next >= 0) {
                this.transformQueue.add(next);
                // Uses the same 30-tick delay a finished mid-form gets in tickTransformation.
                this.transformCooldown = 30;
                this.f_19804_.m_135381_(DATA_TRANSFORMING, true);
            }
        }
        // The home is set lazily here so a boss spawned without one anchors to where it first
        // ticks.
        if (this.home == null) {
            this.home = this.m_20183_();
        }
        // At most one of transformation, conversation or roaming runs per tick, with
        // transformation first; motion is zeroed so the boss holds still during the cinematic.
        if (isTransforming()) {
            this.m_20256_(Vec3.f_82478_);
            tickTransformation();
        } else if (isTalking()) {
            tickTalking();
        } else {
            tickVillageLife();
        }
        // Ambient effects and the bar update run after the state branch, so they see the state it
        // left behind.
        tickAmbientSouls();
        tickFlightParticles();
        updateBossEvent();
    }

    private void tickTransformation() {
        // Example with a 40-tick cinematic: transformHalf is 20, particles appear whenever the
        // remaining count is a multiple of 5, the stage is applied when 20 ticks remain, and the
        // follow-up logic runs when 0 remain.
        if (this.transformTicks > 0) {
            this.transformTicks--;
            if (this.transformTicks % 5 == 0) {
                spawnTransformParticles(BossPhase.formForStage(this.pendingStage), 14);
            }
            if (!this.stageApplied && this.transformTicks <= this.transformHalf) {
                applyPendingStage();
            }
            if (this.transformTicks == 0) {
                if (!this.stageApplied) {
                    applyPendingStage();
                }
                // For stage 6 the showcase started at the midpoint is stopped here, so it lasts
                // only for the second half of that cinematic.
                stopFinaleShowcase();
                if (BossPhase.isMidForm(this.pendingStage)) {
                    int next = BossPhase.nextStage(this.pendingStage);
                    if (next >= 0) {
                        this.transformQueue.add(next);
                    }
                    this.transformCooldown = 30;
                } else {
                    this.transformCooldown = 20;
                }
            }
            return;
        }
        // Between cinematics the cooldown counts down only while stages wait in the queue;
        // startNextTransform then clears the flag itself if the queue turns out to be empty.
        if (!this.transformQueue.isEmpty()) {
            if (--this.transformCooldown <= 0) {
                startNextTransform();
            }
            return;
        }
        // Reached only with no cinematic running and nothing queued, ending the transforming
        // state.
        this.f_19804_.m_135381_(DATA_TRANSFORMING, false);
    }

    private void tickTalking() {
        if (this.talkTicks > 0) {
            this.talkTicks--;
        }
        // The conversation ends when the player is gone or dead, the timer runs out, or the player
        // is over 32 blocks away (1024 squared).
        Player player = this.talkPlayer == null ? null : this.m_9236_().m_46003_(this.talkPlayer);
        if (player == null || !player.m_6084_() || this.talkTicks <= 0 || player.m_20280_(this) > 32.0 * 32.0) {
            stopTalking(this.talkPlayer);
            return;
        }
        // The target height never drops below the current height, so the boss rises at 0.08 per
        // tick to 3 blocks above the player but never descends while talking.
        double targetY = Math.max(this.m_20186_(), player.m_20186_() + 3.0);
        if (this.m_20186_() < targetY - 0.15) {
            this.m_20334_(0.0D, 0.08D, 0.0D);
        } else {
            // Gentle hover so it doesn't sit rigidly at the same height.
            this.m_20334_(0.0D, Math.sin(this.f_19797_ * 0.12) * 0.012, 0.0D);
        }
        this.m_21563_().m_24960_(player, 40.0F, 40.0F);
        // Talk particles every 8 ticks and an ambient sound every 100 ticks.
        if (this.f_19797_ % 8 == 0) {
            spawnTalkParticles();
        }
        if (this.f_19797_ % 100 == 0) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12503_, SoundSource.NEUTRAL, 0.8F, 1.15F);
        }
    }

    private void tickVillageLife() {
        // Roaming runs only in flying forms; walking forms are left to their goals.
        if (!getPhase().flying()) {
            return;
        }
        // A living target cancels any excursion or return flight so combat takes over.
        if (this.m_5448_() != null && this.m_5448_().m_6084_()) {
            if (this.leaveTicks > 0 || this.returningHome) {
                this.leaveTicks = 0;
                this.returningHome = false;
                this.leaveTarget = null;
            }
            return;
        }
        // Excursion: flies at 0.38 blocks per tick toward leaveTarget until within 3 blocks (9
        // squared) or 600 ticks pass, then switches to flying home.
        if (this.leaveTicks > 0) {
            this.leaveTicks--;
            // After a reload leaveTicks can be above 0 with no target, since the target is not
            // saved; the excursion simply ends.
            if (this.leaveTarget == null) {
                this.leaveTicks = 0;
                return;
            }
            Vec3 delta = this.leaveTarget.m_82546_(this.m_20182_());
            if (delta.m_82556_() < 9.0 || this.leaveTicks == 0) {
                this.leaveTicks = 0;
                this.returningHome = true;
                this.leaveTarget = homeTarget();
                return;
            }
            Vec3 dir = delta.m_82541_();
            this.m_20256_(dir.m_82490_(0.38));
            this.m_21563_().m_24946_(this.leaveTarget.f_82479_, this.leaveTarget.f_82480_, this.leaveTarget.f_82481_);
            return;
        }
        // Return leg: flies at 0.32 blocks per tick to homeTarget and, once within 4 blocks (16
        // squared), rerolls the cooldown to 1200..2399 ticks.
        if (this.returningHome) {
            Vec3 target = homeTarget();
            if (this.m_20182_().m_82557_(target) < 16.0) {
                this.returningHome = false;
                this.leaveTarget = null;
                this.leaveCooldown = 1200 + this.f_19796_.m_188503_(1200);
                return;
            }
            this.m_20256_(target.m_82546_(this.m_20182_()).m_82541_().m_82490_(0.32));
            this.m_21563_().m_24946_(target.f_82479_, target.f_82480_, target.f_82481_);
            return;
        }
        // When the cooldown expires it is rerolled first, then the configured chance decides
        // whether an excursion starts; a failed roll waits for the next full cooldown.
        if (--this.leaveCooldown <= 0) {
            this.leaveCooldown = 1200 + this.f_19796_.m_188503_(1200);
            if (this.f_19796_.m_188501_() < Config.BOSS_LEAVE_CHANCE.get()) {
                this.leaveTarget = pickLeaveTarget();
                if (this.leaveTarget != null) {
                    this.leaveTicks = 600;
                }
            }
        }
    }

    @Nullable
    private Vec3 homeTarget() {
        if (this.home == null) {
            return null;
        }
        double y = this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                this.home.m_123341_(), this.home.m_123343_()) + 5.0;
        return new Vec3(this.home.m_123341_() + 0.5, y, this.home.m_123343_() + 0.5);
    }

    @Nullable
    private Vec3 pickLeaveTarget() {
        if (this.home == null) {
            return null;
        }
        double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
        double distance = 48.0 + this.f_19796_.m_188500_() * 16.0;
        int x = Mth.m_14107_(this.home.m_123341_() + Math.cos(angle) * distance);
        int z = Mth.m_14107_(this.home.m_123343_() + Math.sin(angle) * distance);
        double y = this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 12.0;
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Clients leave damage to the base class; every decision about accepting damage is made on
        // the server.
        if (this.m_9236_().f_46443_) {
            return super.m_6469_(source, amount);
        }
        if (m_213877_()) {
            return false;
        }
        // The boss's own wither skulls never hurt it.
        if (source.m_7640_() instanceof WitherSkull skull && skull.m_19749_() == this) {
            return false;
        }
        // Only damage whose causing entity is a player is accepted; anything else, including
        // damage with no causing entity, is refused.
        if (!(source.m_7639_() instanceof Player player)) {
            return false;
        }
        // The player is recorded for cinematics and as killer even when the damage is then
        // refused.
        addInteracted(player.m_20148_());
        this.bossKiller = player.m_20148_();
        if (isTransforming()) {
            return false;
        }
        if (BossPhase.isMidForm(getStage())) {
            // Mid forms can't be killed: damage is capped to leave 1 health. Example: health 5 and
            // a hit of 10 deal 4; at health 1 the cap is 0 and the hit is refused.
            float capped = Math.min(amount, this.m_21223_() - 1.0F);
            if (capped <= 0.0F) {
                return false;
            }
            return super.m_6469_(source, capped);
        }
        if (isFinaleActive() || isAscending()) {
            return false;
        }
        int stage = getStage();
        // Each stage's trigger decides what a hit does: FIRST_HIT transforms at once without
        // taking damage, DEFEAT transforms on a killing blow, and THRESHOLD transforms when health
        // would reach 10% of max.
        switch (BossPhase.triggerFor(stage)) {
            case FIRST_HIT -> {
                if (this.m_21223_() - amount <= 0.0F) {
                    // Never die on the first hit; every entry stage must be triggerable.
                    this.m_21153_(1.0F);
                }
                beginTransformSequence(BossPhase.nextStage(stage));
                return false;
            }
            case DEFEAT -> {
                if (this.m_21223_() - amount <= 0.0F) {
                    defeatIntoNextForm(stage);
                    return false;
                }
                // Not a killing blow yet: take the damage normally.
                return super.m_6469_(source, amount);
            }
            case THRESHOLD -> {
                // Example: max 200 gives a threshold of 20; at health 30 a hit of 15 would leave
                // 15, so health is set to 20 and the next stage begins. A smaller hit leaves the
                // switch and is taken normally.
                float threshold = this.m_21233_() * 0.1F;
                if (this.m_21223_() - amount <= threshold) {
                    this.m_21153_(threshold);
                    beginTransformSequence(BossPhase.nextStage(stage));
                    return false;
                }
            }
            default -> {
            }
        }
        // Damage that got this far is applied normally, and a fighting form then targets the
        // attacker.
        boolean damaged = super.m_6469_(source, amount);
        if (damaged && getPhase().fight()) {
            this.m_6710_(player);
        }
        return damaged;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Transformation, finale and ascension make the boss invulnerable on top of the base class
        // checks.
        return isTransforming() || isFinaleActive() || isAscending() || super.m_6673_(source);
    }

    private void defeatIntoNextForm(int stage) {
        // Health is set to 1 before the next stage starts; the new form's full heal comes later
        // when setStage applies it.
        this.m_21153_(1.0F);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                this.m_5592_(), SoundSource.HOSTILE, 2.0F, 0.9F);
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        beginTransformSequence(BossPhase.nextStage(stage));
    }

    private void beginTransformSequence(int next) {
        // Rejects stages outside 0..6 and any stage not above the current one, so a -1 from
        // nextStage or a repeat trigger within the same stage does nothing.
        if (next < 0 || next > 6 || next <= getStage()) {
            return;
        }
        stopFinaleShowcase();
        // Cancels any pending sonic boom and replaces the queue, so only this transformation and
        // the follow-ups its mid-forms add will play.
        this.wardenCharge = 0;
        this.wardenChargeTarget = null;
        this.transformQueue.clear();
        this.transformQueue.add(next);
        this.transformCooldown = 0;
        this.transformTicks = 0;
        this.f_19804_.m_135381_(DATA_TRANSFORMING, true);
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        startNextTransform();
    }

    private void applyPendingStage() {
        // The flag is set first so the midpoint and end checks in tickTransformation can't apply
        // the stage twice; reaching stage 6 starts the looping showcase.
        this.stageApplied = true;
        setStage(this.pendingStage);
        playTransformEnd(this.pendingStage);
        if (this.pendingStage >= 6) {
            startFinaleShowcase();
        }
    }

    private void startNextTransform() {
        // An empty queue just ends the transforming state. Otherwise the pending stage, its
        // duration and the midpoint are set, and the cinematic, sound, particles and bar title all
        // refer to the coming stage.
        Integer next = this.transformQueue.poll();
        if (next == null) {
            this.f_19804_.m_135381_(DATA_TRANSFORMING, false);
            return;
        }
        this.pendingStage = next;
        BossPhase phase = BossPhase.formForStage(next);
        this.transformTicks = phase.cinematicTicks();
        this.transformHalf = Math.max(1, this.transformTicks / 2);
        this.stageApplied = false;
        this.f_19804_.m_135381_(DATA_TRANSFORMING, true);
        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();
        sendCinematic(next, phase.cinematicTicks());
        playTransformStart(next);
        spawnTransformParticles(phase, 60);
        // The title switches to the coming stage now; updateBossEvent skips renaming back while
        // lastBarStage equals pendingStage.
        updateBossBarName(next);
    }

    private void sendCinematic(int stage, int durationTicks) {
        // Disabled by config, and only on a server level.
        if (!Config.BOSS_CINEMATIC.get()) {
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        double radius = Config.BOSS_CINEMATIC_RADIUS.get();
        double radiusSq = radius * radius;
        // Only players who have interacted with the boss see the cinematic.
        List<ServerPlayer> eligible = new ArrayList<>();
        // Eligible players are gathered first and then each is sent a packet with the entity id,
        // stage and duration. Players matching the m_5833_ check are skipped, as are players
        // outside the configured radius.
        for (ServerPlayer player : server.m_6907_()) {
            if (player.m_5833_() || player.m_20280_(this) > radiusSq) {
                continue;
            }
            if (!this.interacted.contains(player.m_20148_())) {
                continue;
            }
            eligible.add(player);
        }
        for (ServerPlayer player : eligible) {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BossCinematicPacket(this.m_19879_(), stage, durationTicks));
        }
    }

    private void playTransformStart(int stage) {
        BossPhase phase = BossPhase.formForStage(stage);
        // Each combat form has its own start sound at volume 3; other forms share a default. The
        // wither form adds a second lower sound, and terminal forms a softer neutral one.
        SoundEvent sound = switch (phase) {
            case GOLEM -> SoundEvents.f_12009_;
            case WITHER -> SoundEvents.f_12563_;
            case WARDEN -> SoundEvents.f_215769_;
            case FINAL -> SoundEvents.f_11736_;
            default -> SoundEvents.f_12504_;
        };
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                sound, SoundSource.HOSTILE, 3.0F, 1.0F);
        if (phase == BossPhase.WITHER) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12554_, SoundSource.HOSTILE, 2.0F, 0.7F);
        } else if (phase.isTerminal()) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12513_, SoundSource.NEUTRAL, 1.6F, 1.1F);
        }
    }

    private void playTransformEnd(int stage) {
        BossPhase phase = BossPhase.formForStage(stage);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 1.0F);
        if (this.m_9236_() instanceof ServerLevel server) {
            // The reveal effects centre at half the hitbox height, which by now belongs to the new
            // form because setStage has already resized it.
            double cy = this.m_20186_() + this.m_20206_() * 0.5;
            // The reveal: a bright flash, then the form burst outward.
            server.m_8767_(ParticleTypes.f_123812_, this.m_20185_(), cy, this.m_20189_(), 2, 0.6, 0.6, 0.6, 0.0);
            server.m_8767_(phase.primaryParticle(), this.m_20185_(), cy, this.m_20189_(), 90, 1.4, 1.9, 1.4, 0.06);
            server.m_8767_(phase.secondaryParticle(), this.m_20185_(), cy, this.m_20189_(), 45, 1.1, 1.5, 1.1, 0.1);
            server.m_8767_(phase.primaryParticle(), this.m_20185_(), this.m_20186_() + 0.15, this.m_20189_(), 40, 1.8, 0.05, 1.8, 0.0);
        }
        spawnTransformParticles(phase, 80);
    }

    private void spawnTransformParticles(BossPhase phase, int count) {
        if (this.m_9236_() instanceof ServerLevel server) {
            // The secondary burst is half the primary count with a floor of 6: a count of 14 gives
            // 7, a count of 10 gives 6.
            server.m_8767_(phase.primaryParticle(), this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(),
                    count, 1.3, 1.8, 1.3, 0.02);
            server.m_8767_(phase.secondaryParticle(), this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.6, this.m_20189_(),
                    Math.max(6, count / 2), 1.0, 1.2, 1.0, 0.05);
        }
    }

    private void spawnTalkParticles() {
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.7, this.m_20189_(),
                    2, 0.4, 0.4, 0.4, 0.01);
        }
    }

    /**
     * Streams a short particle trail from both wing tips while flying fast.
     * Server-side, gated by the phase, state and horizontal speed.
     */
    private void tickFlightParticles() {
        // Trails exist only on the server while a flying form moves fast and is not transforming,
        // talking or in a finale; otherwise both trails are cleared so a later trail does not join
        // old points.
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        BossPhase phase = getPhase();
        boolean fast = phase.flying() && !isTransforming() && !isTalking() && !isFinaleActive()
                && this.m_20184_().m_165925_() > FAST_TRAIL_SQR;
        if (!fast) {
            this.leftTrail.clear();
            this.rightTrail.clear();
            return;
        }
        // The body yaw in radians places two points 1.05 blocks on opposite sides of the body at
        // 62% of its height.
        double yaw = this.f_20883_ * Mth.f_14074_;
        double side = 1.05D;
        double wingY = this.m_20186_() + this.m_20206_() * 0.62D;
        Vec3 left = new Vec3(this.m_20185_() + Math.cos(yaw) * side, wingY, this.m_20189_() + Math.sin(yaw) * side);
        Vec3 right = new Vec3(this.m_20185_() - Math.cos(yaw) * side, wingY, this.m_20189_() - Math.sin(yaw) * side);
        appendTrail(this.leftTrail, left);
        appendTrail(this.rightTrail, right);
        emitTrail(server, this.leftTrail);
        emitTrail(server, this.rightTrail);
    }

    private static void appendTrail(Deque<Vec3> trail, Vec3 point) {
        // Points are added at the front, and the oldest are dropped while more than two remain and
        // the trail spans over 3 blocks, so at least two points always stay.
        trail.addFirst(point);
        while (trail.size() > 2 && trail.peekFirst().m_82554_(trail.peekLast()) > TRAIL_LENGTH) {
            trail.removeLast();
        }
    }

    private static void emitTrail(ServerLevel server, Deque<Vec3> trail) {
        int i = 0;
        for (Vec3 p : trail) {
            // Emits every other point starting with the newest, halving the particle count.
            if ((i++ & 1) == 0) {
                server.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /** Occasional soft soul wisps and a faint cry while in the villager form. */
    private void tickAmbientSouls() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Runs only for forms drawn with the villager model, and not during transformations or
        // conversations.
        if (!getPhase().usesVillagerModel() || isTransforming() || isTalking()) {
            return;
        }
        // Per tick there is a 1 in 150 chance of one soft sound and 1 in 260 of another; a wisp
        // appears every 6 ticks within ±0.45 blocks horizontally.
        if (this.f_19796_.m_188503_(150) == 0) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12404_, SoundSource.AMBIENT, 0.3F, 1.55F);
        }
        if (this.f_19796_.m_188503_(260) == 0) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12499_, SoundSource.AMBIENT, 0.16F, 1.85F);
        }
        if (this.f_19797_ % 6 == 0) {
            double px = this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.9;
            double py = this.m_20186_() + this.f_19796_.m_188500_() * this.m_20206_() * 0.8;
            double pz = this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.9;
            server.m_8767_(ParticleTypes.f_123746_, px, py, pz, 1, 0.0, 0.01, 0.0, 0.002);
        }
    }

    private void startFinale() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // finaleDone is set before anything else so a later death can't restart the finale. The
        // real finale uses 3-tick forms with powers, drops the target and any excursion, and pins
        // health at 20% of max.
        this.finaleDone = true;
        this.finaleLoop = false;
        this.finaleIndex = 0;
        this.finaleFormTicks = FINALE_FORM_TICKS;
        this.f_19804_.m_135381_(DATA_FINALE, true);
        this.f_19804_.m_135381_(DATA_FINALE_FORM, 0);
        this.f_19804_.m_135381_(DATA_ASCEND, 0);
        this.soulCryTicks = 0;
        this.m_21153_(this.m_21233_() * FINALE_HEALTH);
        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();
        this.m_6710_(null);
        this.leaveTicks = 0;
        this.returningHome = false;
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_11736_, SoundSource.HOSTILE, 4.0F, 0.65F);
        announceFinale();
        beginFinaleForm(server, BossFinale.byIndex(0), true);
    }

    private void startFinaleShowcase() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // The showcase starts only before the real finale has happened; it loops 2-tick forms
        // without using their powers.
        if (this.finaleDone) {
            return;
        }
        this.finaleLoop = true;
        this.finaleIndex = 0;
        this.finaleFormTicks = FINALE_SHOWCASE_FORM_TICKS;
        this.soulCryTicks = 0;
        this.f_19804_.m_135381_(DATA_FINALE, true);
        this.f_19804_.m_135381_(DATA_FINALE_FORM, 0);
        beginFinaleForm(server, BossFinale.byIndex(0), false);
    }

    private void stopFinaleShowcase() {
        // Only the looping showcase is stopped; a real finale in progress is left running.
        if (!this.finaleLoop) {
            return;
        }
        this.finaleLoop = false;
        this.finaleIndex = -1;
        this.finaleFormTicks = 0;
        this.f_19804_.m_135381_(DATA_FINALE, false);
        this.f_19804_.m_135381_(DATA_FINALE_FORM, -1);
    }

    private void tickFinale() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Motion and pathing are cleared each tick so the boss stays in place; only the real
        // finale keeps resetting health to its 20% level.
        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();
        if (!this.finaleLoop) {
            this.m_21153_(this.m_21233_() * FINALE_HEALTH);
        }
        this.soulCryTicks++;
        if (this.soulCryTicks % 10 == 0) {
            // Cries every 10 ticks, louder as the finale advances. Example with 4 forms at index
            // 1: (1 + 1) / 4 × 0.75 = 0.375 passed to playSoulCry.
            float progress = (float) (this.finaleIndex + 1) / BossFinale.count();
            playSoulCry(server, progress * 0.75F);
        }
        if (--this.finaleFormTicks > 0) {
            return;
        }
        // After the last form the real finale moves to the ascension, while the showcase wraps to
        // index 0 and keeps looping.
        int next = this.finaleIndex + 1;
        if (next >= BossFinale.count()) {
            if (!this.finaleLoop) {
                beginAscension();
                return;
            }
            next = 0;
        }
        this.finaleIndex = next;
        this.finaleFormTicks = this.finaleLoop ? FINALE_SHOWCASE_FORM_TICKS : FINALE_FORM_TICKS;
        this.f_19804_.m_135381_(DATA_FINALE_FORM, next);
        beginFinaleForm(server, BossFinale.byIndex(next), !this.finaleLoop);
    }

    private void beginFinaleForm(ServerLevel server, BossFinale form, boolean usePower) {
        // Every form change gets the same burst and sound; only the real finale passes true and
        // uses the form's power.
        server.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(),
                16, 0.6, 0.9, 0.6, 0.02);
        server.m_8767_(ParticleTypes.f_175830_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.6, this.m_20189_(),
                10, 0.5, 0.8, 0.5, 0.06);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_12052_, SoundSource.HOSTILE, 1.1F, 1.7F);
        if (!usePower) {
            return;
        }
        // Picks the nearest player within 32 blocks; a player matching either exclusion check
        // becomes null, and act still runs with a null target.
        Player target = server.m_45930_(this, FINALE_RANGE);
        if (target != null && (target.m_5833_() || target.m_7500_())) {
            target = null;
        }
        form.act(this, server, target);
    }

    /** Starts the soul rise effect, fluttering and fading upward. */
    public void beginSoulRise() {
        // Only resets the timers; the effect itself plays out in tickSoulRise over the next 80
        // ticks.
        this.soulRiseTicks = SOUL_RISE_TICKS;
        this.soulRiseAge = 0;
    }

    private void tickSoulRise() {
        // On a client the effect is dropped at once, since all of its particles and sounds come
        // from the server.
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            this.soulRiseTicks = 0;
            return;
        }
        this.soulRiseAge++;
        // The soul climbs 3.6 blocks over 80 ticks. Example at age 40: progress 0.5 puts it 1.8
        // blocks above the base.
        float progress = Mth.m_14036_(this.soulRiseAge / (float) SOUL_RISE_TICKS, 0.0F, 1.0F);
        double cx = this.m_20185_();
        double cz = this.m_20189_();
        double baseY = this.m_20186_() + this.m_20206_() * 0.55;
        double y = baseY + 3.6 * progress;
        // The soul itself: a dense burst at first, then a thin column as it rises.
        server.m_8767_(ParticleTypes.f_123746_, cx, y, cz,
                this.soulRiseAge == 1 ? 34 : 2, 0.3, 0.1, 0.3, 0.004);
        // Every 3 ticks a pair of particles on opposite sides circles at 0.45 radians per age
        // tick; every 16 ticks a sound plays whose pitch rises from 1.15 toward 1.4.
        if (this.soulRiseAge % 3 == 0) {
            double angle = this.soulRiseAge * 0.45;
            server.m_8767_(ParticleTypes.f_123746_,
                    cx + Math.cos(angle) * 0.4, y, cz + Math.sin(angle) * 0.4, 1, 0.02, 0.01, 0.02, 0.0);
            server.m_8767_(ParticleTypes.f_123810_,
                    cx + Math.cos(angle + Math.PI) * 0.3, y, cz + Math.sin(angle + Math.PI) * 0.3, 1, 0.02, 0.01, 0.02, 0.0);
        }
        if (this.soulRiseAge == 1) {
            server.m_8767_(ParticleTypes.f_123767_, cx, baseY, cz, 28, 0.55, 0.85, 0.55, 0.1);
            this.m_9236_().m_6263_(null, cx, baseY, cz,
                    SoundEvents.f_12404_, SoundSource.HOSTILE, 1.6F, 0.9F);
        }
        if (this.soulRiseAge % 16 == 0) {
            this.m_9236_().m_6263_(null, cx, y, cz,
                    SoundEvents.f_12404_, SoundSource.AMBIENT, 0.9F, 1.15F + 0.25F * progress);
        }
        // On the last tick a final burst and a high cry end the effect.
        if (--this.soulRiseTicks <= 0) {
            server.m_8767_(ParticleTypes.f_123746_, cx, y + 0.3, cz, 30, 0.55, 0.45, 0.55, 0.02);
            server.m_8767_(ParticleTypes.f_123810_, cx, y + 0.3, cz, 14, 0.45, 0.35, 0.45, 0.02);
            this.m_9236_().m_6263_(null, cx, y, cz,
                    SoundEvents.f_12404_, SoundSource.AMBIENT, 1.5F, 1.7F);
        }
    }

    private void beginAscension() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Ends the finale display and starts the 60-tick countdown from the current position, with
        // gravity off and health pinned; the origin is kept for placing the villager afterwards.
        this.f_19804_.m_135381_(DATA_FINALE, false);
        this.f_19804_.m_135381_(DATA_FINALE_FORM, -1);
        this.finaleIndex = -1;
        this.ascendOrigin = this.m_20182_();
        this.f_19804_.m_135381_(DATA_ASCEND, ASCEND_TICKS);
        this.m_21153_(this.m_21233_() * FINALE_HEALTH);
        this.m_20242_(true);
        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();
        this.m_6710_(null);
        this.leaveTicks = 0;
        this.returningHome = false;
        double cy = this.m_20186_() + this.m_20206_() * 0.5;
        server.m_8767_(ParticleTypes.f_123767_, this.m_20185_(), cy, this.m_20189_(), 40, 0.7, 1.0, 0.7, 0.15);
        server.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), cy, this.m_20189_(), 32, 0.6, 0.9, 0.6, 0.03);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_12513_, SoundSource.NEUTRAL, 2.5F, 0.85F);
        playSoulCry(server, 0.75F);
    }

    private void tickAscension() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // A counter already at 0 means the ascension has ended, so it finishes at once.
        int remaining = this.f_19804_.m_135370_(DATA_ASCEND);
        if (remaining <= 0) {
            finishAscension(server);
            return;
        }
        // Progress runs from 1/60 on the first tick to 1 on the last, so the upward speed grows
        // from about 0.047 to 0.16 blocks per tick.
        float progress = 1.0F - (remaining - 1) / (float) ASCEND_TICKS;
        this.m_21153_(this.m_21233_() * FINALE_HEALTH);
        this.m_21573_().m_26573_();
        this.m_6710_(null);
        // Rise steadily, faster as the climb progresses.
        this.f_20916_ = 0;
        this.m_20334_(0.0, 0.045 + 0.115 * progress, 0.0);
        double cy = this.m_20186_() + this.m_20206_() * 0.5;
        server.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), cy, this.m_20189_(), 6, 0.35, 0.6, 0.35, 0.008);
        server.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), cy, this.m_20189_(), 3, 0.3, 0.5, 0.3, 0.004);
        // An extra particle stream joins after 35% of the climb; cries come every 6 shared cry
        // ticks and get louder.
        if (progress > 0.35F) {
            server.m_8767_(ParticleTypes.f_123745_, this.m_20185_(), cy, this.m_20189_(), 3, 0.25, 0.45, 0.25, 0.01);
        }
        this.soulCryTicks++;
        if (this.soulCryTicks % 6 == 0) {
            playSoulCry(server, 0.75F + 0.25F * progress);
        }
        // The counter is decremented here, and the boss finishes in the same tick it reaches 0
        // instead of waiting a tick.
        this.f_19804_.m_135381_(DATA_ASCEND, remaining - 1);
        if (remaining - 1 <= 0) {
            finishAscension(server);
        }
    }

    private void finishAscension(ServerLevel server) {
        // Works from the recorded origin so the villager lands on the ground where the ascension
        // began, not under the raised boss.
        Vec3 at = this.ascendOrigin != null ? this.ascendOrigin : this.m_20182_();
        int bx = Mth.m_14107_(at.f_82479_);
        int bz = Mth.m_14107_(at.f_82481_);
        double groundY = server.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        this.f_19804_.m_135381_(DATA_ASCEND, 0);
        server.m_8767_(ParticleTypes.f_123767_, at.f_82479_, groundY + 1.0, at.f_82481_, 70, 0.8, 1.2, 0.8, 0.2);
        server.m_8767_(ParticleTypes.f_123746_, at.f_82479_, groundY + 0.8, at.f_82481_, 48, 0.7, 1.0, 0.7, 0.04);
        server.m_8767_(ParticleTypes.f_123810_, at.f_82479_, groundY + 1.2, at.f_82481_, 24, 0.5, 1.0, 0.5, 0.03);
        this.m_9236_().m_6263_(null, at.f_82479_, groundY, at.f_82481_,
                SoundEvents.f_12404_, SoundSource.HOSTILE, 4.0F, 1.3F);
        // villagerRestored is set first so the death path doesn't spawn a second villager.
        // finaleDone is already true, so the m_6667_ override takes its ordinary branch before the
        // entity is discarded.
        this.villagerRestored = true;
        spawnVillagerAt(server, at.f_82479_, groundY, at.f_82481_);
        this.m_6034_(at.f_82479_, groundY, at.f_82481_);
        this.m_6667_(this.m_269291_().m_269264_());
        this.m_146870_();
    }

    private void playSoulCry(ServerLevel server, float progress) {
        // Example at progress 0.5: volume 1.4 + 1.4 = 2.8, pitch 0.65 + 0.425 = 1.075. The sound
        // changes every 6 ticks of soulCryTicks: 12 gives 2 % 3 = 2, the third sound.
        float p = Mth.m_14036_(progress, 0.0F, 1.0F);
        float volume = 1.4F + 2.8F * p;
        float pitch = 0.65F + 0.85F * p;
        SoundEvent sound = switch ((this.soulCryTicks / 6) % 3) {
            case 0 -> SoundEvents.f_12404_;
            case 1 -> SoundEvents.f_11922_;
            default -> SoundEvents.f_11850_;
        };
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                sound, SoundSource.HOSTILE, volume, pitch);
        server.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.6, this.m_20189_(),
                4, 0.3, 0.5, 0.3, 0.01);
    }

    private void announceFinale() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Component message = Component.m_237115_("morph.boss.message.finale");
        // Sends the finale message to each player within 48 blocks who doesn't match the m_5833_
        // check.
        for (ServerPlayer player : server.m_6907_()) {
            if (!player.m_5833_() && player.m_20280_(this) <= 48.0 * 48.0) {
                player.m_5661_(message, false);
            }
        }
    }

    public boolean isFinaleActive() {
        return this.f_19804_.m_135370_(DATA_FINALE);
    }

    public boolean isAscending() {
        return this.f_19804_.m_135370_(DATA_ASCEND) > 0;
    }

    /** 0..1 through the ascension, interpolated with the render partial tick. */
    public float getAscendProgress(float partialTick) {
        // Adds the partial tick to the synced count for smooth rendering. Example: remaining 30 at
        // partial 0.5 gives 1 - 29.5 / 60 ≈ 0.508; 0 when not ascending.
        int remaining = this.f_19804_.m_135370_(DATA_ASCEND);
        if (remaining <= 0) {
            return 0.0F;
        }
        float value = 1.0F - (remaining - partialTick) / (float) ASCEND_TICKS;
        return Mth.m_14036_(value, 0.0F, 1.0F);
    }

    @Nullable
    public BossFinale getFinaleForm() {
        // Null when no finale runs or the synced index is outside the form count, such as the -1
        // left by stopFinaleShowcase.
        if (!isFinaleActive()) {
            return null;
        }
        int index = this.f_19804_.m_135370_(DATA_FINALE_FORM);
        if (index < 0 || index >= BossFinale.count()) {
            return null;
        }
        return BossFinale.byIndex(index);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The extra throw happens only when the base melee hit lands and the form is the golem.
        // throwTarget normalises the raw offset, so the distance to the target does not change the
        // throw strength.
        boolean hit = super.m_7327_(target);
        if (hit && getPhase() == BossPhase.GOLEM && target instanceof LivingEntity living) {
            this.m_6674_(InteractionHand.MAIN_HAND);
            double dx = living.m_20185_() - this.m_20185_();
            double dz = living.m_20189_() - this.m_20189_();
            throwTarget(living, dx, dz, 0.75, 0.85);
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11668_, SoundSource.HOSTILE, 1.0F, 0.7F);
            if (this.m_9236_() instanceof ServerLevel server) {
                server.m_8767_(ParticleTypes.f_123797_, living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(),
                        18, 0.5, 0.5, 0.5, 0.2);
            }
        }
        return hit;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Abilities pause during transformations and conversations; a charging sonic boom then
        // takes over the step until it fires.
        if (isTransforming() || isTalking()) {
            return;
        }
        if (this.wardenCharge > 0) {
            tickWardenCharge();
            return;
        }
        if (this.abilityCooldown > 0) {
            this.abilityCooldown--;
            return;
        }
        LivingEntity target = this.m_5448_();
        // With no live target within 32 blocks, it waits 20 ticks before checking again.
        if (target == null || !target.m_6084_() || target.m_20280_(this) > 32.0 * 32.0) {
            this.abilityCooldown = 20;
            return;
        }
        switch (getPhase()) {
            // The golem slams only within 4 blocks (16 squared), then waits 100 ticks; the wither
            // fires within 40 blocks when m_142582_ passes; the warden starts a charge within 30
            // blocks.
            case GOLEM -> {
                if (target.m_20280_(this) < 16.0) {
                    golemSlam(target);
                    this.abilityCooldown = 100;
                } else {
                    this.abilityCooldown = 20;
                }
            }
            case WITHER -> {
                if (target.m_20280_(this) < 40.0 * 40.0 && this.m_142582_(target)) {
                    shootWitherVolley(target);
                    this.abilityCooldown = WITHER_VOLLEY_COOLDOWN;
                } else {
                    this.abilityCooldown = 15;
                }
            }
            case WARDEN -> {
                if (target.m_20280_(this) < 30.0 * 30.0) {
                    beginWardenCharge(target);
                } else {
                    this.abilityCooldown = 20;
                }
            }
            default -> this.abilityCooldown = 20;
        }
    }

    /** The center head and both side heads fire at the target; the side heads with a slight spread. */
    private void shootWitherVolley(LivingEntity target) {
        // Level event 1024 is broadcast at the boss position before the three skulls are spawned.
        this.m_21563_().m_24960_(target, 40.0F, 40.0F);
        this.m_9236_().m_5898_(null, 1024, this.m_20183_(), 0);
        double tx = target.m_20185_();
        double ty = target.m_20186_() + target.m_20192_() * 0.5;
        double tz = target.m_20189_();
        for (int head = 0; head < 3; head++) {
            double hx = witherHeadX(head);
            double hy = witherHeadY(head);
            double hz = witherHeadZ(head);
            double dx = tx - hx;
            double dy = ty - hy;
            double dz = tz - hz;
            // The side heads get a random offset of up to ±0.9 horizontally and ±0.45 vertically
            // on their aim, while the centre head aims straight.
            if (head > 0) {
                dx += (this.f_19796_.m_188500_() - 0.5) * 1.8;
                dy += (this.f_19796_.m_188500_() - 0.5) * 0.9;
                dz += (this.f_19796_.m_188500_() - 0.5) * 1.8;
            }
            // Each skull is built with its aim offset as direction, then moved to its head
            // position before being added to the world.
            WitherSkull skull = new WitherSkull(this.m_9236_(), this, dx, dy, dz);
            skull.m_20343_(hx, hy, hz);
            this.m_9236_().m_7967_(skull);
        }
    }

    private double witherHeadX(int head) {
        // Head 0 sits 1.2 blocks out along the entity's yaw at 3 blocks high; heads 1 and 2 sit
        // 1.3 blocks out at body yaw and body yaw + 180°, on opposite sides, at 2.2 blocks.
        if (head <= 0) {
            return this.m_20185_() - Mth.m_14031_(this.m_146908_() * Mth.f_14074_) * 1.2;
        }
        float angle = (this.f_20883_ + 180.0F * (head - 1)) * Mth.f_14074_;
        return this.m_20185_() + Mth.m_14089_(angle) * 1.3;
    }

    private double witherHeadY(int head) {
        return head <= 0 ? this.m_20186_() + 3.0 : this.m_20186_() + 2.2;
    }

    private double witherHeadZ(int head) {
        if (head <= 0) {
            return this.m_20189_() + Mth.m_14089_(this.m_146908_() * Mth.f_14074_) * 1.2;
        }
        float angle = (this.f_20883_ + 180.0F * (head - 1)) * Mth.f_14074_;
        return this.m_20189_() + Mth.m_14031_(angle) * 1.3;
    }

    private void golemSlam(LivingEntity target) {
        this.m_6674_(InteractionHand.MAIN_HAND);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_12057_, SoundSource.HOSTILE, 1.8F, 0.7F);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0F, 0.8F);
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + 0.2, this.m_20189_(),
                    1, 0.0, 0.0, 0.0, 0.0);
            double radius = 2.2;
            // A ring of 24 dust points, one every 15°, at 2.2 blocks from the centre.
            for (int i = 0; i < 24; i++) {
                double angle = i * (Math.PI * 2.0 / 24.0);
                server.m_8767_(ParticleTypes.f_123796_,
                        this.m_20185_() + Math.cos(angle) * radius, this.m_20186_() + 0.15,
                        this.m_20189_() + Math.sin(angle) * radius, 1, 0.0, 0.02, 0.0, 0.01);
            }
        }
        // The target is hit first, then any other player inside the boss's box widened by 4.5
        // blocks.
        slamVictim(target);
        for (LivingEntity living : this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(4.5),
                e -> e != this && e != target && e instanceof Player)) {
            slamVictim(living);
        }
    }

    private void slamVictim(LivingEntity victim) {
        // Each victim takes 6 damage and is thrown away from the boss; the 0.001 floor avoids
        // dividing by zero when the victim stands directly over it.
        double dx = victim.m_20185_() - this.m_20185_();
        double dz = victim.m_20189_() - this.m_20189_();
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        victim.m_6469_(this.m_269291_().m_269333_(this), 6.0F);
        throwTarget(victim, dx / len, dz / len, 0.62, 1.05);
    }

    private void throwTarget(LivingEntity victim, double dirX, double dirZ, double horizontal, double vertical) {
        double len = Math.max(0.001, Math.sqrt(dirX * dirX + dirZ * dirZ));
        // Replaces the victim's velocity outright rather than adding to it, using the normalised
        // horizontal direction scaled by the given strengths.
        victim.m_20334_(dirX / len * horizontal, vertical, dirZ / len * horizontal);
        victim.f_19864_ = true; // hurtMarked: force the motion packet to the client
        victim.f_19812_ = true; // hasImpulse
        victim.f_19789_ = 0.0F; // reset accumulated fall distance
    }

    private void beginWardenCharge(LivingEntity target) {
        // Locks in the target and stops moving for 38 ticks; a cooldown is not set here but only
        // when the charge resolves.
        this.wardenCharge = WARDEN_CHARGE_TICKS;
        this.wardenChargeTarget = target;
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        this.m_21563_().m_24960_(target, 90.0F, 90.0F);
        // Clients start the charge animation from this entity event.
        this.m_9236_().m_7605_(this, (byte) 62);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_215772_, SoundSource.HOSTILE, 2.4F, 1.0F);
    }

    private void tickWardenCharge() {
        this.wardenCharge--;
        LivingEntity target = this.wardenChargeTarget;
        if (target != null && target.m_6084_()) {
            this.m_21563_().m_24960_(target, 90.0F, 90.0F);
        }
        this.m_21573_().m_26573_();
        if (this.m_9236_() instanceof ServerLevel server) {
            // Charge goes from 0 to 1 while the radius of the three swirling particles shrinks
            // from 1.6 to 0.7 blocks, spinning at 0.55 radians per tick with 120° between them.
            float charge = 1.0F - this.wardenCharge / (float) WARDEN_CHARGE_TICKS;
            double radius = 1.6 - 0.9 * charge;
            double cy = this.m_20186_() + 1.45;
            double angle = this.f_19797_ * 0.55;
            for (int i = 0; i < 3; i++) {
                double a = angle + i * (Math.PI * 2.0 / 3.0);
                server.m_8767_(ParticleTypes.f_235898_, this.m_20185_() + Math.cos(a) * radius,
                        cy + Math.sin(a * 1.7) * 0.5, this.m_20189_() + Math.sin(a) * radius,
                        1, 0.0, 0.02, 0.0, 0.0);
            }
            if (this.wardenCharge % 6 == 0) {
                server.m_8767_(ParticleTypes.f_123745_, this.m_20185_(), cy, this.m_20189_(),
                        2, 0.35, 0.35, 0.35, 0.0);
            }
        }
        if (this.wardenCharge > 0) {
            return;
        }
        // When the count ends, a 120-tick cooldown is always set, but the beam fires only if the
        // locked target is still alive.
        this.wardenCharge = 0;
        this.abilityCooldown = 120;
        LivingEntity victim = target;
        this.wardenChargeTarget = null;
        if (victim != null && victim.m_6084_()) {
            wardenSonicBoom(victim);
        }
    }

    private void wardenSonicBoom(LivingEntity target) {
        // Casts a 30-block line from the boss's eyes toward the target's eyes and stops it at the
        // first solid block.
        Vec3 start = this.m_146892_();
        Vec3 direction = target.m_146892_().m_82546_(start).m_82541_();
        Vec3 end = start.m_82549_(direction.m_82490_(30.0));
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 beamEnd = hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
        AABB area = new AABB(start, beamEnd).m_82400_(1.2);
        // Every eligible player inside the beam's box widened by 1.2 is hit, not only the target:
        // 12 damage plus two effects lasting 120 and 200 ticks.
        for (Player player : this.m_9236_().m_6443_(Player.class, area,
                p -> !p.m_5833_() && p.m_6084_())) {
            player.m_6469_(this.m_269291_().m_269285_(this), 12.0F);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 120, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 200, 0));
        }
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_215771_, SoundSource.HOSTILE, 2.4F, 1.0F);
        if (this.m_9236_() instanceof ServerLevel server) {
            // About 1.4 particles per block with at least 4 steps. Example: a 30-block beam gives
            // 42 steps, drawn as 43 points including both ends.
            int steps = Math.max(4, (int) (start.m_82554_(beamEnd) * 1.4));
            for (int i = 0; i <= steps; i++) {
                Vec3 p = start.m_165921_(beamEnd, (double) i / steps);
                server.m_8767_(ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            }
            server.m_8767_(ParticleTypes.f_235898_, beamEnd.f_82479_, beamEnd.f_82480_, beamEnd.f_82481_,
                    24, 0.7, 0.7, 0.7, 0.03);
            server.m_8767_(ParticleTypes.f_123813_, beamEnd.f_82479_, beamEnd.f_82480_, beamEnd.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (this.m_9236_().f_46443_) {
            return InteractionResult.PASS;
        }
        // Right-clicking registers the player for cinematics and, on the base stage, opens the
        // dialogue; it always returns PASS, leaving the interaction to other handlers.
        addInteracted(player.m_20148_());
        // The dialogue opens only at stage 0 when the boss is neither transforming nor talking;
        // the packet carries the entity id and the form's accent.
        if (getStage() == 0 && !isTransforming() && !isTalking() && player instanceof ServerPlayer sp) {
            startTalking(sp.m_20148_());
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new BossDialogueOpenPacket(this.m_19879_(), getPhase().accent()));
        }
        return InteractionResult.PASS;
    }

    /** Starts hovering in conversation with the given player for up to a minute. */
    public void startTalking(UUID playerId) {
        // 60 × 20 = 1200 ticks of conversation; stops pathing and motion so the hover starts from
        // rest.
        this.talkPlayer = playerId;
        this.talkTicks = 60 * 20;
        this.f_19804_.m_135381_(DATA_TALKING, true);
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_12509_, SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    public void stopTalking(@Nullable UUID playerId) {
        // A non-null id that differs from the current talker is ignored; a null id always ends the
        // conversation.
        if (playerId != null && this.talkPlayer != null && !this.talkPlayer.equals(playerId)) {
            return;
        }
        this.talkPlayer = null;
        this.talkTicks = 0;
        this.f_19804_.m_135381_(DATA_TALKING, false);
        this.m_20256_(Vec3.f_82478_);
    }

    public void addInteracted(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // Once 64 players are stored, new players are dropped while players already in the set are
        // kept.
        if (this.interacted.size() >= 64 && !this.interacted.contains(playerId)) {
            return;
        }
        this.interacted.add(playerId);
    }

    private void updateBossEvent() {
        BossPhase phase = getPhase();
        // A null phase or colour is tolerated: the update is skipped, or the colour falls back to
        // purple.
        if (phase == null) {
            return;
        }
        BossEvent.BossBarColor color = phase.color();
        if (color == null) {
            color = BossEvent.BossBarColor.PURPLE;
        }

        // Server-side config / phase: decides whether the overlay is shown at all.
        this.bossEvent.m_8321_(Config.BOSS_BOSS_BAR.get() && !phase.isTerminal());
        this.bossEvent.m_6451_(color);
        // Max health is floored at 1 to avoid dividing by zero, and progress is clamped to 0..1.
        this.bossEvent.m_142711_(Mth.m_14036_(this.m_21223_() / Math.max(1F, this.m_21233_()), 0F, 1F));
        // The title is rewritten when the stage changed, unless a transformation is running and
        // the title already shows the pending stage.
        if (this.lastBarStage != getStage() && !(isTransforming() && this.lastBarStage == this.pendingStage)) {
            updateBossBarName(getStage());
        }

        // Progress, colour and stage are also synced explicitly to the players tracking the bar.
        if (!(this.m_9236_() instanceof ServerLevel)) {
            return;
        }
        float progress = Mth.m_14036_(this.m_21223_() / Math.max(1F, this.m_21233_()), 0F, 1F);
        int colorOrdinal = color.ordinal();
        // Throttle: only sync when the progress changed noticeably or every 10 ticks.
        int now = (int) this.m_9236_().m_46467_();
        // Syncs on a change of at least 0.05 or after 10 ticks. Example: going from 0.80 to 0.77
        // within 10 ticks is held back; 0.74 is sent at once.
        boolean progressChanged = Math.abs(progress - this.lastSyncedProgress) >= 0.05F;
        boolean cooldownReady = now - this.lastSyncedTick >= 10;
        if (!progressChanged && !cooldownReady) {
            return;
        }
        this.lastSyncedProgress = progress;
        this.lastSyncedTick = now;
        for (ServerPlayer player : this.bossEvent.m_8324_()) {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BossBarSyncPacket(this.m_20148_(), progress, colorOrdinal, getStage()));
        }
    }

    private void updateBossBarName(int stage) {
        this.lastBarStage = stage;
        // Uses the entity's custom name when it has one, otherwise the default translated name,
        // decorated by the stage's form.
        Component base = this.m_8077_() && this.m_7770_() != null ? this.m_7770_()
                : Component.m_237115_("entity.morphsofpkg.transforming_villager");
        this.bossEvent.m_6456_(BossPhase.formForStage(stage).displayName(base));
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Players are added to the bar only while the config enables it, but they are always
        // removed in m_6452_ and all at once in m_142687_.
        if (Config.BOSS_BOSS_BAR.get()) {
            this.bossEvent.m_6543_(player);
        }
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        this.bossEvent.m_7706_();
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12503_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // The first sound switch gives each combat form its own sound with a default for the
        // others; m_5592_ does the same and is also what defeatIntoNextForm plays.
        return switch (getPhase()) {
            case GOLEM -> SoundEvents.f_12008_;
            case WITHER -> SoundEvents.f_12557_;
            case WARDEN -> SoundEvents.f_215763_;
            default -> SoundEvents.f_12506_;
        };
    }

    @Override
    protected SoundEvent m_5592_() {
        return switch (getPhase()) {
            case GOLEM -> SoundEvents.f_12059_;
            case WITHER -> SoundEvents.f_12556_;
            case WARDEN -> SoundEvents.f_215779_;
            default -> SoundEvents.f_12505_;
        };
    }

    @Override
    protected float m_6121_() {
        return 1.2F;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // At stage 6 the first lethal death starts the finale instead of dying, recording the
        // killer and pinning health; finaleDone and the active checks keep this from happening
        // twice.
        if (!this.m_9236_().f_46443_ && getStage() >= 6 && !this.finaleDone && !isFinaleActive() && !isAscending()) {
            if (source.m_7639_() instanceof Player killer) {
                this.bossKiller = killer.m_20148_();
            }
            this.m_21153_(this.m_21233_() * FINALE_HEALTH);
            startFinale();
            return;
        }
        if (!this.m_9236_().f_46443_) {
            if (source.m_7639_() instanceof Player killer) {
                this.bossKiller = killer.m_20148_();
            }
            // Start the death scream, which builds up over the following ticks.
            this.screamStage = 0;
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12404_, SoundSource.HOSTILE, 2.6F, 0.65F);
        }
        super.m_6667_(source);
    }

    private void tickDeathScream() {
        if (this.screamStage < 0) {
            return;
        }
        // The scream gets louder at death times 4, 8, 12 and 16; the else-if chain advances at
        // most one step per tick.
        int deathTime = this.f_20919_;
        if (this.screamStage == 0 && deathTime >= 4) {
            this.screamStage = 1;
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11922_, SoundSource.HOSTILE, 2.8F, 0.75F);
        } else if (this.screamStage == 1 && deathTime >= 8) {
            this.screamStage = 2;
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11850_, SoundSource.HOSTILE, 3.4F, 0.9F);
        } else if (this.screamStage == 2 && deathTime >= 12) {
            this.screamStage = 3;
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11850_, SoundSource.HOSTILE, 4.0F, 1.05F);
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12404_, SoundSource.HOSTILE, 3.0F, 1.25F);
        } else if (this.screamStage == 3 && deathTime >= 16) {
            this.screamStage = 4;
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11922_, SoundSource.HOSTILE, 4.0F, 1.2F);
        }
    }

    private void restoreVillagerAfterDeath() {
        // Waits until death time reaches 18, after the last scream step at 16, and runs only once.
        if (this.villagerRestored || this.f_20919_ < 18) {
            return;
        }
        this.villagerRestored = true;
        if (this.m_9236_() instanceof ServerLevel server) {
            spawnVillagerAt(server, this.m_20185_(), this.m_20186_(), this.m_20189_());
            server.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    36, 0.55, 1.0, 0.55, 0.03);
            server.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    18, 0.45, 0.9, 0.45, 0.02);
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12504_, SoundSource.NEUTRAL, 0.9F, 1.1F);
        }
    }

    private void spawnVillagerAt(ServerLevel server, double x, double y, double z) {
        // Rebuilds the host villager when possible, otherwise spawns a plain villager. Only a
        // Villager instance gets major positive gossip of 20 for the killer.
        Entity restored = createHostVillager(server, x, y, z);
        if (restored == null) {
            // Fall back to a vanilla villager when the host villager can't be rebuilt.
            restored = createVanillaVillager(server, x, y, z);
        }
        if (restored == null) {
            return;
        }
        if (this.bossKiller != null && restored instanceof Villager vanillaVillager) {
            vanillaVillager.m_35517_().m_26191_(this.bossKiller, GossipType.MAJOR_POSITIVE, 20);
        }
        // The villager is added to the world before rewards so hearts and family lookups work on
        // the spawned entity; a soul parazite then spawns at the same spot.
        server.m_7967_(restored);
        applyRescueRewards(server, restored);
        spawnSoulParazite(server, x, y, z);
    }

    /**
     * Rebuilds the host villager from the preserved tag so its own entity type and data
     * come back instead of a generic vanilla villager. Returns null when there is no
     * usable preserved tag or the type is not loadable.
     */
    @Nullable
    private Entity createHostVillager(ServerLevel server, double x, double y, double z) {
        // Works on a copy with the saved type id written in, so the preserved tag is left as it
        // was. Any failure while rebuilding returns null, which leads to the plain villager
        // fallback.
        if (this.hostVillagerTag == null || this.hostVillagerTag.m_128456_()
                || this.hostVillagerType == null || this.hostVillagerType.isEmpty()) {
            return null;
        }
        try {
            CompoundTag tag = this.hostVillagerTag.m_6426_();
            tag.m_128359_("id", this.hostVillagerType);
            Entity entity = EntityType.m_20642_(tag, server).orElse(null);
            if (entity == null) {
                return null;
            }
            entity.m_7678_(x, y, z, this.m_146908_(), 0.0F);
            if (entity instanceof LivingEntity living) {
                living.m_5616_(this.m_146908_());
            }
            if (entity instanceof Mob mob) {
                mob.m_21530_();
            }
            return entity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private Villager createVanillaVillager(ServerLevel server, double x, double y, double z) {
        // Finalises the spawn as MOB_SUMMONED with the difficulty at its own position, and faces
        // the same way as the boss.
        Villager villager = EntityType.f_20492_.m_20615_(server);
        if (villager == null) {
            return null;
        }
        villager.m_7678_(x, y, z, this.m_146908_(), 0.0F);
        villager.m_5616_(this.m_146908_());
        villager.m_21530_();
        villager.m_6518_(server, server.m_6436_(villager.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        return villager;
    }

    private void applyRescueRewards(ServerLevel server, Entity restored) {
        // Hearts appear over the restored villager and each family member found by McaSupport. The
        // rescuer is looked up by the saved killer UUID in the server's player list, so someone
        // not online gets no hearts or message.
        List<Entity> family = McaSupport.familyEntities(server, restored.m_20148_());
        spawnHeartParticles(server, restored);
        for (Entity member : family) {
            spawnHeartParticles(server, member);
        }
        Player rescuer = this.bossKiller == null ? null : server.m_7654_().m_6846_().m_11259_(this.bossKiller);
        if (rescuer == null) {
            return;
        }
        // Grants 200 family hearts and has the first family member, if any, thank the rescuer.
        McaSupport.addFamilyHearts(rescuer, restored, 200);
        if (!family.isEmpty()) {
            Entity speaker = family.get(0);
            rescuer.m_5661_(Component.m_237110_("morph.parasite.family_thanks", speaker.m_5446_()), false);
        }
    }

    private void spawnHeartParticles(ServerLevel server, Entity entity) {
        if (entity == null) {
            return;
        }
        server.m_8767_(ParticleTypes.f_123750_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.75,
                entity.m_20189_(), 10, 0.35, 0.35, 0.35, 0.02);
    }

    private void spawnSoulParazite(ServerLevel server, double x, double y, double z) {
        // Does nothing when the soul parazite type is not registered or cannot be created;
        // otherwise it is marked as having emerged from a villager.
        if (!MorphEntities.SOUL_PARAZITE.isPresent()) {
            return;
        }
        SoulParaziteEntity parasite = MorphEntities.SOUL_PARAZITE.get().m_20615_(server);
        if (parasite == null) {
            return;
        }
        parasite.m_7678_(x, y, z, this.m_146908_(), 0.0F);
        parasite.m_21530_();
        parasite.markEmergedFromVillager();
        server.m_7967_(parasite);
    }

    @Override
    public void m_7822_(byte id) {
        // Event 62 is the sonic boom charge sent by beginWardenCharge; recording the tick lets the
        // renderer time the animation, and other events go to the base class.
        if (id == 62) {
            this.sonicBoomAnimStart = this.f_19797_;
            return;
        }
        super.m_7822_(id);
    }

    /** Tick count when the latest sonic boom charge began, or -1. */
    public int getSonicBoomAnimStart() {
        return this.sonicBoomAnimStart;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag data) {
        // Applies the current stage's form without healing before the base spawn logic runs.
        this.m_21530_();
        applyPhaseAttributes(getStage(), false);
        return super.m_6518_(level, difficulty, reason, spawnData, data);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's entity spawning packet so the client can create this mod entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public int getStage() {
        return this.f_19804_.m_135370_(DATA_STAGE);
    }

    /**
     * Both accessors read synced data, so they work on clients as well as on the server.
     */
    public BossPhase getPhase() {
        return BossPhase.formForStage(getStage());
    }

    public boolean isTransforming() {
        return this.f_19804_.m_135370_(DATA_TRANSFORMING);
    }

    public boolean isTalking() {
        return this.f_19804_.m_135370_(DATA_TALKING);
    }

    @Nullable
    public BlockPos getHome() {
        return this.home;
    }

    public void setHome(@Nullable BlockPos home) {
        this.home = home;
    }

    public void setHostVillager(@Nullable CompoundTag tag, @Nullable String type) {
        // Stores a copy of the tag, and an empty tag or empty type becomes null so
        // createHostVillager falls back to a plain villager.
        this.hostVillagerTag = tag == null || tag.m_128456_() ? null : tag.m_6426_();
        this.hostVillagerType = type == null || type.isEmpty() ? null : type;
    }

    public int getLeaveTicks() {
        return this.leaveTicks;
    }

    public boolean isReturningHome() {
        return this.returningHome;
    }

    /**
     * Exposes the entity's random source to code outside this class.
     */
    public RandomSource randomSource() {
        return this.f_19796_;
    }
}
