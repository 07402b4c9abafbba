package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Sent both ways.
 *
 * <p>Client → server: the sender asks to take this form, or to drop its form when none is given.
 * The client has already changed its own capability; the server checks the request, applies it
 * and sends the resulting state back, so a refused request puts the client back.</p>
 *
 * <p>Server → client: the form of player {@code entityId}. A watcher packet also carries the form
 * that was left, so the receiving client can animate the change.</p>
 *
 * <p>Also a client-side Forge handler: the last state received for each player is kept and put on
 * that player again when it joins the client level (respawn, dimension change), since the new
 * entity starts with an empty capability.</p>
 */
public class SyncMorphPacket {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Last state received per player UUID on this client. */
    private static final Map<UUID, SyncMorphPacket> KNOWN = new ConcurrentHashMap<>();

    private final int entityId;
    private final UUID playerId;
    private final Form form;
    /** The form that was left, or null when the packet carries none. */
    private final Form old;

    public SyncMorphPacket(int entityId, UUID playerId, EntityType<?> type) {
        this(entityId, playerId, Form.of(type, null, null), null);
    }

    public SyncMorphPacket(int entityId, UUID playerId, MorphVariant variant) {
        this(entityId, playerId, Form.of(null, variant, null), null);
    }

    public SyncMorphPacket(int entityId, UUID playerId, PlayerMorphData data) {
        this(entityId, playerId, Form.of(null, null, data), null);
    }

    private SyncMorphPacket(int entityId, UUID playerId, Form form, Form old) {
        this.entityId = entityId;
        this.playerId = playerId;
        this.form = form;
        this.old = old;
    }

    /** The player's current form, with the same precedence as the tracking sync: player, matching variant, type. */
    public static SyncMorphPacket currentStatePacket(ServerPlayer player, IMorphCapability cap) {
        return new SyncMorphPacket(player.m_19879_(), player.m_20148_(), Form.of(cap), null);
    }

    /**
     * A packet that carries both the new and the old form. Returns null when both are the same
     * form, since there is no change to show.
     */
    public static SyncMorphPacket watcherPacket(int entityId, UUID playerId,
                                                EntityType<?> newType, MorphVariant newVariant, PlayerMorphData newPlayer,
                                                EntityType<?> oldType, MorphVariant oldVariant, PlayerMorphData oldPlayer) {
        Form now = Form.of(newType, newVariant, newPlayer);
        Form before = Form.of(oldType, oldVariant, oldPlayer);
        if (now.equals(before)) return null;
        return new SyncMorphPacket(entityId, playerId, now, before);
    }

    /**
     * Server-side demorph: traits, capability, attributes, ghost mode and the borrowed identity are
     * cleared, trackers get the change and the player gets its new state.
     */
    public static void clearMorphAuthoritative(ServerPlayer player) {
        if (player == null) return;
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return;
        Form before = Form.of(cap);
        // Traits are looked up from the worn morph, so they go before the capability is cleared.
        MorphManager.removeMorph(player);
        MorphAttributeHandler.clearMorphCompletely(player);
        GhostModeTogglePacket.deactivate(player);
        SecurityCraftIdentityStore.registerMorphIdentity(player.m_20148_(), null);
        try { player.m_6210_(); } catch (Throwable ignored) {}
        sendResult(player, cap, before);
        if (!before.isEmpty()) {
            MinecraftForge.EVENT_BUS.post(new MorphEvent.Demorph(player));
        }
    }

    public static void encode(SyncMorphPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeLong(msg.playerId.getMostSignificantBits());
        buf.writeLong(msg.playerId.getLeastSignificantBits());
        writeForm(buf, msg.form);
        // The old form follows behind a presence flag.
        buf.writeBoolean(msg.old != null);
        if (msg.old != null) writeForm(buf, msg.old);
    }

    public static SyncMorphPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        long msb = buf.readLong();
        long lsb = buf.readLong();
        Form form = readForm(buf);
        Form old = buf.readBoolean() ? readForm(buf) : null;
        return new SyncMorphPacket(entityId, new UUID(msb, lsb), form, old);
    }

    public static void handle(SyncMorphPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        if (context.getDirection().getReceptionSide().isServer()) {
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // A request always concerns its sender; the ids in it are not trusted.
                if (player == null) return;
                handleRequest(msg, player);
            });
        } else {
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> applyOnClient(msg)));
        }
        context.setPacketHandled(true);
    }

    // ───────────────────────── server ─────────────────────────

    private static void handleRequest(SyncMorphPacket msg, ServerPlayer player) {
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return;
        Form want = msg.form;
        // Dropping the form is always allowed.
        if (want.isEmpty()) {
            clearMorphAuthoritative(player);
            return;
        }
        if (!player.m_6084_()) {
            resync(player, cap);
            return;
        }
        if (!ShifterGate.canMorph(player)) {
            ShifterGate.deny(player);
            resync(player, cap);
            return;
        }
        if (SoulBelt.blocks(player)) {
            SoulBelt.warn(player, "morph.absorbing.belt_needed");
            resync(player, cap);
            return;
        }
        PlayerMorphData disguise = null;
        if (want.player() != null) {
            // The server's own copy is used, so the profile comes from the unlock, not the client.
            disguise = unlockedPlayer(cap, want.player().getPlayerUUID());
            if (disguise == null) {
                LOGGER.debug("[Morph] morph istegi reddedildi (acik degil): {} -> {}",
                        player.m_7755_().getString(), want.player().getPlayerName());
                resync(player, cap);
                return;
            }
        } else {
            String refusal = mobRefusal(player, cap, want);
            if (refusal != null) {
                if (!refusal.isEmpty()) player.m_5661_(Component.m_237115_(refusal), true);
                LOGGER.debug("[Morph] morph istegi reddedildi: {} -> {} ({})",
                        player.m_7755_().getString(), EntityType.m_20613_(want.type()), refusal);
                resync(player, cap);
                return;
            }
            if (MinecraftForge.EVENT_BUS.post(new MorphEvent.Morph(player, want.type()))) {
                resync(player, cap);
                return;
            }
        }

        Form before = Form.of(cap);
        // Traits of a mob form being left are removed while the capability still holds it.
        if (before.type() != null && before.type() != want.type()) {
            MorphManager.removeMorph(player);
        }
        if (disguise != null) {
            cap.setCurrentPlayerMorph(disguise);
        } else if (want.variant() != null) {
            cap.setCurrentVariant(want.variant());
        } else {
            // Same call as the client made, so a matching variant stays on both sides.
            cap.setCurrentMorph(want.type());
        }
        SecurityCraftIdentityStore.registerMorphIdentity(player.m_20148_(), disguise);
        MorphAttributeHandler.applyMorphImmediately(player);
        sendResult(player, cap, before);
    }

    /**
     * Null when the mob form may be taken; otherwise the message key to show ("" = none).
     */
    private static String mobRefusal(ServerPlayer player, IMorphCapability cap, Form want) {
        EntityType<?> type = want.type();
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) return "";
        if (Config.isMobDisabled(key.toString())) return "morph.command.cannot_morph";
        String soulId = SoulLedger.idOf(type);
        if (!soulId.isEmpty() && SoulStore.banned(player, soulId)) return "morph.souls.banned_morph";
        if (!soulId.isEmpty() && SoulStore.depleted(player, soulId)) return "morph.souls.depleted_msg";
        MorphVariant variant = want.variant();
        if (variant == null) {
            return cap.hasUnlocked(type) ? null : "";
        }
        if (cap.hasUnlockedVariant(variant)
                || MorphVariant.isAuthorizedColorFlavor(variant, cap.getUnlockedVariants())) {
            return null;
        }
        // The menu also offers the plain form and the catalogue variants of an unlocked type.
        if (cap.hasUnlocked(type)) {
            CompoundTag nbt = variant.getNbtData();
            if (nbt == null || nbt.m_128456_()) return null;
            for (MorphVariant offered : MorphVariant.allVariantsFor(type)) {
                if (variant.equals(offered)) return null;
            }
        }
        return "";
    }

    private static PlayerMorphData unlockedPlayer(IMorphCapability cap, UUID uuid) {
        if (uuid == null) return null;
        for (PlayerMorphData data : cap.getUnlockedPlayerMorphs()) {
            if (uuid.equals(data.getPlayerUUID())) return data;
        }
        return null;
    }

    /** The old → new change to trackers, the state itself to the player, and the heartbeat told it was sent. */
    private static void sendResult(ServerPlayer player, IMorphCapability cap, Form before) {
        Form now = Form.of(cap);
        SyncMorphPacket watcher = watcherPacket(player.m_19879_(), player.m_20148_(),
                now.type(), now.variant(), now.player(), before.type(), before.variant(), before.player());
        if (watcher != null) {
            NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), watcher);
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), currentStatePacket(player, cap));
        CapabilityEvents.markMorphStateSent(player, cap);
    }

    /** Puts a client whose request was refused back on the server's state. */
    private static void resync(ServerPlayer player, IMorphCapability cap) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), currentStatePacket(player, cap));
    }

    // ───────────────────────── client ─────────────────────────

    private static void applyOnClient(SyncMorphPacket msg) {
        KNOWN.put(msg.playerId, msg);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Player target = null;
        Entity byId = mc.f_91073_.m_6815_(msg.entityId);
        if (byId instanceof Player p && msg.playerId.equals(p.m_20148_())) {
            target = p;
        } else {
            target = mc.f_91073_.m_46003_(msg.playerId);
        }
        // A player not in the level yet gets the state when it joins.
        if (target == null) return;
        apply(msg, target, true);
    }

    private static void apply(SyncMorphPacket msg, Player target, boolean animate) {
        target.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            // The local player already shows what it asked for; an echo of it changes nothing.
            if (Form.of(cap).equals(msg.form)) return;
            if (animate && msg.old != null) {
                startTransition(target, msg.old);
            }
            msg.form.applyTo(cap);
            // The cached fake is per type only, so it is dropped and rebuilt for the new form
            // (for the local player this is what resetCache does).
            RenderHandler.clearPlayer(target.m_20148_());
            try { target.m_6210_(); } catch (Throwable ignored) {}
        });
    }

    private static void startTransition(Player target, Form from) {
        UUID pid = target.m_20148_();
        if (from.player() != null) {
            MorphTransition.start(pid, from.player());
        } else if (from.type() != null) {
            MorphTransition.start(pid, from.type(), from.variant());
        } else {
            // Leaving the unmorphed form starts from the player's own profile.
            MorphTransition.start(pid, new PlayerMorphData(pid, target.m_36316_().getName()));
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Player player)) return;
        SyncMorphPacket known = KNOWN.get(player.m_20148_());
        if (known != null) apply(known, player, false);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        KNOWN.clear();
    }

    // ───────────────────────── wire form ─────────────────────────

    private static final int KIND_NONE = 0;
    private static final int KIND_TYPE = 1;
    private static final int KIND_VARIANT = 2;
    private static final int KIND_PLAYER = 3;

    private static void writeForm(FriendlyByteBuf buf, Form form) {
        if (form.player() != null) {
            buf.writeByte(KIND_PLAYER);
            buf.m_130079_(form.player().serializeNBT());
            return;
        }
        ResourceLocation key = form.type() == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(form.type());
        // A type without a registry id cannot be named on the wire and goes as no form.
        if (key == null) {
            buf.writeByte(KIND_NONE);
        } else if (form.variant() != null) {
            buf.writeByte(KIND_VARIANT);
            buf.m_130072_(key.toString(), 256);
            CompoundTag nbt = form.variant().getNbtData();
            buf.m_130079_(nbt == null ? new CompoundTag() : nbt);
        } else {
            buf.writeByte(KIND_TYPE);
            buf.m_130072_(key.toString(), 256);
        }
    }

    private static Form readForm(FriendlyByteBuf buf) {
        int kind = buf.readByte();
        if (kind == KIND_PLAYER) {
            CompoundTag tag = buf.m_130260_();
            return Form.of(null, null, tag == null ? null : PlayerMorphData.deserializeNBT(tag));
        }
        if (kind == KIND_TYPE || kind == KIND_VARIANT) {
            EntityType<?> type = typeOf(buf.m_130136_(256));
            if (kind == KIND_TYPE) return Form.of(type, null, null);
            CompoundTag nbt = buf.m_130260_();
            return Form.of(type, type == null ? null : new MorphVariant(type, nbt == null ? new CompoundTag() : nbt), null);
        }
        return Form.of(null, null, null);
    }

    /** Null for an id that is not in the entity registry. */
    private static EntityType<?> typeOf(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null || !ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return null;
        return ForgeRegistries.ENTITY_TYPES.getValue(rl);
    }

    /**
     * One form: a player disguise, a variant (with its type), a plain type, or none. Built through
     * {@link #of}, which keeps only what the precedence allows, so two equal forms compare equal.
     */
    private record Form(EntityType<?> type, MorphVariant variant, PlayerMorphData player) {
        static Form of(EntityType<?> type, MorphVariant variant, PlayerMorphData player) {
            if (player != null) return new Form(null, null, player);
            // A variant counts only for its own type; one of another type is stale.
            if (variant != null && (type == null || variant.getType() == type)) {
                return new Form(variant.getType(), variant, null);
            }
            return new Form(type, null, null);
        }

        static Form of(IMorphCapability cap) {
            if (cap == null) return of(null, null, null);
            return of(cap.getCurrentMorph(), cap.getCurrentVariant(), cap.getCurrentPlayerMorph());
        }

        boolean isEmpty() {
            return type == null && player == null;
        }

        void applyTo(IMorphCapability cap) {
            if (player != null) {
                cap.setCurrentPlayerMorph(player);
            } else if (variant != null) {
                cap.setCurrentVariant(variant);
            } else if (type != null) {
                // Cleared first, so no variant of the old state stays behind.
                cap.clearMorph();
                cap.setCurrentMorph(type);
            } else {
                cap.clearMorph();
            }
        }
    }
}
