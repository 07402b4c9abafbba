package morph;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Client-side stand-in rendering of morphed players: instead of the player model, each morphed
 * player is drawn as one fake entity (a mob of the morph type) or one fake player (a player
 * disguise) that this class creates and keeps per player UUID. MorphAnimationTickHandler moves and
 * animates those fakes every tick; this class only creates, forgets and draws them.
 */
public class RenderHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** A fake player that stands in for a player wearing a player morph. */
    public static class FakePlayerMorph {
        public final AbstractClientPlayer fakePlayer;
        /** The disguise it was built for; a different disguise builds a new fake. */
        final PlayerMorphData data;

        FakePlayerMorph(AbstractClientPlayer fakePlayer, PlayerMorphData data) {
            this.fakePlayer = fakePlayer;
            this.data = data;
        }
    }

    /** Mob fake per morphed player UUID. */
    private static final Map<UUID, Entity> FAKE_ENTITIES = new ConcurrentHashMap<>();
    /** Fake player per morphed player UUID. */
    private static final Map<UUID, FakePlayerMorph> FAKE_PLAYERS = new ConcurrentHashMap<>();
    /**
     * Every fake this class made. Weak, so a fake that was replaced and dropped everywhere else
     * leaves the set on its own.
     */
    private static final Set<Entity> FAKES = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));
    /** Skin model ("slim" or "default") per disguise UUID, read by the fake player's model name. */
    private static final Map<UUID, String> FAKE_PLAYER_MODELS = new ConcurrentHashMap<>();
    /** Last water state seen per player UUID, set by updateWaterState. */
    private static final Map<UUID, Boolean> WATER_STATE = new ConcurrentHashMap<>();
    /**
     * Types whose preview threw once. They are skipped until the preview caches are cleared, so a
     * broken renderer does not throw on every frame of the menu.
     */
    private static final Set<EntityType<?>> FAILED_PREVIEWS = ConcurrentHashMap.newKeySet();
    /** Types whose fake could not be created; logged once each. */
    private static final Set<EntityType<?>> FAILED_FAKES = ConcurrentHashMap.newKeySet();

    /**
     * The morph menu's smoothed look angles. While set and the menu is open, every preview looks
     * along them instead of at the mouse.
     */
    private static volatile boolean menuLookSet = false;
    private static volatile float menuLookYaw = 0F;
    private static volatile float menuLookPitch = 0F;

    /** Player.f_36089_ (model customisation byte), looked up once. */
    private static EntityDataAccessor<Byte> modelPartsKey = null;
    private static boolean modelPartsKeyResolved = false;
    /** Entity.f_19798_ (wasTouchingWater), looked up once. */
    private static Field touchingWaterField = null;
    private static boolean touchingWaterFieldResolved = false;

    // ── Fake cache ───────────────────────────────────────────────────────────

    /**
     * Called after every local morph change: the local player's fakes are dropped, so the next
     * tick builds them again with the new type, variant or disguise.
     */
    public static void resetCache() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        clearPlayer(mc.f_91074_.m_20148_());
    }

    /** Forgets every fake (parts rig included) and the water state of one player. */
    public static void clearPlayer(UUID playerId) {
        if (playerId == null) return;
        discard(FAKE_ENTITIES.remove(playerId));
        TwilightForestParts.clear(playerId);
        FakePlayerMorph fp = FAKE_PLAYERS.remove(playerId);
        if (fp != null) discard(fp.fakePlayer);
        WATER_STATE.remove(playerId);
    }

    /** Called when the morph menu closes: failed previews are retried next time, the menu look ends. */
    public static void clearPreviewCaches() {
        FAILED_PREVIEWS.clear();
        menuLookSet = false;
        menuLookYaw = 0F;
        menuLookPitch = 0F;
    }

    private static void discard(Entity fake) {
        if (fake == null) return;
        FAKES.remove(fake);
        try {
            fake.m_146870_();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The player's mob fake of the given type, created in the player's level on first use or when
     * the type or level changed. Null when the type cannot be created there.
     */
    public static Entity ensureFakeEntity(Player player, EntityType<?> type) {
        if (player == null || type == null) return null;
        UUID id = player.m_20148_();
        Entity fake = FAKE_ENTITIES.get(id);
        if (fake != null && fake.m_6095_() == type && fake.m_9236_() == player.m_9236_()) return fake;
        discard(FAKE_ENTITIES.remove(id));
        Entity created;
        try {
            created = type.m_20615_(player.m_9236_());
        } catch (Throwable t) {
            created = null;
            if (FAILED_FAKES.add(type)) {
                LOGGER.warn("[Morph] could not create fake entity {}: {}", type, t.toString());
            }
        }
        if (created == null) return null;
        created.m_20359_(player);
        FAKES.add(created);
        FAKE_ENTITIES.put(id, created);
        return created;
    }

    /**
     * The player's fake player for this disguise, built through MorphPlayerSceneFactory on first
     * use or when the disguise or level changed. Null when no fake player can be made.
     */
    public static FakePlayerMorph ensureFakePlayer(Player player, PlayerMorphData data) {
        if (player == null || data == null) return null;
        UUID id = player.m_20148_();
        FakePlayerMorph current = FAKE_PLAYERS.get(id);
        if (current != null && current.data.equals(data)
                && current.fakePlayer.m_9236_() == player.m_9236_()) {
            return current;
        }
        FakePlayerMorph old = FAKE_PLAYERS.remove(id);
        if (old != null) discard(old.fakePlayer);
        Object built;
        try {
            built = MorphPlayerSceneFactory.build(data, ScreenPlayerScene.INSTANCE);
        } catch (Throwable t) {
            MorphDiag.swallow("render-handler", "fake-player", t);
            built = null;
        }
        if (!(built instanceof AbstractClientPlayer fakePlayer)) return null;
        fakePlayer.m_20359_(player);
        FAKES.add(fakePlayer);
        FakePlayerMorph made = new FakePlayerMorph(fakePlayer, data);
        FAKE_PLAYERS.put(id, made);
        return made;
    }

    /** True for the fakes (mob or player) this class made for morphed players. */
    public static boolean isMorphFakeEntity(Entity entity) {
        return entity != null && FAKES.contains(entity);
    }

    /** The player in the client level whose fake this is; null for anything else. */
    static Player ownerOf(Entity fake) {
        if (fake == null) return null;
        UUID owner = null;
        for (Map.Entry<UUID, Entity> e : FAKE_ENTITIES.entrySet()) {
            if (e.getValue() == fake) owner = e.getKey();
        }
        for (Map.Entry<UUID, FakePlayerMorph> e : FAKE_PLAYERS.entrySet()) {
            if (e.getValue().fakePlayer == fake) owner = e.getKey();
        }
        Minecraft mc = Minecraft.m_91087_();
        return owner == null || mc == null || mc.f_91073_ == null ? null : mc.f_91073_.m_46003_(owner);
    }

    /**
     * The pose a mob fake takes from its player. Only sleeping and dying carry over; the player's
     * own poses (swimming, elytra flight, crouching, riptide) have no mob counterpart, so the mob
     * stands. Sneaking still reaches the fake through its shift flag.
     */
    public static Pose morphRenderPose(Player player) {
        if (player == null) return Pose.STANDING;
        Pose pose = player.m_20089_();
        if (pose == Pose.SLEEPING || pose == Pose.DYING) return pose;
        return Pose.STANDING;
    }

    // ── Water state ──────────────────────────────────────────────────────────

    /** Records whether the player is in water this tick. */
    public static void updateWaterState(Player player) {
        if (player == null) return;
        WATER_STATE.put(player.m_20148_(), player.m_20069_());
    }

    /** The last recorded water state; false when none was recorded. */
    public static boolean isWaterState(UUID playerId) {
        return playerId != null && WATER_STATE.getOrDefault(playerId, false);
    }

    /**
     * Gives a water-animal fake the player's water state, so it swims or flops as the player does,
     * and keeps its air full so it never suffocates on land.
     */
    public static void applyWaterStateToFake(LivingEntity fake, boolean inWater) {
        if (fake == null) return;
        if (!touchingWaterFieldResolved) {
            touchingWaterField = findField(Entity.class, "f_19798_", "wasTouchingWater");
            touchingWaterFieldResolved = true;
        }
        if (touchingWaterField != null) {
            try {
                touchingWaterField.setBoolean(fake, inWater);
            } catch (Exception ignored) {
            }
        }
        fake.m_20301_(fake.m_6062_());
    }

    /** SRG name first, then the mapped name; null when neither exists. */
    private static Field findField(Class<?> owner, String srg, String mapped) {
        for (String name : new String[]{srg, mapped}) {
            try {
                Field f = owner.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    // ── Equipment and model parts ────────────────────────────────────────────

    /**
     * An enderman fake carries the block held in the player's main hand; anything else in the hand
     * leaves it carrying nothing.
     */
    public static void syncEndermanCarriedBlock(Player player, LivingEntity fake) {
        if (!(fake instanceof EnderMan enderman) || player == null) return;
        ItemStack main = player.m_21205_();
        if (!main.m_41619_() && main.m_41720_() instanceof BlockItem blockItem) {
            enderman.m_32521_(blockItem.m_40614_().m_49966_());
        } else {
            enderman.m_32521_(null);
        }
    }

    /** Remembers the disguise's skin model under the disguise UUID (see getFakePlayerModelName). */
    public static void registerFakePlayerModel(PlayerMorphData data) {
        if (data == null || data.getPlayerUUID() == null) return;
        String model = data.getSkinModel();
        FAKE_PLAYER_MODELS.put(data.getPlayerUUID(), "slim".equalsIgnoreCase(model) ? "slim" : "default");
    }

    /** The skin model registered for this UUID; null when none is. */
    public static String getFakePlayerModelName(UUID id) {
        return id == null ? null : FAKE_PLAYER_MODELS.get(id);
    }

    /** Copies the real player's skin-layer settings (hat, jacket, sleeves, ...) to the fake player. */
    @SuppressWarnings("unchecked")
    public static void syncPlayerModelParts(AbstractClientPlayer real, AbstractClientPlayer fake) {
        if (real == null || fake == null) return;
        if (!modelPartsKeyResolved) {
            Field f = findField(Player.class, "f_36089_", "DATA_PLAYER_MODE_CUSTOMISATION");
            try {
                modelPartsKey = f == null ? null : (EntityDataAccessor<Byte>) f.get(null);
            } catch (Throwable ignored) {
                modelPartsKey = null;
            }
            modelPartsKeyResolved = true;
        }
        if (modelPartsKey == null) return;
        try {
            fake.m_20088_().m_135381_(modelPartsKey, real.m_20088_().m_135370_(modelPartsKey));
        } catch (Throwable ignored) {
        }
    }

    // ── GUI previews ─────────────────────────────────────────────────────────

    /** Set every frame by the morph menu with its smoothed look angles (degrees). */
    public static void setMenuLookTarget(float yaw, float pitch) {
        menuLookYaw = yaw;
        menuLookPitch = pitch;
        menuLookSet = true;
    }

    /**
     * Draws an entity into the square (x, y)..(x + size, y + size), sized by MorphMenuScale
     * (measured model box when there is one, else the entity's box, times the per-entity factor;
     * Ice and Fire dragons by IaFDragonPreview's fixed box and scale)
     * and standing on a line at 80 % of the square's height, lifted by the measured box's anchor
     * correction. It looks at the mouse: a mouse at the square's centre means straight ahead.
     * While the morph menu is open, its look target is used instead, except for a mouse exactly at
     * the centre (the icon baker asks for a straight look).
     */
    public static void renderEntityInInventory(GuiGraphics graphics, int x, int y, int size,
                                               LivingEntity entity, float mouseX, float mouseY) {
        if (graphics == null || entity == null || size <= 0) return;
        EntityType<?> type = entity.m_6095_();
        if (FAILED_PREVIEWS.contains(type)) return;
        float centerX = x + size / 2.0F;
        float centerY = y + size / 2.0F;
        float dx = centerX - mouseX;
        float dy = centerY - mouseY;
        Minecraft mc = Minecraft.m_91087_();
        boolean straight = dx == 0.0F && dy == 0.0F;
        if (menuLookSet && !straight && mc != null && mc.f_91080_ instanceof MorphMenuScreen) {
            // The menu stores atan(d / 40) * 40 for yaw and atan(d / 40) * 20 for pitch; this turns
            // them back into the offsets the inventory renderer expects.
            dx = (float) (Math.tan(menuLookYaw / 40.0F) * 40.0F);
            dy = (float) (Math.tan(menuLookPitch / 20.0F) * 40.0F);
        }
        // An Ice and Fire dragon is drawn at its render size / 3 times its model; its fixed
        // scale undoes that, so its fixed model box measures it.
        boolean iafDragon = IaFDragonPreview.isDragon(type);
        float[] box = iafDragon ? IaFDragonPreview.modelBox() : MorphMenuScale.modelBox(type);
        boolean measured = box != null;
        float tile = Math.max(entity.m_20206_(), entity.m_20205_());
        float height = measured ? box[1] : entity.m_20206_();
        float scale = MorphMenuScale.previewScale(size, tile, height, measured, false)
                * MorphMenuScale.factor(type);
        if (iafDragon) scale *= IaFDragonPreview.fixedScale(IaFDragonPreview.renderSize(entity, 0.0F));
        float anchor = measured ? MorphMenuScale.anchorCorrection(box[2], box[1]) : 0.0F;
        int feetY = Math.round(y + size * 0.8F + anchor * scale);
        try {
            InventoryScreen.m_274545_(graphics, (int) centerX, feetY, Math.max(1, Math.round(scale)),
                    dx, dy, entity);
        } catch (Throwable t) {
            if (FAILED_PREVIEWS.add(type)) {
                LOGGER.warn("[Morph] preview render failed for {}: {}", type, t.toString());
            }
        }
    }

    // ── World rendering ──────────────────────────────────────────────────────

    /**
     * Draws a morphed player's fake in place of the player model. Fakes themselves pass through,
     * and so does a player whose fake cannot be made (the player model is then drawn).
     */
    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (player == null || isMorphFakeEntity(player)) return;
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return;
        PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
        EntityType<?> morphType = cap.getCurrentMorph();
        if (playerMorph == null && morphType == null) return;

        LivingEntity fake = null;
        if (playerMorph != null) {
            FakePlayerMorph fp = ensureFakePlayer(player, playerMorph);
            if (fp != null) {
                fake = fp.fakePlayer;
                // The tick handler moves only mob fakes; a fake player stands where its player
                // stands, old positions included, so its shadow and lighting follow the player.
                fake.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                fake.f_19854_ = player.f_19854_;
                fake.f_19855_ = player.f_19855_;
                fake.f_19856_ = player.f_19856_;
                fake.f_19790_ = player.f_19790_;
                fake.f_19791_ = player.f_19791_;
                fake.f_19792_ = player.f_19792_;
            }
        } else if (ensureFakeEntity(player, morphType) instanceof LivingEntity living) {
            fake = living;
        }
        if (fake == null) return;
        event.setCanceled(true);

        int ownerId = player.m_19879_();
        if (fake instanceof Warden warden) {
            MorphAbilityFxHandler.applyWardenSniffAnimation(ownerId, warden);
            MorphAbilityFxHandler.applyWardenChargeAnimation(ownerId, warden);
        } else if (fake instanceof IronGolem golem) {
            MorphAbilityFxHandler.applyIronGolemRosePose(ownerId, golem);
        }
        // Mutant death effects (MutantDeathAnimPacket): a downed morph lies tipped over as in the
        // death animation, and the creeper flash blinks the morph at full brightness.
        fake.f_20919_ = MutantDeathAnimPacket.isActive(player.m_20148_(), MutantDeathAnimPacket.FX_ZOMBIE_DOWNED_ON) ? 20 : player.f_20919_;
        boolean flash = MutantDeathAnimPacket.isActive(player.m_20148_(), MutantDeathAnimPacket.FX_CREEPER_WHITE_ON)
                && player.f_19797_ / 2 % 2 == 0;

        float partialTick = event.getPartialTick();
        boolean guiPreview = MorphGuiPreview.isActive();
        // The inventory preview turns the real player for one draw; the fake follows for that
        // draw only and gets its own angles back afterwards.
        float[] saved = guiPreview ? saveRotations(fake) : null;
        if (guiPreview) copyRotations(player, fake);
        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = flash ? 15728880 : event.getPackedLight();
        try {
            float yaw = Mth.m_14179_(partialTick, fake.f_19859_, fake.m_146908_());
            Minecraft.m_91087_().m_91290_().m_114384_(fake, 0.0, 0.0, 0.0, yaw, partialTick,
                    pose, buffers, light);
            // Extra parts of a few mob forms are drawn around the player (the pose stack sits at
            // the player's feet); each skips types that are not its own.
            if (morphType != null && playerMorph == null) {
                Vec3 at = player.m_20318_(partialTick);
                TwilightForestParts.render(player, morphType, at, partialTick, pose, buffers, light);
                SnowQueenIceRing.render(player, morphType, at, partialTick, pose, buffers, light);
            }
        } catch (Throwable t) {
            MorphDiag.swallow("render-handler", fake.m_6095_(), t);
        } finally {
            if (saved != null) restoreRotations(fake, saved);
        }
    }

    private static void copyRotations(Player player, LivingEntity fake) {
        float off = fake instanceof Player ? 0.0F : MorphFacing.worldOffset(fake);
        float sign = fake instanceof Player ? 1.0F : MorphFacing.pitchSign(fake);
        fake.m_146922_(player.m_146908_() + off);
        fake.f_19859_ = player.f_19859_ + off;
        fake.m_146926_(player.m_146909_() * sign);
        fake.f_19860_ = player.f_19860_ * sign;
        fake.f_20883_ = player.f_20883_ + off;
        fake.f_20884_ = player.f_20884_ + off;
        fake.f_20885_ = player.f_20885_ + off;
        fake.f_20886_ = player.f_20886_ + off;
    }

    private static float[] saveRotations(LivingEntity fake) {
        return new float[]{fake.m_146908_(), fake.f_19859_, fake.m_146909_(), fake.f_19860_,
                fake.f_20883_, fake.f_20884_, fake.f_20885_, fake.f_20886_};
    }

    private static void restoreRotations(LivingEntity fake, float[] r) {
        fake.m_146922_(r[0]);
        fake.f_19859_ = r[1];
        fake.m_146926_(r[2]);
        fake.f_19860_ = r[3];
        fake.f_20883_ = r[4];
        fake.f_20884_ = r[5];
        fake.f_20885_ = r[6];
        fake.f_20886_ = r[7];
    }
}
