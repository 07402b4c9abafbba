package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dönüşüm (fake) varlığının gövde ve baş yaw değerlerini oyuncunun bakışından hesaplar.
 *
 * <p>Gövde bakışı boyun sınırı kadar geriden izler: oyuncu hareket ederken bakışa doğru döner,
 * dururken yalnızca sınır aşıldığında döner. Baş her zaman bakış yönündedir.</p>
 */
public final class MorphNeck {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /** Sınır içindeyken gövdenin bakışa yaklaşma oranı (tik başına). */
    private static final float BODY_FOLLOW = 0.3f;

    /** Sınır aşıldığında aşan kısmın kapatılma oranı (tik başına). */
    private static final float BODY_FOLLOW_FAST = 0.6f;

    /** İstemci tarafı, oyuncu başına son hesaplanan durum. */
    private static final Map<UUID, State> STATE = new ConcurrentHashMap<>();

    /** Parça hitbox'ları için sunucu tarafı, oyuncu başına gövde durumu. */
    private static final Map<UUID, State> SERVER_STATE = new ConcurrentHashMap<>();

    /** The same for part entities ticking on the client, so an integrated server keeps its own. */
    private static final Map<UUID, State> CLIENT_PART_STATE = new ConcurrentHashMap<>();

    /** Bir tikte hesaplanan gövde/baş yaw değerleri ve önceki değerleri. */
    private record State(int tick, float bodyYaw, float bodyYawO, float headYaw, float headYawO) {}

    private MorphNeck() {}

    /** Boyun davranışı yapılandırmada açık mı; okunamazsa açık sayılır. */
    public static boolean enabled() {
        try {
            // Any Throwable, including a config that is not yet loaded, leaves the neck enabled.
            return Config.MORPH_NECK.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static float limitDeg() {
        try {
            // The limit is never below 5 degrees, whatever the config holds.
            return Math.max(5.0f, (float) Config.MORPH_NECK_LIMIT_DEG.get().intValue());
        } catch (Throwable ignored) {
            return 75.0f; // varsayılan
        }
    }

    /** Durumu oyuncu tiki başına bir kez ilerletir ve fake varlığa yazar. */
    public static void apply(Player player, LivingEntity fake) {
        if (player == null || fake == null) return;
        int tick = player.f_19797_;
        UUID id = player.m_20148_();
        State st = STATE.get(id);
        // Advances at most once per player tick. Repeated calls in the same tick reuse the state,
        // so the follow rates apply once per tick regardless of call count.
        if (st == null || st.tick != tick) {
            st = advance(player, fake, st);
            STATE.put(id, st);
        }
        write(fake, st);
    }

    /**
     * Fake kendi tikini işledikten sonra, sahibinin güncel tikine ait durumu yeniden yazar.
     */
    public static void afterFakeTick(LivingEntity fake) {
        // Unlike apply, this does nothing when the neck is disabled in config.
        if (fake == null || !enabled()) return;
        UUID owner = MorphHeldStill.ownerOf(fake);
        if (owner == null) return;
        State st = STATE.get(owner);
        if (st == null) return;
        Player player = fake.m_9236_().m_46003_(owner);
        // Durum yalnızca oyuncunun aynı tikine aitse yazılır.
        if (player != null && st.tick == player.f_19797_) {
             write(fake, st);
        }
    }

    private static void write(LivingEntity fake, State st) {
        // Modelin dünya yönü ofseti her değere eklenir.
        float off = MorphFacing.worldOffset(fake);
        fake.m_146922_(st.bodyYaw + off);
        fake.f_19859_ = st.bodyYawO + off;
        fake.f_20883_ = st.bodyYaw + off;
        fake.f_20884_ = st.bodyYawO + off;
        fake.f_20885_ = st.headYaw + off;
        fake.f_20886_ = st.headYawO + off;
    }

    // -----------------------------------------------------------------------
    // sunucu tarafı vücut dönmesi
    // -----------------------------------------------------------------------

    /**
     * Sunucu tarafında, boyun sınırlı gövde yaw'ını oyuncu tiki başına bir kez hesaplar.
     */
    public static float partBodyYaw(Player player) {
        if (player == null) return 0f;
        Map<UUID, State> states = player.m_9236_().f_46443_ ? CLIENT_PART_STATE : SERVER_STATE;
        // Bu tik için zaten hesaplandı.
        State prev = states.get(player.m_20148_());
        // Every part entity of the same player calls this each tick. The cache keeps the body from
        // advancing once per part.
        if (prev != null && prev.tick == player.f_19797_) return prev.bodyYaw;
        float look = player.f_20885_;
        // The first call seeds from the player's own body yaw.
        float body = prev != null ? prev.bodyYaw : player.f_20883_;
        float limit = limitDeg();
        float delta = Mth.m_14177_(look - body);
        // Same rule as advance, but the type comes from the capability because no fake entity
        // exists here. Example with limit 75: delta 40 while moving adds 12. Delta 100 adds
        // (100-75)*0.6=15, and delta -100 adds -15.
        if (isMoving(player) || bodyFollowsLookAlways(morphTypeOf(player))) {
            if (Math.abs(delta) <= limit) {
                body += delta * BODY_FOLLOW;
            } else {
                body += (delta - Math.copySign(limit, delta)) * BODY_FOLLOW_FAST;
            }
        } else if (Math.abs(delta) > limit) {
            body += (delta - Math.copySign(limit, delta)) * BODY_FOLLOW_FAST;
        }

        body = Mth.m_14177_(body);
        // Previous values equal the current ones, since only bodyYaw and tick are read back.
        states.put(player.m_20148_(), new State(player.f_19797_, body, body, look, look));
        return body;
    }

    /** Oyuncunun mevcut morf tipi; yetenek yoksa null. */
    private static net.minecraft.world.entity.EntityType<?> morphTypeOf(Player player) {
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            return cap == null ? null : cap.getCurrentMorph();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // vücut döndürmesi
    // -----------------------------------------------------------------------

    private static State advance(Player player, LivingEntity fake, State prev) {
        try {
            // AC ışını aktifken gövde ve baş doğrudan bakış yönüne kilitlenir.
            if (AcBeamClient.isActive(player.m_20148_())) {
                float lookYaw = player.f_20885_;
                // sibling keeps the previous head yaw in the same turn as the new one, so the
                // locked look does not interpolate across a wrap.
                float lookYawO = prev != null ? sibling(lookYaw, prev.headYaw) : lookYaw;

                return new State(player.f_19797_, lookYaw, lookYawO, lookYaw, lookYawO);

            }

            /*
             * Gövde hareket ederken bakışı izler; dururken yalnızca boyun sınırı aşıldığında,
             * aşan kısım kadar döner.
             */
            float limit = limitDeg();
            float look = player.f_20885_;
            float body = prev != null ? prev.bodyYaw : player.f_20883_;

            float delta = Mth.m_14177_(look - body);
            boolean bodyFollowsLook =
                    isMoving(player) || bodyFollowsLookAlways(fake);
            if (bodyFollowsLook) {
                if (Math.abs(delta) <= limit) {
                    body += delta * BODY_FOLLOW;
                } else {
                    body += (delta - Math.copySign(limit, delta)) * BODY_FOLLOW_FAST;
                }
            } else {
                if (Math.abs(delta) > limit) {
                    body += (delta - Math.copySign(limit, delta)) * BODY_FOLLOW_FAST;
                }
            }

            body = Mth.m_14177_(body);

            // Baş, gövdeye göre bakış yönündedir.
            float head = body + Mth.m_14177_(look - body);

            // Önceki değerler, enterpolasyonda sarma olmaması için şimdiki değerin turuna taşınır.
            float bodyO = prev != null ? sibling(body, prev.bodyYaw) : body;
            float headO = prev != null ? sibling(head, prev.headYaw) : head;

            return new State(player.f_19797_, body, bodyO, head, headO);
        } catch (Throwable t) {
            // The fallback state is still stamped with this tick, so apply caches it for the rest
            // of the tick.
            LOGGER.warn("[MorphNeck] boyun hesabı başarısız — ham kopyaya düşülüyor.", t);
            return new State(player.f_19797_, player.f_20883_, player.f_20884_, player.f_20885_, player.f_20886_);
        }
    }

    /** Oyuncu yatayda hareket ediyor, yüzüyor ya da süzülüyor mu. */
    private static boolean isMoving(Player player) {
        // Son tikteki yatay konum değişimi.
        double dx = player.m_20185_() - player.f_19854_;
        double dz = player.m_20189_() - player.f_19856_;
        // The squared threshold of 1e-9 means more than about 3.2e-5 blocks of horizontal travel
        // in one tick.
        if (dx * dx + dz * dz > 1.0e-9) return true;
        // Yüzme ve süzülme hareket sayılır.
        if (player.m_6069_() || player.m_21255_()) return true;
        // Yatay hız.
        try {
            // The velocity check comes last; a failure here counts as not moving.
            return player.m_20184_().m_165925_() > 1.0e-6;

           } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Gövdesi duruyorken de bakışı izleyen (ejderha) tipleri.
     */
    private static boolean bodyFollowsLookAlways(LivingEntity fake) {
        return fake != null && bodyFollowsLookAlways(fake.m_6095_());
    }

    /** {@link #partBodyYaw} için tip tabanlı sürüm. */
    private static boolean bodyFollowsLookAlways(net.minecraft.world.entity.EntityType<?> type) {
        if (type == null) return false;
        try {
            net.minecraft.resources.ResourceLocation key =
                    net.minecraft.world.entity.EntityType.m_20613_(type);
            if (key == null) return false;
            String ns = key.m_135827_();
            // In the first namespace only type paths containing "dragon" match; in the other two,
            // every type matches.
            if ("iceandfire".equals(ns)) return key.m_135815_().contains("dragon");
            return "dragonsofberk".equals(ns) || "bookofdragons".equals(ns);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** {@code prev} ile aynı açıyı veren, {@code now}'a en yakın değer. */
    private static float sibling(float now, float prev) {
        // Example: now=10, prev=350 gives -10, which is the same angle as 350 placed next to 10.
        return now + Mth.m_14177_(prev - now);
    }
    /**
     * Clears every map. A leftover State with an older tick would otherwise seed the body yaw from
     * a stale value.
     */
    public static void forget(UUID id) {
        if (id == null) return;
        STATE.remove(id);
        SERVER_STATE.remove(id);
        CLIENT_PART_STATE.remove(id);
    }
}
