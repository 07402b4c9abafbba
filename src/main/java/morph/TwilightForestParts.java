package morph;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-part Twilight Forest morph models (naga segments, hydra heads and necks), drawn with
 * TwilightForest's own multipart renderers.
 *
 * <p>The parts come from a client-side instance of the TF creature, built against the player's
 * level and read out by reflection. Every call below is reflection + try/catch: a TF layout change
 * can only drop the extra parts, never the morph.</p>
 */
public final class TwilightForestParts {

    private static final Logger LOGGER = LoggerFactory.getLogger("morphsofpkg/tfparts");
    private static final String NS = "twilightforest";
    private static final ResourceLocation R_NAGA_SEGMENT = tf("naga_segment");
    private static final ResourceLocation R_HYDRA_HEAD = tf("hydra_head");
    private static final ResourceLocation R_HYDRA_NECK = tf("hydra_neck");

    /** Minimum gap between failed rig-build attempts. */
    private static final long RETRY_NANOS = 5_000_000_000L;

    /** One live rig per player uuid, dropped when the player switches to another morph type. */
    private static final Map<UUID, Rig> RIGS = new ConcurrentHashMap<>();

    private static long retryAt;
    private static boolean warned;

    private TwilightForestParts() {}

    /** True for the TF morph entity types that render as multi-part creatures. */
    public static boolean isPartsMorph(EntityType<?> type) {
        // Null types and types outside the twilightforest namespace are never multi-part morphs.
        if (type == null) return false;
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null || !NS.equals(key.m_135827_())) return false;
        String path = key.m_135815_();
        return "naga".equals(path) || "hydra".equals(path);
    }

    /**
     * Kill switch for the hydra parts only ({@code -Dmorphsofpkg.tfHydraParts=false}, default on).
     * The naga segments are unaffected.
     */
    public static boolean hydraPartsEnabled() {
        try {
            // Only "false", in any case, turns this off. Any other value, or an exception while
            // reading the property, keeps it on.
            return !"false".equalsIgnoreCase(System.getProperty("morphsofpkg.tfHydraParts", "true"));
        } catch (Throwable t) {
            return true;
        }
    }

    private static boolean isHydra(EntityType<?> type) {
        if (type == null) return false;
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            return key != null && NS.equals(key.m_135827_()) && "hydra".equals(key.m_135815_());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Kill switch ({@code -Dmorphsofpkg.tfParts=false}): skips drawing the parts, keeps the morph. */
    public static boolean enabled() {
        try {
            // Only "false", in any case, turns this off. Any other value, or an exception while
            // reading the property, keeps it on.
            return !"false".equalsIgnoreCase(System.getProperty("morphsofpkg.tfParts", "true"));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Draws the extra parts of a multi-part morph relative to {@code playerPos}. Any failure is
     * logged once and the morph itself keeps rendering without its parts.
     */
    public static void render(Player player, EntityType<?> type, Vec3 playerPos, float partialTick,
            PoseStack pose, MultiBufferSource bufferSource, int light) {
        // A null type is left for isPartsMorph to reject.
        if (player == null || playerPos == null || pose == null) return;
        if (!enabled()) return;
        try {
            // This returns before the rig lookup, so an existing hydra rig stays in RIGS while
            // hydra parts are switched off.
            if (!hydraPartsEnabled() && isHydra(type)) return;
            Rig rig = rig(player, type);
            if (rig == null) return;

            // Keep the parent entity in step with the player.
            rig.parent.m_6034_(playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_);
            rig.parent.m_146922_(player.f_20883_);
            rig.parent.f_19859_ = player.f_20883_;
            rig.parent.f_19797_ = player.f_19797_;

            if (rig.naga) {
                renderNaga(rig, player, playerPos, partialTick, pose, bufferSource, light);
            } else {
                renderHydra(rig, player, playerPos, partialTick, pose, bufferSource, light);
            }
        } catch (Throwable t) {
            failOnce("cizim", t);
        }
    }

    /** Drops a player's rig and discards its parent entity. */
    public static void clear(UUID uuid) {
        if (uuid == null) return;
        Rig rig = RIGS.remove(uuid);
        if (rig != null) rig.discard();
    }

    public static void clearAll() {
        // This iterates a snapshot of the keys while clear removes entries.
        for (UUID uuid : new ArrayList<>(RIGS.keySet())) clear(uuid);
    }

    // ======================================================================
    // Rig building (retried at most every five seconds after a failure)
    // ======================================================================

    private static Rig rig(Player player, EntityType<?> type) {
        UUID uuid = player.m_20148_();
        Rig existing = RIGS.get(uuid);
        if (existing != null) {
            // The rig is reused only for the same type instance. Any other type discards the old
            // parent entity first, and a non-parts type then gets no rig.
            if (existing.type == type) return existing;
            clear(uuid);
        }
        if (!isPartsMorph(type)) return null;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;
        // retryAt is shared by all players, so one failed build holds back every build for five
        // seconds. A success never resets it, and nothing is scheduled while there is no level.
        if (System.nanoTime() < retryAt) return null;
        Rig built = build(type);
        if (built == null) {
            // RETRY_NANOS is 5_000_000_000 ns, which is five seconds.
            retryAt = System.nanoTime() + RETRY_NANOS;
            return null;
        }
        RIGS.put(uuid, built);
        return built;
    }

    private static Rig build(EntityType<?> type) {
        try {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            ResourceLocation key = EntityType.m_20613_(type);
            if (level == null || key == null) return null;
            // The type is looked up again in the Forge registry by its key before an instance is
            // created.
            EntityType<?> shape = ForgeRegistries.ENTITY_TYPES.getValue(key);
            if (shape == null) return null;
            Entity parent = shape.m_20615_(level);
            if (parent == null) return null;

            // Every key other than naga is built as a hydra. isPartsMorph already limited keys to
            // naga and hydra.
            Rig rig = "naga".equals(key.m_135815_()) ? buildNaga(type, parent) : buildHydra(type, parent);
            if (rig != null) return rig;
            // A builder that returns null leaves a parent entity behind, which is discarded here.
            parent.m_146870_();
            return null;
        } catch (Throwable t) {
            failOnce("kurulum", t);
            return null;
        }
    }

    private static Rig buildNaga(EntityType<?> type, Entity parent) throws Exception {
        EntityRenderer<?> renderer = partRenderer(R_NAGA_SEGMENT);
        if (renderer == null) return null;
        Object segs = field(parent.getClass(), parent, "bodySegments");
        if (!(segs instanceof Object[] array) || array.length == 0) return null;

        Rig rig = new Rig(type, parent, true);
        rig.renderer = renderer;
        for (Object o : array) {
            if (o instanceof Entity seg) rig.parts.add(seg);
        }
        if (rig.parts.isEmpty()) return null;
        // nodes has one slot per segment. Null marks a segment with no position yet.
        for (int i = 0; i < rig.parts.size(); i++) rig.nodes.add(null);
        return rig;
    }

    private static Rig buildHydra(EntityType<?> type, Entity parent) throws Exception {
        EntityRenderer<?> headRenderer = partRenderer(R_HYDRA_HEAD);
        EntityRenderer<?> neckRenderer = partRenderer(R_HYDRA_NECK);
        if (headRenderer == null || neckRenderer == null) return null;
        Object containers = field(parent.getClass(), parent, "hc");
        if (!(containers instanceof Object[] array)) return null;

        Rig rig = new Rig(type, parent, false);
        rig.renderer = neckRenderer;
        rig.headRenderer = headRenderer;
        // Render at most three heads.
        int drawn = Math.min(3, array.length);
        for (int i = 0; i < array.length && rig.heads.size() < drawn; i++) {
            Object c = array[i];
            if (c == null) continue;
            Object headObj = field(c.getClass(), c, "headEntity");
            if (!(headObj instanceof Entity head)) continue;
            HeadRig headRig = new HeadRig();
            headRig.index = TwilightForestModelParts.hydraDrawnIndex(i);
            headRig.head = head;
            Object necks = method(c.getClass(), c, "getNeckArray");
            if (necks instanceof Object[] neckArray) {
                for (Object n : neckArray) if (n instanceof Entity neck) headRig.necks.add(neck);
            }
            rig.heads.add(headRig);
        }
        if (rig.heads.isEmpty()) return null;
        return rig;
    }

    /** TF's baked part-entity renderer lookup, e.g. the {@code naga_segment} renderer. */
    private static EntityRenderer<?> partRenderer(ResourceLocation key) {
        try {
            // This is a nested class, hence the $ name. lookup is static, so it is invoked with a
            // null target.
            Class<?> cls = Class.forName("twilightforest.client.TFClientSetup$BakedMultiPartRenderers");
            Method lookup = cls.getMethod("lookup", ResourceLocation.class);
            Object renderer = lookup.invoke(null, key);
            return renderer instanceof EntityRenderer<?> r ? r : null;
        } catch (Throwable t) {
            // warned is shared with failOnce, so only the first failure of any kind is logged.
            // Building and drawing are still attempted after that.
            if (!warned) {
                warned = true;
                LOGGER.info("[Morph] TF parça çizicisi alınamadı ({}): {} — parça çizimi kapalı.", key, t.toString());
            }
            return null;
        }
    }

    private static Object field(Class<?> cls, Object target, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        // getDeclaredField looks only at the exact class. A field declared in a superclass throws,
        // which build catches and logs once.
        f.setAccessible(true);
        return f.get(target);
    }

    private static Object method(Class<?> cls, Object target, String name) throws Exception {
        // Only public methods are found, inherited ones included.
        Method m = cls.getMethod(name);
        return m.invoke(target);
    }

    /** Per-class cache of a part's public {@code renderYawOffset} / {@code prevRenderYawOffset} fields. */
    private static final java.util.Map<Class<?>, Field[]> YAW_OFFSET_FIELDS =
            new java.util.concurrent.ConcurrentHashMap<>();

    private static void setRenderYawOffset(Entity part, float bodyYaw) {
        try {
            // A class missing either public field caches an empty array, so its parts are never
            // written and the lookup is not repeated. getField also finds inherited public fields.
            Field[] fields = YAW_OFFSET_FIELDS.computeIfAbsent(part.getClass(), c -> {
                try {
                    return new Field[] {c.getField("renderYawOffset"), c.getField("prevRenderYawOffset")};
                } catch (Throwable ignored) {
                    return new Field[0]; // memoized: don't resolve a missing field per part per frame
                }
            });
            // Both fields get the same value, so a neck's facing is never interpolated between
            // frames.
            for (Field f : fields) f.setFloat(part, bodyYaw);
        } catch (Throwable t) {
            failOnce("renderYawOffset", t);
        }
    }

    // ======================================================================
    // Per-frame rendering
    // ======================================================================

    private static void renderNaga(Rig rig, Player player, Vec3 playerPos, float pt,
            PoseStack pose, MultiBufferSource bufferSource, int light) {
        // The wanted count is capped by the segments the creature actually has. Zero or less draws
        // nothing.
        int want = TwilightForestModelParts.nagaSegmentCount(
                player.m_21223_(), player.m_21233_());
        int count = Math.min(want, rig.parts.size());
        if (count <= 0) return;

        // Each segment trails its forward neighbour by a fixed spacing; segments without a
        // position yet start behind the player.
        double seg = 1.7;
        TwilightForestModelParts.Point ahead = pt(playerPos);
        for (int i = 0; i < count; i++) {
            Vec3 cur = rig.nodes.get(i);
            // A segment with no stored position is placed seg * (i + 0.5) behind the player: 0.85,
            // 2.55, 4.25 for i = 0, 1, 2.
            if (cur == null) cur = behind(playerPos, player.f_20883_, seg * (i + 0.5));
            // Positions carry over between frames in nodes, so each segment is pulled after the
            // point ahead of it rather than reset.
            TwilightForestModelParts.Point next =
                    TwilightForestModelParts.follow(ahead, pt(cur), seg);
            rig.nodes.set(i, toVec(next));
            ahead = next;
        }
        // Unused segments park on the last live one.
        Vec3 tail = rig.nodes.get(count - 1);
        for (int i = count; i < rig.nodes.size(); i++) rig.nodes.set(i, tail);

        // Tail first (back to front): a segment's yaw is the direction to the segment in front
        // (player for the first one).
        for (int i = count - 1; i >= 0; i--) {
            Vec3 p = rig.nodes.get(i);
            Vec3 front = (i == 0) ? playerPos : rig.nodes.get(i - 1);
            float yaw = (float) TwilightForestModelParts.yawTo(pt(p), pt(front));
            drawPart(rig.renderer, rig.parts.get(i), p, playerPos, yaw, 0.0F,
                    player, pt, pose, bufferSource, light, PartKind.NAGA_SEGMENT);
        }
    }

    private static void renderHydra(Rig rig, Player player, Vec3 playerPos, float pt,
            PoseStack pose, MultiBufferSource bufferSource, int light) {
        double yaw = player.f_20883_;
        for (HeadRig head : rig.heads) {
            // Chain offsets are scaled around the player position.
            List<TwilightForestModelParts.Point> chain = TwilightForestModelParts
                    .hydraChain(pt(playerPos), yaw, player.f_19797_, head.index);
            double scl = 1.0;
            // The chain is copied, so set never changes the list hydraChain returned.
            chain = new ArrayList<>(chain);
            for (int i = 0; i < chain.size(); i++) {
                chain.set(i, TwilightForestModelParts.scaled(pt(playerPos), chain.get(i), scl));
            }
            int last = chain.size() - 1;

            // The head sits at the chain's end.
            TwilightForestModelParts.Point tip = chain.get(last);
            float headYaw = (float) TwilightForestModelParts
                    .hydraHeadYaw(yaw, player.f_20885_, head.index, player.f_19797_);
            float headPitch = (float) TwilightForestModelParts
                    .hydraHeadPitch(player.f_19797_, head.index);

            // The player's yaw turned half a turn, so 90 becomes 270.
            float bodyYaw = (float) (player.f_20883_ + 180.0);
            double viewAngle = headYaw - yaw;
            List<TwilightForestModelParts.NeckNode> neckNodes = TwilightForestModelParts.hydraNeckChain(
                    TwilightForestModelParts.scaled(pt(playerPos),
                            TwilightForestModelParts.hydraAttach(pt(playerPos), yaw, head.index), scl),
                    tip, bodyYaw, headYaw, headPitch, viewAngle);
            // The head is drawn at the first neck node when the neck chain has any.
            TwilightForestModelParts.Point headDraw = neckNodes.isEmpty() ? tip : neckNodes.get(0).pos();

            // Neck entities beyond the chain's length, or chain nodes beyond the number of neck
            // entities, are not drawn.
            for (int i = 0; i < neckNodes.size() && i < head.necks.size(); i++) {
                TwilightForestModelParts.NeckNode node = neckNodes.get(i);
                drawPart(rig.renderer, head.necks.get(i), toVec(node.pos()), playerPos,
                        (float) node.yaw(), (float) node.pitch(), player, pt, pose, bufferSource, light,
                        PartKind.HYDRA_NECK, (float) scl);
            }
            drawPart(rig.headRenderer, head.head, toVec(headDraw), playerPos, headYaw, headPitch,
                    player, pt, pose, bufferSource, light, PartKind.HYDRA_HEAD, (float) scl);
        }
    }

    /** Which TF part an entity is; picks the yaw convention it is drawn with. */
    private enum PartKind { NAGA_SEGMENT, HYDRA_NECK, HYDRA_HEAD }

    private static void drawPart(EntityRenderer<?> genericRenderer, Entity part, Vec3 node,
            Vec3 playerPos, float yaw, float pitch, Player player, float pt,
            PoseStack pose, MultiBufferSource bufferSource, int light, PartKind kind) {
        drawPart(genericRenderer, part, node, playerPos, yaw, pitch, player, pt, pose, bufferSource, light, kind, 1.0f);
    }

    /** One morph part through the TF renderer, placed at {@code node} relative to {@code playerPos}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void drawPart(EntityRenderer<?> genericRenderer, Entity part, Vec3 node,
            Vec3 playerPos, float yaw, float pitch, Player player, float pt,
            PoseStack pose, MultiBufferSource bufferSource, int light, PartKind kind, float scl) {
        if (genericRenderer == null || part == null || node == null) return;

        float bodyYaw = switch (kind) {
            // Each part kind takes yaw differently. Segments get 180 - yaw, so yaw 30 gives 150.
            // Heads get -yaw. Necks get 0 here and -yaw through renderYawOffset.
            case NAGA_SEGMENT -> 180.0f - yaw;
            case HYDRA_NECK -> 0.0f; // necks take their facing from renderYawOffset instead
            default -> -yaw;
        };
        // Hydra necks read their facing from renderYawOffset.
        if (kind == PartKind.HYDRA_NECK) setRenderYawOffset(part, -yaw);
        part.m_6034_(node.f_82479_, node.f_82480_, node.f_82481_);
        part.m_146922_(bodyYaw);
        part.f_19859_ = bodyYaw;
        part.m_146926_(pitch);
        part.f_19860_ = pitch;
        part.f_19797_ = player.f_19797_;

        // The pop runs in finally, so a throwing renderer leaves the pose stack balanced. The
        // exception then reaches the catch in render.
        pose.m_85836_();
        try {
            pose.m_85837_(node.f_82479_ - playerPos.f_82479_, node.f_82480_ - playerPos.f_82480_,
                    node.f_82481_ - playerPos.f_82481_);
            // Scale is applied only for positive values other than 1. Zero or negative scl draws
            // unscaled.
            if (scl != 1.0f && scl > 0.0f) {
                pose.m_85841_(scl, scl, scl);
            }
            ((EntityRenderer) genericRenderer).m_7392_(part, bodyYaw, pt, pose, bufferSource, light);
        } finally {
            pose.m_85849_();
        }
    }

    private static Vec3 behind(Vec3 playerPos, double playerYaw, double distance) {
        double rad = Math.toRadians(playerYaw);
        // Yaw 0 gives forward (0, 0, 1) and yaw 90 gives (-1, 0, 0). The result is the player
        // position minus forward * distance, on the player's y.
        double fx = -Math.sin(rad), fz = Math.cos(rad); // forward direction for this yaw
        return new Vec3(playerPos.f_82479_ - fx * distance, playerPos.f_82480_, playerPos.f_82481_ - fz * distance);
    }

    private static TwilightForestModelParts.Point pt(Vec3 v) {
        return new TwilightForestModelParts.Point(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    private static Vec3 toVec(TwilightForestModelParts.Point p) {
        return new Vec3(p.x(), p.y(), p.z());
    }

    private static ResourceLocation tf(String path) {
        return ResourceLocation.fromNamespaceAndPath(NS, path);
    }

    private static void failOnce(String step, Throwable t) {
        // This shares its once-only flag with partRenderer.
        if (warned) return;
        warned = true;
        LOGGER.info("[Morph] TF parça {} başarısız: {} — parça çizimi kapalı.", step, t.toString());
    }

    // ======================================================================
    // State
    // ======================================================================

    private static final class Rig {
        final EntityType<?> type;
        final Entity parent;
        final boolean naga;
        EntityRenderer<?> renderer; // naga segment renderer / hydra neck renderer
        EntityRenderer<?> headRenderer; // hydra head renderer
        final List<Entity> parts = new ArrayList<>(); // naga: bodySegments (index 0 trails the player)
        final List<Vec3> nodes = new ArrayList<>(); // naga: segment positions
        final List<HeadRig> heads = new ArrayList<>(); // hydra

        Rig(EntityType<?> type, Entity parent, boolean naga) {
            this.type = type;
            this.parent = parent;
            this.naga = naga;
        }

        /**
         * Only the parent is discarded. The part entities are read from it and are not discarded
         * separately.
         */
        void discard() {
            parent.m_146870_();
        }
    }

    private static final class HeadRig {
        int index;
        Entity head;
        final List<Entity> necks = new ArrayList<>();
    }

}
