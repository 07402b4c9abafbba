/*
 * A hostile mob that waits until its looseTicks counter reaches HUNT_DELAY_TICKS, then chooses the
 * nearest eligible villager, walks to it and consumes it. Consuming removes both the villager and
 * the parasite and spawns a TransformingVillagerEntity in the villager's place, carrying a trimmed
 * copy of the villager's saved data. The per-tick method m_8024_ runs the sound timers, then
 * either consumes an adjacent villager or starts and advances the hunt. The hunting flag lives in
 * synced entity data and is saved to NBT together with looseTicks. Villagers that McaSupport
 * reports as talking are never chosen and pause a hunt already in progress.
 */
package morph.boss;

import java.util.List;

import morph.Config;
import morph.McaSupport;
import morph.MorphEntities;
import morph.NetworkHandler;
import morph.SoulCapsuleItem;
import morph.SoulLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Bir köylünün içinden çıkan, bir süre sonra avlanmaya başlayan ve yakaladığı köylüyü
 * dönüştürülmüş canavar-köylüye ({@link TransformingVillagerEntity}) dönüştüren tehdit.
 */
public class SoulParaziteEntity extends PathfinderMob {

    /** Bu süre sonunda avlanmaya başlar. */
    public static final int HUNT_DELAY_TICKS = 2400;

    /**
     * TOUCH_RANGE and SEEK_RANGE enlarge the bounding box on each axis in nearestVillager.
     * STRIKE_RANGE is a true distance that tickHunt compares squared (1.9 × 1.9 = 3.61).
     */
    private static final double TOUCH_RANGE = 2.2;
    private static final double SEEK_RANGE = 48;
    private static final double STRIKE_RANGE = 1.9;
    /**
     * snapshotHost deletes these keys from the host copy, so the boss receives the villager's
     * other saved entries but not its position, motion, AI memory and short-lived status entries.
     */
    private static final String[] HOST_STRIP = {"Brain", "memories", "Memories", "Motion", "Pos",
            "Rotation", "Fire", "Air", "DeathTime", "HurtTime",
            "HurtByTimestamp", "AbsorptionAmount", "FallDistance", "PortalCooldown", "Invulnerable",
            "OnGround", "Passengers", "Leash", "TicksFrozen", "IsPanicking",
            "Mood", "MoveState", "ActiveChore", "ChoreAssigningPlayer", "NoAI",
            "NoGravity"
    };
    /**
     * Its default of false is registered in m_8097_, and it changes only through hunting() and the
     * NBT load.
     */
    private static final EntityDataAccessor<Boolean> DATA_HUNTING =
            SynchedEntityData.m_135353_(SoulParaziteEntity.class, EntityDataSerializers.f_135035_);

    /**
     * It starts already at the delay, so a parasite created any other way is loose at once.
     * markEmergedFromVillager resets it to 0, which imposes the full 2400-tick wait.
     */
    private int looseTicks = HUNT_DELAY_TICKS;
    private int soundTicks;

    public SoulParaziteEntity(EntityType<? extends SoulParaziteEntity> type, Level level) {
        super(type, level);
        m_21530_();
        this.f_21364_ = 15;
        m_274367_(0.6f);
    }

    /**
     * Oyuncu elindeki eşya ile parazite etkileşince onu ruh kapsülüne yakalamayı dener.
     */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A true result from capture ends the interaction as SUCCESS; otherwise the default
        // handling runs.
        if (SoulCapsuleItem.capture(player, stack, this)) {
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22281_, 2.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 0.35);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_HUNTING, false);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new WaterAvoidingRandomStrollGoal(this, 0.85));
        this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The rest of the method runs only when the level's f_46443_ flag is false, which is also
        // the condition for the ServerLevel work below.
        if (this.m_9236_().f_46443_) return;

        looseTicks++;
        // tickStickySounds reads soundTicks before tickWhisperSounds increments it. On the very
        // first tick both of its checks see 0, so the 230-tick sound plays at once.
        tickStickySounds();
        tickWhisperSounds();
        // Until the delay is reached the parasite only makes sounds and wanders.
        if (looseTicks < HUNT_DELAY_TICKS) return;

        // Adjacency takes priority over the hunt: any eligible villager within the 2.2 box is
        // consumed without a strike, even one that is not the current target.
        Villager beside = nearestVillager(TOUCH_RANGE);
        if (beside != null) {
            consume(beside, false);
            return;
        }

        // If beginHunt finds no villager, hunting stays false and tickHunt clears the null target,
        // so the search repeats on the next tick.
        if (!isHunting()) beginHunt();
        tickHunt();
    }

    private void tickWhisperSounds() {
        this.soundTicks++;
        // soundTicks counts the ticks, so this check passes every 15 ticks. The roll splits 35%,
        // 25%, 15%, 15% and 10%.
        if (soundTicks % 15 != 0) return;

        float r = this.f_19796_.m_188501_();
        if (r < 0.35f) {
            this.m_5496_(SoundEvents.f_12404_, 0.30f, 1.4f + this.f_19796_.m_188501_() * 0.4f);
        } else if (r < 0.60f) {
            this.m_5496_(SoundEvents.f_12381_, 0.25f, 1.3f + this.f_19796_.m_188501_() * 0.3f);
        } else if (r < 0.75f) {
            this.m_5496_(SoundEvents.f_11911_, 0.25f, 1.5f + this.f_19796_.m_188501_() * 0.2f);
        } else if (r < 0.90f) {
            this.m_5496_(SoundEvents.f_12381_, 0.20f, 0.8f + this.f_19796_.m_188501_() * 0.4f);
        } else {
            this.m_5496_(SoundEvents.f_12381_, 0.30f, 1.0f + this.f_19796_.m_188501_() * 0.2f);
        }
    }

    private void tickStickySounds() {
        // The 34-tick sound plays only while the motion vector's m_165925_ value is above 0.0002.
        if (soundTicks % 34 == 0 && this.m_20184_().m_165925_() > 0.0002) {
            this.m_5496_(SoundEvents.f_11968_, 0.30f, 1.45f + this.f_19796_.m_188501_() * 0.30f);
        }
        if (soundTicks % 230 == 0) {
            this.m_5496_(SoundEvents.f_12404_, 0.20f, 1.55f + this.f_19796_.m_188501_() * 0.35f);
        }
    }

    private void beginHunt() {
        Villager target = nearestVillager(SEEK_RANGE);
        if (target == null) return;

        hunting(true);
        this.m_6710_(target);
        this.m_21573_().m_5624_(target, 1.05);
        this.m_5496_(SoundEvents.f_12404_, 0.9f, 0.75f);
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), this.m_20186_() + 0.25, this.m_20189_(), 22, 0.3, 0.22, 0.3, 0.02);
        }
    }

    private void tickHunt() {
        LivingEntity target = this.m_5448_();
        // If the target is missing, dead, removed or not a villager, the hunt is dropped. Clearing
        // the target lets beginHunt pick a new one on the next tick.
        if (target == null || !target.m_6084_() || target.m_213877_() || !(target instanceof Villager v)) {
            hunting(false);
            this.m_6710_(null);
            return;
        }
        // A talking target holds the hunt in place: every 10 ticks navigation is stopped, hunting
        // stays true, and no strike happens.
        if (McaSupport.isVillagerTalking(v)) {
            if (this.f_19797_ % 10 == 0) this.m_21573_().m_26573_();
            return;
        }

        // The path is recomputed every 10 ticks rather than every tick, so a moving villager is
        // followed with up to a 9-tick lag.
        if (this.f_19797_ % 10 == 0) {
            this.m_21573_().m_5624_(v, 1.05);
        }
        // Within 1.9 blocks the villager takes 1.0 damage and is consumed with struck set to true,
        // which adds one extra sound.
        if (this.m_20280_(v) <= STRIKE_RANGE * STRIKE_RANGE) {
            v.m_6469_(this.m_269291_().m_269333_(this), 1.0f);
            consume(v, true);
        }
    }

    @Nullable
    private Villager nearestVillager(double range) {
        // The search area is a box, not a sphere, so a villager near a corner can be up to range ×
        // √3 away. Villagers that fail the m_6162_ check, are dead, removed or talking are
        // skipped. The loop keeps the smallest squared distance, and on a tie the first one found
        // wins.
        List<Villager> found = this.m_9236_().m_6443_(
                Villager.class,
                this.m_20191_().m_82400_(range),
                v -> v.m_6084_() && !v.m_6162_() && !v.m_213877_() && !McaSupport.isVillagerTalking(v)
        );
        Villager best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (Villager v : found) {
            double d = this.m_20280_(v);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = v;
            }
        }
        return best;
    }

    private void consume(Villager v, boolean struck) {
        // Each guard repeats an earlier check because the villager can change state between
        // selection and this call.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        if (v == null || !v.m_6084_() || v.m_213877_()) return;
        if (McaSupport.isVillagerTalking(v)) return;

        // Position, rotation, block position, data snapshot and type id are all read before the
        // villager is discarded below, because spawnBoss needs them afterward.
        double x = v.m_20185_();
        double y = v.m_20186_();
        double z = v.m_20189_();
        float yRot = v.m_146908_();
        BlockPos home = v.m_20183_();
        CompoundTag hostTag = snapshotHost(v);
        String hostType = SoulLedger.idOf(v.m_6095_());

        McaSupport.grieveFamily(sl, v.m_20148_(), -40, -25);
        sl.m_8767_(ParticleTypes.f_123746_, x, y + 0.9, z, 44, 0.4, 0.6, 0.4, 0.03);
        sl.m_8767_(ParticleTypes.f_123765_, x, y + 0.7, z, 18, 0.3, 0.45, 0.3, 0.02);
        sl.m_8767_(ParticleTypes.f_123810_, x, y + 1.1, z, 14, 0.3, 0.5, 0.3, 0.02);
        this.m_9236_().m_6263_(null, x, y, z, SoundEvents.f_12404_, SoundSource.HOSTILE, 1.5f, 1.0f);
        this.m_9236_().m_6263_(null, x, y, z, SoundEvents.f_11968_, SoundSource.HOSTILE, 1.1f, 0.62f);
        if (struck) {
            this.m_9236_().m_6263_(null, x, y, z, SoundEvents.f_11964_, SoundSource.HOSTILE, 0.8f, 0.85f);
        }

        // The villager is released in McaSupport and both entities are discarded before the boss
        // spawns, so neither remains in the level next to it.
        McaSupport.releaseVillager(v.m_20148_());
        v.m_146870_();
        this.m_146870_();

        TransformingVillagerEntity boss = spawnBoss(sl, x, y, z, yRot, home, hostTag, hostType);

        // spawnBoss can return null; triggerV2Dialogue then sends nothing.
        triggerV2Dialogue(sl, v, boss);
    }

    private static void triggerV2Dialogue(ServerLevel level, Villager v, @Nullable TransformingVillagerEntity boss) {
        if (boss == null || !Config.BOSS_CINEMATIC.get()) return;

        String displayName = getVillagerDisplayName(v);

        // The radius never drops below 8. For example, a configured 5 becomes 8, which gives a
        // squared limit of 64.
        double radius = Math.max(8.0, Config.BOSS_CINEMATIC_RADIUS.get());
        double radSq = radius * radius;

        // Each player in this level within the radius of the boss gets its own packet, except
        // players for whom m_5833_ is true.
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            if (p.m_20280_(boss) > radSq) continue;
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> p),
                    new BossCinematicPacket(boss.m_19879_(), 6, 150, displayName)
            );
        }
    }

    private static String getVillagerDisplayName(Villager v) {
        if (McaSupport.isMcaVillager(v)) {
            return McaSupport.displayNameOf(v);
        }
        // A non-MCA villager is named by its profession id without the namespace:
        // "minecraft:farmer" gives "farmer", and an id with no colon is used whole. A missing or
        // empty profession gives "Köylü".
        CompoundTag tag = v.m_20240_(new CompoundTag());
        String prof = tag.m_128469_("VillagerData").m_128461_("profession");
        if (prof != null && !prof.isEmpty()) {
            return prof.contains(":") ? prof.split(":")[1] : prof;
        }
        return "Köylü";
    }

    private static CompoundTag snapshotHost(Villager villager) {
        CompoundTag tag = new CompoundTag();
        try {
            // If writing the data throws anything, the boss gets an empty tag instead of a partly
            // filled one.
            villager.m_20223_(tag);
        } catch (Throwable ignored) {
            return new CompoundTag();
        }
        for (String key : HOST_STRIP) {
            tag.m_128473_(key);
        }
        return tag;
    }

    @Nullable
    private TransformingVillagerEntity spawnBoss(ServerLevel level, double x, double y, double z, float yRot, BlockPos home, CompoundTag hostTag, String hostType) {
        // Null comes back when the entity type is absent, creation fails, or the level refuses to
        // add the boss.
        if (!MorphEntities.TRANSFORMING_VILLAGER.isPresent()) return null;
        TransformingVillagerEntity boss = MorphEntities.TRANSFORMING_VILLAGER.get().m_20615_(level);
        if (boss == null) return null;

        boss.m_7678_(x, y, z, yRot, 0.0f);
        boss.m_5616_(yRot);
        boss.setHome(home);
        boss.setHostVillager(hostTag, hostType);
        boss.m_21530_();
        // beginSoulRise runs only after the boss has actually been added to the level.
        if (!level.m_7967_(boss)) return null;
        boss.beginSoulRise();
        return boss;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData spawnData,
                                  @Nullable CompoundTag data) {
        this.m_21530_();
        return super.m_6518_(level, difficulty, reason, spawnData, data);
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        this.m_5496_(SoundEvents.f_11969_, 0.35f, 1.45f + this.f_19796_.m_188501_() * 0.25f);
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12404_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12404_;
    }

    @Override
    protected float m_6121_() {
        return 0.5f;
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.HOSTILE;
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!this.m_9236_().f_46443_) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11968_, SoundSource.HOSTILE, 0.9f, 0.72f);
            // The death effect runs only on the server: 60 and 40 particles scattered in a 3-block
            // cube centred on the parasite, then 15 more within ±1 horizontally and 0 to 1 upward.
            for (int i = 0; i < 60; i++) {
                ((ServerLevel) this.m_9236_()).m_8767_(ParticleTypes.f_123746_,
                        this.m_20185_() + this.f_19796_.m_188500_() * 3 - 1.5,
                        this.m_20186_() + this.f_19796_.m_188500_() * 3 - 1.5,
                        this.m_20189_() + this.f_19796_.m_188500_() * 3 - 1.5,
                        0, (this.f_19796_.m_188500_() - 0.5) * 0.25, 0.15, (this.f_19796_.m_188500_() - 0.5) * 0.25, 1.0);
            }
            for (int i = 0; i < 40; i++) {
                ((ServerLevel) this.m_9236_()).m_8767_(ParticleTypes.f_123810_,
                        this.m_20185_() + this.f_19796_.m_188500_() * 3 - 1.5,
                        this.m_20186_() + this.f_19796_.m_188500_() * 3 - 1.5,
                        this.m_20189_() + this.f_19796_.m_188500_() * 3 - 1.5,
                        0, (this.f_19796_.m_188500_() - 0.5) * 0.35, 0.3, (this.f_19796_.m_188500_() - 0.5) * 0.35, 1.0);
            }
            for (int i = 0; i < 15; i++) {
                ((ServerLevel) this.m_9236_()).m_8767_(ParticleTypes.f_123762_,
                        this.m_20185_() + this.f_19796_.m_188500_() * 2 - 1,
                        this.m_20186_() + this.f_19796_.m_188500_(),
                        this.m_20189_() + this.f_19796_.m_188500_() * 2 - 1,
                        0, 0, 0.08, 0, 1.0);
            }
        }
        super.m_6667_(source);
    }

    public boolean isHunting() {
        return this.f_19804_.m_135370_(DATA_HUNTING);
    }

    private void hunting(boolean value) {
        this.f_19804_.m_135381_(DATA_HUNTING, value);
    }

    public boolean isLoose() {
        return looseTicks >= HUNT_DELAY_TICKS;
    }

    public void markEmergedFromVillager() {
        this.looseTicks = 0;
    }

    public void setLooseTicks(int ticks) {
        // Negative values are clamped to 0. Any value under the delay also clears the hunt and the
        // target, so -5 becomes 0 with the hunt cleared, while 3000 leaves the current hunt
        // untouched.
        this.looseTicks = Math.max(0, ticks);
        if (this.looseTicks < HUNT_DELAY_TICKS) {
            hunting(false);
            this.m_6710_(null);
        }
    }

    public int getLooseTicks() {
        return looseTicks;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("MorphLooseTicks", looseTicks);
        tag.m_128379_("MorphHunting", isHunting());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The saved hunting flag is restored directly, without the checks in setLooseTicks;
        // tickHunt clears it on the next tick if no valid target exists.
        this.looseTicks = tag.m_128451_("MorphLooseTicks");
        hunting(tag.m_128471_("MorphHunting"));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The spawn packet is built by Forge's NetworkHooks, not by the default implementation.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
