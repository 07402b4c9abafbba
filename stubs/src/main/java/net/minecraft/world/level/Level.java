// Stand-in for net.minecraft.world.level.Level (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * A level: block states by position (unset positions hold the ground of a fresh flat world: bedrock
 * at the bottom, dirt up to the grass at y = 63, air above), block entities of the blocks that have
 * one, time, weather, game rules and the world border. Entity look-ups search the entities that the
 * server and client levels keep (none here).
 */
public abstract class Level implements LevelAccessor {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int MAX_BUILD_HEIGHT = 320;
    private static final int MAX_LEVEL_SIZE = 30000000;
    /** The height of the flat world's grass, just under the spawn. */
    private static final int GROUND_Y = 63;

    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private DamageSources damageSources;

    protected Level() {
        this(f_46428_, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getServer: none on a plain level. */
    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** getDayTime */
    public long m_46468_() {
        return dayTime;
    }

    /** getRandom */
    public RandomSource m_213780_() {
        return f_46441_;
    }

    /** getGameRules */
    public GameRules m_46469_() {
        return gameRules;
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return RegistryAccess.f_243945_;
    }

    /** damageSources */
    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    /** getCurrentDifficultyAt */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(Difficulty.NORMAL);
    }

    // ---- weather ----

    /** isRaining */
    public boolean m_46471_() {
        return rainLevel > 0.2F;
    }

    /** isThundering */
    public boolean m_46470_() {
        return thunderLevel > 0.9F;
    }

    /** isRainingAt: raining, open to the sky and nothing solid above. */
    public boolean m_46758_(BlockPos pos) {
        return m_46471_() && m_45527_(pos) && m_5452_(Heightmap.Types.MOTION_BLOCKING, pos).m_123342_() <= pos.m_123342_();
    }

    // ---- blocks ----

    /** getMinBuildHeight */
    public int m_141937_() {
        return MIN_BUILD_HEIGHT;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return MAX_BUILD_HEIGHT;
    }

    /** isInWorldBounds */
    public boolean m_46739_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_()
                && pos.m_123341_() >= -MAX_LEVEL_SIZE && pos.m_123343_() >= -MAX_LEVEL_SIZE
                && pos.m_123341_() < MAX_LEVEL_SIZE && pos.m_123343_() < MAX_LEVEL_SIZE;
    }

    /** isLoaded: every position inside the world is loaded in the stand-in. */
    public boolean m_46749_(BlockPos pos) {
        return m_46739_(pos);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blockStates.get(pos);
        return state == null ? ground(pos.m_123342_()).m_49966_() : state;
    }

    /** The flat world's block at a height where nothing was set. */
    private Block ground(int y) {
        if (y > GROUND_Y || y < m_141937_()) return Blocks.f_50016_;
        return y == GROUND_Y ? Blocks.f_50440_ : y == m_141937_() ? Blocks.f_50752_ : Blocks.f_50493_;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** setBlock(pos, state, flags): false outside the world. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_46739_(pos)) return false;
        BlockPos key = pos.m_7949_();
        if (state == ground(key.m_123342_()).m_49966_()) {
            blockStates.remove(key);
        } else {
            blockStates.put(key, state);
        }
        blockEntities.remove(key);
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.m_142194_(key, state);
            if (be != null) blockEntities.put(key, be);
        }
        return true;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** removeBlock */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** destroyBlock(pos, drop) */
    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        return m_46953_(pos, dropBlock, null);
    }

    /** destroyBlock(pos, drop, entity): false when the position holds air already. */
    public boolean m_46953_(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** isEmptyBlock */
    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** getHeight(type, x, z): one above the highest block the map counts, else the bottom. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockState state = m_8055_(new BlockPos(x, y, z));
            boolean counts = type == Heightmap.Types.WORLD_SURFACE || type == Heightmap.Types.WORLD_SURFACE_WG
                    ? !state.m_60795_()
                    : state.m_280296_() || !state.m_60819_().m_76178_();
            if (counts) return y + 1;
        }
        return m_141937_();
    }

    /** getHeightmapPos */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** canSeeSky: no non-air block above the position. */
    public boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y < m_151558_(); y++) {
            if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false;
        }
        return true;
    }

    /** noCollision(entity, box): no block with a collision shape inside the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.ceil(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.ceil(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.ceil(box.f_82293_);
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!m_8055_(pos).m_60812_(this, pos).m_83281_()) return false;
                }
            }
        }
        return true;
    }

    /** noCollision(entity) */
    public boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }

    /** mayInteract */
    public boolean m_7966_(Player player, BlockPos pos) {
        return m_6857_().m_61937_(pos);
    }

    // ---- entities (the server and client levels keep their own) ----

    /** getEntity(id) */
    @Nullable
    public Entity m_6815_(int id) {
        return null;
    }

    @Override
    public List<? extends Player> m_6907_() {
        return List.of();
    }

    /** The entities this level holds: none here; the server and client levels keep their own. */
    protected Collection<Entity> entities() {
        return List.of();
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        return m_6443_(Entity.class, box, e -> e != except && (predicate == null || predicate.test(e)));
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity e : entities()) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (predicate == null || predicate.test(t)) result.add(t);
            }
        }
        return result;
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        return false;
    }

    // ---- effects: sounds, particles and events are not played in the stand-in ----

    /** playSound(player, pos, ...) */
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playSound(player, x, y, z, ...) */
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playLocalSound(x, y, z, ...) */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /** playLocalSound(pos, ...) */
    public void m_245747_(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /** addParticle */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** levelEvent */
    public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    /** broadcastEntityEvent */
    public void m_7605_(Entity entity, byte event) {
    }

    /** explode */
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case MOB -> m_46469_().m_46207_(GameRules.f_46132_) ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
            default -> Explosion.BlockInteraction.DESTROY;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, false, blocks);
        if (!f_46443_) explosion.m_46061_();
        return explosion;
    }

    public static enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }
}
