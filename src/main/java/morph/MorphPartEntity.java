/*
 * Syncs three values to clients through entity data: the owner's numeric id, the part index and
 * the dragon's render size. Both sides then use these to compute the same hitbox and position.
 * setup() is the call that binds a fresh part; until it runs, the owner id is NO_OWNER, so the
 * first tick finds no owner and discards the part. The hitbox size comes from m_6972_, the
 * position from tick. Both save hooks are empty, so a part restored from disk comes back with
 * default data and discards itself right away.
 */
package morph;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;

import org.slf4j.LoggerFactory;

/**
 * Ejderhaya dönüşmüş bir varlığın tek bir vücut parçası için hitbox varlığı.
 *
 * <p>Her tik sahibinin konumuna ve gövde açısına göre {@link MorphDragonParts#place} ile
 * yerleştirilir; sahip yoksa, kaldırılmışsa, başka dünyadaysa veya parça/ölçek geçersizse
 * kendini kaldırır. Aldığı hasarı, kaynağı sahibin kendisi değilse sahibine iletir.</p>
 */
public class MorphPartEntity extends Entity {

    /** Sahip varlığın kimliği. */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(MorphPartEntity.class, EntityDataSerializers.f_135028_);
    /** {@link MorphDragonParts} parça indeksi. */
    private static final EntityDataAccessor<Integer> DATA_PART_INDEX =
            SynchedEntityData.m_135353_(MorphPartEntity.class, EntityDataSerializers.f_135028_);
    /** Ejderhanın render boyutu; parça ölçeği bundan türetilir. */
    private static final EntityDataAccessor<Float> DATA_RENDER_SIZE =
            SynchedEntityData.m_135353_(MorphPartEntity.class, EntityDataSerializers.f_135029_);

    /** Sahip yok. */
    public static final int NO_OWNER = -1;

    public MorphPartEntity(EntityType<? extends MorphPartEntity> type, Level level) {
        super(type, level);
        this.f_19811_ = true;
        this.f_19794_ = true;
        this.m_20242_(true); // yerçekimi yok
    }

    // -----------------------------------------------------------------
    // senkronize veri
    // -----------------------------------------------------------------

    @Override
    protected void m_8097_() {
        // These defaults make an unbound part invalid rather than attached to some random entity
        // id.
        this.f_19804_.m_135372_(DATA_OWNER_ID, NO_OWNER);
        this.f_19804_.m_135372_(DATA_PART_INDEX, 0);
        this.f_19804_.m_135372_(DATA_RENDER_SIZE, 0.0f);
    }

    public int getOwnerId() { return this.f_19804_.m_135370_(DATA_OWNER_ID); }

    /** {@link MorphDragonParts} parça indeksi. */
    public int getPartIndex() { return this.f_19804_.m_135370_(DATA_PART_INDEX); }

    public float getRenderSize() { return this.f_19804_.m_135370_(DATA_RENDER_SIZE); }

    /**
     * Sahibi, parça indeksini ve render boyutunu ayarlar, boyutları yeniler.
     */
    public void setup(int ownerId, int partIndex, float renderSize) {
        // All three values are written before m_6210_, so the refreshed dimensions already see the
        // new part index and size.
        this.f_19804_.m_135381_(DATA_OWNER_ID, ownerId);
        this.f_19804_.m_135381_(DATA_PART_INDEX, partIndex);
        this.f_19804_.m_135381_(DATA_RENDER_SIZE, renderSize);
        this.m_6210_();
    }

    /**
     * Render boyutunu yalnızca değiştiyse günceller ve boyutları yeniler.
     */
    public void setRenderSize(float renderSize) {
        // The exact float comparison skips the write and the dimension refresh when nothing
        // changed. Tick adds a 0.05 tolerance on top of this.
        if (getRenderSize() != renderSize) {
            this.f_19804_.m_135381_(DATA_RENDER_SIZE, renderSize);
            this.m_6210_();
        }
    }

    /** Sahip varlık; yoksa null. */
    public Entity owner() {
        int id = getOwnerId();
        if (id == NO_OWNER) return null;
        // The id is an entity number looked up in this part's own level, so an owner in another
        // level resolves to null or fails the level check in tick.
        return this.m_9236_().m_6815_(id);
    }

    /** Bu parçanın verilen varlığa ait olup olmadığı. */
    public boolean isOwnedBy(Entity entity) {
        return entity != null && getOwnerId() == entity.m_19879_();
    }

    // -----------------------------------------------------------------
    // tik
    // -----------------------------------------------------------------

    /**
     * Parçayı sahibine göre yeniden konumlar; geçersiz durumda kendini kaldırır.
     */
    @Override
    public void m_8119_() {
        // The parent tick runs first. Then the part is dropped if the owner is gone or removed,
        // the index maps to no part, the owner is in a different level, or the scale is not
        // positive.
        super.m_8119_();
        Entity owner = owner();
        MorphDragonParts.Part part = MorphDragonParts.part(getPartIndex());
        double scale = MorphDragonParts.scale(getRenderSize());
        if (owner == null || owner.m_213877_() || part == null || owner.m_9236_() != this.m_9236_()
                || scale <= 0.0D) {
            this.m_146870_();
            return;
        }

        // Sunucuda oyuncu sahibin güncel ejderha boyutu izlenir; boyut yoksa parça kaldırılır.
        if (!this.m_9236_().f_46443_ && owner instanceof Player morphPlayer) {
            float liveSize;
            try {
                // If the size lookup throws, the stored size is kept, so an error there never
                // removes the part.
                liveSize = MorphCommonEventHandler.dragonRenderSize(morphPlayer);
            } catch (Throwable ignored) {
                liveSize = getRenderSize();
            }
            if (liveSize <= 0.0f) {
                this.m_146870_();
                return;
            }
            // The 0.05 tolerance avoids resyncing on tiny drift. With a stored size of 2.00, a
            // live 2.03 changes nothing, while 2.10 is written and synced. The scale used below
            // was computed before this write, so the new size takes effect for placement on the
            // next tick.
            if (Math.abs(liveSize - getRenderSize()) > 0.05f) {
                setRenderSize(liveSize);
            }
        }

        MorphDragonParts.Box box = MorphDragonParts.place(
                part,
                scale,
                yawOf(owner),
                owner.m_20185_(),
                owner.m_20186_(),
                owner.m_20189_());

        // Only the box's x, y and z are applied here; the hitbox size comes from m_6972_.
        this.m_6034_(box.x(), box.y(), box.z());

        // Read from the JVM system property morphsofpkg.partDebug on every tick, so logging can be
        // switched at runtime without a restart.
        if (morphDebug()) {
            LoggerFactory.getLogger("morphsofpkg/parts").info(
                    "[MorphPart] {} sahip={} kutu=({},{},{}) yaw={} rs={}",
                    m_9236_().f_46443_ ? "istemci" : "sunucu",
                    getOwnerId(),
                    fmt(box.x()), fmt(box.y()), fmt(box.z()),
                    fmt(yawOf(owner)),
                    fmt(getRenderSize()));
        }
    }

    /**
     * Sahibin gövde açısı: oyuncularda boyun sınırlı sunucu gövde açısı, diğer canlılarda
     * gövde yaw'ı, kalanlarda varlık yaw'ı.
     */
    private static double yawOf(Entity owner) {
        // partBodyYaw caches one result per player per tick. Every part of the same player
        // therefore gets the same body yaw, and the second call made for logging doesn't advance
        // the neck again.
        if (owner instanceof Player player) return MorphNeck.partBodyYaw(player);
        return owner instanceof LivingEntity living ? living.f_20883_ : owner.m_146908_();
    }

    // -----------------------------------------------------------------
    // boyutlar
    // -----------------------------------------------------------------

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        MorphDragonParts.Part part = MorphDragonParts.part(getPartIndex());
        double scale = MorphDragonParts.scale(getRenderSize());
        if (part == null || scale <= 0.0D) {
            // An invalid index or size falls back to the parent's dimensions instead of a
            // zero-sized box.
            return super.m_6972_(pose);
        }
        // En az 0.05 boyut.
        return EntityDimensions.m_20395_(
                (float) Math.max(0.05D, part.scaleX() * scale),
                (float) Math.max(0.05D, part.scaleY() * scale));
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        // On clients, synced values arrive here rather than through setup, so this is where their
        // hitboxes catch up.
        super.m_7350_(accessor);
        // Parça veya boyut değişince hitbox yenilenir.
        if (DATA_PART_INDEX.equals(accessor) || DATA_RENDER_SIZE.equals(accessor)) this.m_6210_();
    }

    // -----------------------------------------------------------------
    // hasar
    // -----------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Entity owner = owner();
        if (owner == null || this.m_213877_()) return false;

        // Sahibin kendi verdiği hasar yok sayılır.
        if (source == null) return false;
        // Both the causing entity and the direct entity are compared, so the owner's attacks and
        // projectiles passing through its own parts don't hurt it.
        if (source.m_7639_() == owner || source.m_7640_() == owner) return false;

        // Hasar sahibine iletilir.
        return owner.m_6469_(source, amount);
    }

    /**
     * İstemcide yerel oyuncuya ait parçalar seçilemez; diğer her durumda seçilebilir.
     */
    @Override
    public boolean m_6087_() {
        // Only on a client-side level in the client distribution is the local player's ownership
        // checked, so their own parts are skipped when picking. If the guard throws, the part
        // stays pickable.
        if (this.m_9236_().f_46443_ && FMLEnvironment.dist == Dist.CLIENT) {
            try {
                return !MorphPartPickGuard.ownedByLocalPlayer(getOwnerId());
            } catch (Throwable ignored) {
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    // -----------------------------------------------------------------
    // kayıt (parçalar kaydedilmez)
    // -----------------------------------------------------------------

    protected void m_7378_(CompoundTag tag) {}

    protected void m_7380_(CompoundTag tag) {}

    /**
     * Forge's spawning packet is used so clients can create this modded entity type.
     */
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private static boolean morphDebug() {
        try {
            return Boolean.getBoolean("morphsofpkg.partDebug");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a dot as the decimal separator in logs whatever the system locale; for
        // example, 1.5 becomes "1.50".
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
