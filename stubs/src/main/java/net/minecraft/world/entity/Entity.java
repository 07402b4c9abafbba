// Stand-in for net.minecraft.world.entity.Entity (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityEvent;

public abstract class Entity implements ICapabilityProvider, CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private EntityDimensions dimensions;
    /** eyeHeight */
    private float f_19816_;
    private float yRot;
    private float xRot;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public float f_19787_;
    public float f_19867_;
    public float f_19789_;
    public int f_19797_;
    public int f_19802_;
    public boolean f_19794_;
    public boolean f_19811_;
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean f_19864_;

    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean glowing;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean swimming;
    private boolean customNameVisible;
    protected boolean f_19798_;
    private boolean inLava;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    /** Forge capabilities attached when the entity was created (AttachCapabilitiesEvent). */
    private final Map<ResourceLocation, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private boolean capabilitiesValid = true;
    /** Forge: while set, items the entity drops are collected here instead of being added to the level. */
    private List<ItemEntity> capturedDrops;
    private float maxUpStep = 0.6F;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        EntityEvent.Size size = new EntityEvent.Size(this, Pose.STANDING, type.m_20680_(),
                m_6380_(Pose.STANDING, type.m_20680_()));
        MinecraftForge.EVENT_BUS.post(size);
        this.dimensions = size.getNewSize();
        this.f_19816_ = size.getNewEyeHeight();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(event);
        capabilities.putAll(event.getCapabilities());
    }

    /** Forge: the first attached provider that has the capability, else empty. */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!capabilitiesValid) return LazyOptional.empty();
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> result = provider.getCapability(cap, side);
            if (result != null && result.isPresent()) return result;
        }
        return LazyOptional.empty();
    }

    /** Forge: the capabilities answer nothing until revived (a dead player's old entity). */
    public void invalidateCaps() {
        this.capabilitiesValid = false;
    }

    /** Forge: the capabilities answer again. */
    public void reviveCaps() {
        this.capabilitiesValid = true;
    }

    // ----- identity -----

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    /** Defines the synced data; subclasses add their keys. */
    protected void m_8097_() {
    }

    /** Reads the subclass's own saved fields. */
    protected void m_7378_(CompoundTag tag) {
    }

    /** Writes the subclass's own saved fields. */
    protected void m_7380_(CompoundTag tag) {
    }

    public void m_7350_(EntityDataAccessor<?> key) {
    }

    /** The packet that shows the entity to a client; the stand-in has no remote clients. */
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    public void m_6457_(ServerPlayer player) {
    }

    public void m_6452_(ServerPlayer player) {
    }

    /** interact: a player's right click on the entity; nothing happens unless a subclass reacts. */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player,
                                                         net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** interactAt: a right click at a point of the entity's box (relative to its position). */
    public net.minecraft.world.InteractionResult m_7111_(net.minecraft.world.entity.player.Player player, Vec3 at,
                                                         net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Reacts to a status byte sent for the entity (client side). */
    public void m_7822_(byte id) {
    }

    // ----- commands -----

    /** Operator level of the entity as a command source (0: none). */
    protected int m_8088_() {
        return 0;
    }

    public boolean m_20310_(int level) {
        return m_8088_() >= level;
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), level instanceof ServerLevel server ? server : null, m_8088_(),
                m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    @Override
    public void m_213846_(Component message) {
    }

    @Override
    public boolean m_6999_() {
        return false;
    }

    @Override
    public boolean m_7028_() {
        return false;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }

    /** Teams are not kept in the stand-in, so no two entities are allied. */
    public boolean m_7307_(Entity other) {
        return false;
    }

    /** Forge: data kept with the entity across saves. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ----- position and movement -----

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public double m_20227_(double scale) {
        return position.f_82480_ + dimensions.f_20378_ * scale;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return blockPosition;
    }

    public Vec3 m_20318_(float partialTicks) {
        return new Vec3(f_19854_ + (m_20185_() - f_19854_) * partialTicks,
                f_19855_ + (m_20186_() - f_19855_) * partialTicks,
                f_19856_ + (m_20189_() - f_19856_) * partialTicks);
    }

    public void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            this.position = new Vec3(x, y, z);
            this.blockPosition = BlockPos.m_274561_(x, y, z);
        }
        if (blockPosition == null) this.blockPosition = BlockPos.m_274561_(x, y, z);
    }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        this.bb = m_142242_();
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19854_ = this.f_19790_ = x;
        this.f_19855_ = this.f_19791_ = y;
        this.f_19856_ = this.f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
    }

    public void m_6021_(double x, double y, double z) {
        // Passengers stay behind and the move also happens on a client, unlike Minecraft, which
        // teleports only in a server level and brings passengers along.
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_20359_(Entity other) {
        m_7678_(other.m_20185_(), other.m_20186_(), other.m_20189_(), other.m_146908_(), other.m_146909_());
    }

    public void m_146867_() {
        this.f_19854_ = m_20185_();
        this.f_19855_ = m_20186_();
        this.f_19856_ = m_20189_();
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        this.f_19864_ = true;
    }

    /** move: by the given motion (no terrain to collide with) */
    public void m_6478_(MoverType type, Vec3 motion) {
        // Leaves onGround, the collision flags and the fall distance as they were, all of which
        // Minecraft's move updates.
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
    }

    /** makeStuckInBlock: the stand-in's movement keeps no stuck multiplier */
    public void m_7601_(BlockState state, Vec3 motionMultiplier) {
    }

    // ----- rotation -----

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        // A non-finite angle is stored as given; Minecraft's setter keeps the old angle and
        // reports an error.
        this.yRot = yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    /** Unit vector for the given pitch and yaw in degrees. */
    protected final Vec3 m_20171_(float xRot, float yRot) {
        // Computed in double with Math.sin and Math.cos, while Minecraft uses floats and Mth's
        // table-based sine, so results can differ in the last digits.
        double f = xRot * (Math.PI / 180D);
        double f1 = -yRot * (Math.PI / 180D);
        double c1 = Math.cos(f1), s1 = Math.sin(f1), c = Math.cos(f), s = Math.sin(f);
        return new Vec3(s1 * c, -s, c1 * c);
    }

    /** The horizontal direction the entity faces. */
    public Direction m_6350_() {
        int index = (int) Math.floor(yRot / 90.0D + 0.5D) & 3;
        return new Direction[]{Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[index];
    }

    /** The first block hit along the view within the distance, else a miss at the end point. */
    public HitResult m_19907_(double distance, float partialTicks, boolean hitFluids) {
        Vec3 from = m_20299_(partialTicks);
        Vec3 to = from.m_82549_(m_20252_(partialTicks).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Vec3 m_20154_() {
        return m_20171_(xRot, yRot);
    }

    public Vec3 m_20252_(float partialTicks) {
        return m_20171_(partialTicks == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partialTicks,
                partialTicks == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partialTicks);
    }

    // ----- size -----

    public AABB m_20191_() {
        return bb;
    }

    public void m_20011_(AABB box) {
        this.bb = box;
    }

    protected AABB m_142242_() {
        return dimensions.m_20384_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    /** Sizes the entity for its pose; Forge's EntityEvent.Size may change the size and eye height. */
    public void m_6210_() {
        Pose pose = m_20089_();
        EntityDimensions newSize = m_6972_(pose);
        EntityEvent.Size size = new EntityEvent.Size(this, pose, newSize, m_6380_(pose, newSize));
        MinecraftForge.EVENT_BUS.post(size);
        this.dimensions = size.getNewSize();
        this.f_19816_ = size.getNewEyeHeight();
        this.bb = m_142242_();
    }

    protected float m_6380_(Pose pose, EntityDimensions dims) {
        return dims.f_20378_ * 0.85F;
    }

    /** Forge: public access to the eye height for a pose and size. */
    public final float getEyeHeightAccess(Pose pose, EntityDimensions dims) {
        return m_6380_(pose, dims);
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public float m_20192_() {
        return f_19816_;
    }

    /** getEyeHeight(Pose) */
    public final float m_20236_(Pose pose) {
        return m_6380_(pose, m_6972_(pose));
    }

    public double m_20188_() {
        return position.f_82480_ + f_19816_;
    }

    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    public Vec3 m_20299_(float partialTicks) {
        Vec3 pos = m_20318_(partialTicks);
        return new Vec3(pos.f_82479_, pos.f_82480_ + f_19816_, pos.f_82481_);
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        if (this.pose == pose) return;
        this.pose = pose;
        m_6210_();
    }

    // ----- distances -----

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.m_20182_());
    }

    public double m_20275_(double x, double y, double z) {
        return position.m_82531_(x, y, z);
    }

    public double m_20238_(Vec3 pos) {
        return position.m_82557_(pos);
    }

    // ----- state flags -----

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_142038_() {
        return glowing;
    }

    /** sharedFlags: the bits kept by setSharedFlag and getSharedFlag */
    private byte sharedFlags;

    /** setSharedFlag */
    protected void m_20115_(int flag, boolean set) {
        this.sharedFlags = (byte) (set ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag));
    }

    /** getSharedFlag */
    protected boolean m_20291_(int flag) {
        return (sharedFlags & 1 << flag) != 0;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    public boolean m_6069_() {
        return swimming;
    }

    public void m_20282_(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean m_20069_() {
        return f_19798_;
    }

    public boolean m_20072_() {
        return f_19798_;
    }

    public boolean m_20070_() {
        return f_19798_;
    }

    public boolean m_20077_() {
        return inLava;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6063_() {
        return true;
    }

    public void m_274367_(float step) {
        this.maxUpStep = step;
    }

    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean m_142391_() {
        return true;
    }

    public boolean m_6072_() {
        return true;
    }

    // ----- fire, freezing, air -----

    public void m_20254_(int seconds) {
        // Fire Protection does not shorten the time, as it does for living entities in Minecraft.
        this.remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public int m_20094_() {
        return remainingFireTicks;
    }

    public boolean m_6060_() {
        // Ignores the synced burning flag, which Minecraft also reads on a client.
        return remainingFireTicks > 0 && !type.m_20672_();
    }

    public int m_146888_() {
        return ticksFrozen;
    }

    public void m_146917_(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int m_6062_() {
        return 300;
    }

    public void m_20301_(int air) {
        this.airSupply = air;
    }

    public void m_183634_() {
        this.f_19789_ = 0.0F;
    }

    // ----- names -----

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public Component m_5446_() {
        // No team formatting, hover text or UUID insertion is added, as Minecraft's getDisplayName
        // does.
        return m_7755_();
    }

    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    // ----- damage and removal -----

    public boolean m_6673_(DamageSource source) {
        // Only falling out of the world gets through invulnerability, and fire-immune types are
        // not spared fire; Minecraft uses a bypass tag, lets creative players through, and shields
        // fire-immune types from fire.
        return m_213877_() || invulnerable && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        // Returns true for any source not blocked above, where Minecraft's base hurt always
        // returns false.
        return !m_6673_(source);
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public void m_142687_(RemovalReason reason) {
        // The entity keeps its own vehicle and no level is told; Minecraft stops riding for
        // reasons that destroy the entity and notifies its level.
        if (removalReason == null) removalReason = reason;
        m_20153_();
        new ArrayList<>(passengers).forEach(Entity::m_8127_);
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    // ----- ticking -----

    public void m_8119_() {
        m_6075_();
    }

    /** Base tick: remembers the old position, checks for water and lava at the feet, burns down fire. */
    public void m_6075_() {
        m_146867_();
        if (level != null) {
            // Only the fluid in the block at the feet counts; Minecraft checks fluid across the
            // bounding box and pushes the entity with the flow.
            FluidState fluid = level.m_6425_(blockPosition);
            this.f_19798_ = fluid.m_205070_(FluidTags.f_13131_);
            this.inLava = fluid.m_205070_(FluidTags.f_13132_);
        }
        this.f_19790_ = m_20185_();
        this.f_19791_ = m_20186_();
        this.f_19792_ = m_20189_();
        // Fire burns down by one even for fire-immune types, which lose four a tick in Minecraft,
        // and deals no damage.
        if (remainingFireTicks > 0) remainingFireTicks--;
        this.f_19797_++;
    }

    // ----- riding -----

    public boolean m_20159_() {
        return vehicle != null;
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** getControllingPassenger: none for a plain entity */
    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_20329_(Entity vehicle) {
        // No canRide, passenger-capacity or riding-cooldown checks are made, all of which
        // Minecraft's startRiding applies.
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void m_20153_() {
        new ArrayList<>(passengers).forEach(Entity::m_8127_);
    }

    // ----- sound -----

    /** Sounds are not played by the stand-in. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    /** getSwimSound: sounds are not played by the stand-in */
    protected SoundEvent m_5501_() {
        return null;
    }

    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    // ----- drops -----

    /** Drops the stack at the entity's feet; null for an empty stack. */
    public ItemEntity m_19983_(ItemStack stack) {
        // Drops on a client too, where Minecraft returns null without dropping.
        if (stack.m_41619_() || level == null) return null;
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack);
        item.m_32010_(10);
        if (capturedDrops != null) capturedDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    /** Forge: starts (a list) or ends (null) collecting the entity's drops. */
    public void captureDrops(List<ItemEntity> drops) {
        this.capturedDrops = drops;
    }

    // ----- saving -----

    /** Saves the entity's fields without its type id. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        // Rotation goes under YRot and XRot where Minecraft writes one Rotation list, Fire and Air
        // are ints rather than shorts, and frozen ticks, tags and passengers are not written.
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = new CompoundTag();
        capabilities.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable) caps.m_128365_(key.toString(), serializable.serializeNBT());
        });
        if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        return tag;
    }

    /** Saves the entity with its type id; false when it has been removed. */
    public boolean m_20223_(CompoundTag tag) {
        // Any removed entity is refused, while Minecraft still saves one removed by unloading to
        // its chunk.
        if (removalReason != null) return false;
        tag.m_128359_("id", EntityType.m_20613_(type).toString());
        m_20240_(tag);
        return true;
    }

    public void m_20258_(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.m_128437_("Pos", 6);
        net.minecraft.nbt.ListTag motion = tag.m_128437_("Motion", 6);
        // Motion is taken as saved, where Minecraft zeroes any component larger than 10.
        if (motion.size() == 3) m_20334_(number(motion, 0), number(motion, 1), number(motion, 2));
        if (pos.size() == 3) {
            m_6034_(number(pos, 0), number(pos, 1), number(pos, 2));
            m_146867_();
        }
        m_146922_(tag.m_128457_("YRot"));
        m_146926_(tag.m_128457_("XRot"));
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) this.airSupply = tag.m_128451_("Air");
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) this.uuid = tag.m_128342_("UUID");
        if (tag.m_128425_("CustomName", 8)) this.customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.silent = tag.m_128471_("Silent");
        this.noGravity = tag.m_128471_("NoGravity");
        this.glowing = tag.m_128471_("Glowing");
        if (tag.m_128425_("ForgeData", 10)) this.persistentData = tag.m_128469_("ForgeData");
        if (tag.m_128425_("ForgeCaps", 10)) {
            CompoundTag caps = tag.m_128469_("ForgeCaps");
            capabilities.forEach((key, provider) -> {
                if (provider instanceof INBTSerializable<?> && caps.m_128441_(key.toString())) {
                    deserializeCap((INBTSerializable<?>) provider, caps.m_128423_(key.toString()));
                }
            });
        }
        m_7378_(tag);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Tag> void deserializeCap(INBTSerializable<T> provider, Tag tag) {
        provider.deserializeNBT((T) tag);
    }

    private static double number(net.minecraft.nbt.ListTag list, int i) {
        return ((net.minecraft.nbt.NumericTag) list.get(i)).m_7061_();
    }

    private static net.minecraft.nbt.ListTag doubles(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double v : values) list.add(net.minecraft.nbt.DoubleTag.m_128500_(v));
        return list;
    }

    @Override
    public String toString() {
        // Leaves out the level and removal reason and prints full-precision coordinates, where
        // Minecraft formats them to two decimals.
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + m_20185_()
                + ", y=" + m_20186_() + ", z=" + m_20189_() + "]";
    }

    /**
     * Lacks the shouldDestroy and shouldSave answers that Minecraft's reasons carry.
     */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
