// Stand-in for net.minecraft.client.main.Main (Minecraft 1.20.1 / Forge): the client launcher with Forge's loader, as a short example host.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.lwjgl.glfw.GLFW;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Single player in one process: loads the mod as Forge's loader does (found by name, as the loader finds
 * its @Mod class), starts the integrated server with one level, logs one operator player in, and then
 * plays the lines it is given: chat typed by the player ("/..."), or one word for what the game itself
 * would do. Mixins are not applied: the classes run unmixed.
 */
public class Main {
    public static final String MOD_CLASS = "morph.MorphosofThePKGMod";
    public static final String PLAYER_NAME = "Dev";
    public static final UUID PLAYER_UUID = UUID.fromString("380df991-f603-344c-a090-369bad2a924a");
    private static final ResourceLocation MORPH_CAP = new ResourceLocation("morphsofpkg", "morph");
    /** The default field-of-view option, in degrees. */
    private static final double DEFAULT_FOV = 70.0D;
    /** Packed light of full sky and block light (15, 15). */
    private static final int FULL_BRIGHT = 15728880;
    private static final String HELP = "Words: /<command>, spawn <entity id>, hurt <entity id> <amount>,"
            + " kill <entity id>, tick [n], key <key mapping name>, click <x> <y>, screen, state, quit";

    private static Minecraft minecraft;
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static CommandDispatcher<CommandSourceStack> clientCommands;
    /** The capabilities attached to each server player as it was made (AttachCapabilitiesEvent). */
    private static final Map<Entity, Map<ResourceLocation, ICapabilityProvider>> attached = new IdentityHashMap<>();
    /** The server's entities the client knows (the level's spawn and remove packets). */
    private static final Map<Integer, Entity> tracked = new LinkedHashMap<>();
    /** The kinds (class and message) of render failure printed so far. */
    private static final Set<String> renderFailures = new HashSet<>();

    public static void main(String[] args) throws IOException {
        startGame();
        ServerPlayer joined = logIn();
        System.out.println("Loaded " + MOD_CLASS + "; " + PLAYER_NAME + " joined with entity id " + joined.m_19879_()
                + ". " + HELP);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (player != null && (line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            if (echo) System.out.println("> " + line);
            run(line);
        }
        if (player != null) run("quit");
    }

    /**
     * Starts the client and loads the mod: the client, the @Mod.EventBusSubscriber classes, the mod's
     * constructor, the mod-bus events of loading, then the integrated server with its commands. Once per process.
     */
    @SuppressWarnings("unchecked")
    public static MinecraftServer startGame() {
        if (server != null) return server;
        minecraft = new Minecraft(new File("."));
        SimpleChannel.connectedPlayer = () -> player;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, AttachCapabilitiesEvent.class, event -> {
            if (event.getObject() instanceof ServerPlayer made) attached.put(made, event.getCapabilities());
        });

        Class<?> modClass;
        try {
            modClass = Class.forName(MOD_CLASS);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The mod class " + MOD_CLASS + " is not on the classpath", e);
        }
        AutomaticEventSubscriber.inject(modClass);
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.get();
        try {
            modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + MOD_CLASS, e);
        }

        IEventBus modBus = context.getModEventBus();
        modBus.post(new RegisterEvent(ForgeRegistries.SOUND_EVENTS.getRegistryKey()));
        modBus.post(new RegisterEvent(ForgeRegistries.MOB_EFFECTS.getRegistryKey()));
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS.getRegistryKey()));
        modBus.post(new RegisterEvent(ForgeRegistries.ENTITY_TYPES.getRegistryKey()));
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS.getRegistryKey()));
        modBus.post(new RegisterEvent(ForgeRegistries.POTIONS.getRegistryKey()));
        modBus.post(new RegisterEvent(ForgeRegistries.ATTRIBUTES.getRegistryKey()));
        modBus.post(new RegisterEvent(ForgeRegistries.VILLAGER_PROFESSIONS.getRegistryKey()));
        modBus.post(new RegisterEvent(Registries.f_279569_));
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent(minecraft.f_91066_));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        modBus.post(new EntityRenderersEvent.AddLayers(minecraft.m_91290_().getSkinMap()));

        server = new MinecraftServer();
        minecraft.setSingleplayerServer(server);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /**
     * Logs the player in: the client gets its level and a LocalPlayer with the server player's id, builds
     * its client commands, then the server places its player (PlayerLoggedInEvent); packets reach the client.
     */
    public static ServerPlayer logIn() {
        if (player != null) return player;
        GameProfile profile = new GameProfile(PLAYER_UUID, PLAYER_NAME);
        ServerPlayer joining = new ServerPlayer(server, server.m_129783_(), profile);
        joining.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);

        ClientLevel level = new ClientLevel();
        LocalPlayer local = new LocalPlayer(level, profile);
        local.m_20234_(joining.m_19879_());
        local.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = local;
        level.addEntity(local);
        clientCommands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));

        player = joining;
        server.m_6846_().placeNewPlayer(joining);
        trackEntities();
        return player;
    }

    /**
     * Plays one line as {@link #main} does: the host's reply is printed (messages shown to the player print
     * themselves); returns the texts the player was shown during the line, then the reply.
     */
    public static String run(String line) {
        ServerPlayer playing = player;
        LocalPlayer local = minecraft.f_91074_;
        int serverSeen = playing.getReceivedMessages().size();
        int clientSeen = local.getReceivedMessages().size();
        String reply;
        try {
            reply = act(line.trim());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = "Error: " + e;
        }
        if (!reply.isEmpty()) System.out.println(reply);
        List<String> out = new ArrayList<>();
        for (Component c : playing.getReceivedMessages().subList(serverSeen, playing.getReceivedMessages().size())) {
            out.add(c.getString());
        }
        for (Component c : local.getReceivedMessages().subList(clientSeen, local.getReceivedMessages().size())) {
            out.add(c.getString());
        }
        if (!reply.isEmpty()) out.add(reply);
        return String.join("\n", out);
    }

    private static String act(String line) {
        if (line.startsWith("/")) {
            chat(line.substring(1));
            return "";
        }
        String[] w = line.split("\\s+");
        Double n1 = w.length > 1 ? number(w[1]) : null;
        Double n2 = w.length > 2 ? number(w[2]) : null;
        switch (w[0]) {
            case "spawn":
                if (w.length == 2) return spawn(w[1]);
                break;
            case "hurt":
                if (w.length == 3 && n1 != null && n2 != null) return hurt(n1.intValue(), n2.floatValue());
                break;
            case "kill":
                if (w.length == 2 && n1 != null) return hurt(n1.intValue(), Float.MAX_VALUE);
                break;
            case "tick":
                if (w.length == 1 || w.length == 2 && n1 != null) {
                    int n = w.length == 2 ? n1.intValue() : 1;
                    for (int i = 0; i < n; i++) {
                        server.tick();
                        trackEntities();
                        clientTick();
                    }
                    return "Ticked " + n + " (server tick " + server.m_129921_() + ")";
                }
                break;
            case "key":
                if (w.length == 2) return key(w[1]);
                break;
            case "click":
                if (w.length == 3 && n1 != null && n2 != null) return click(n1, n2);
                break;
            case "screen":
                if (w.length == 1) {
                    return minecraft.f_91080_ == null ? "No screen" : minecraft.f_91080_.getClass().getName();
                }
                break;
            case "state":
                if (w.length == 1) return state();
                break;
            case "quit":
                if (w.length == 1) return quit();
                break;
            default:
                break;
        }
        return HELP;
    }

    private static Double number(String word) {
        try {
            return Double.valueOf(word);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Chat command: the server's tree runs it, unless only the client's tree knows it (Forge's client commands). */
    private static void chat(String command) {
        CommandSourceStack source = player.m_20203_();
        ParseResults<CommandSourceStack> onServer = server.m_129892_().m_82094_().parse(command, source);
        if (onServer.getReader().canRead() || onServer.getContext().getCommand() == null) {
            LocalPlayer local = minecraft.f_91074_;
            CommandSourceStack clientSource = new CommandSourceStack(new CommandSource() {
                @Override
                public void m_213846_(Component message) {
                    local.m_5661_(message, false);
                }

                @Override
                public boolean m_6999_() {
                    return true;
                }

                @Override
                public boolean m_7028_() {
                    return true;
                }

                @Override
                public boolean m_6102_() {
                    return true;
                }
            }, local.m_20182_(), null, 4, PLAYER_NAME, local.m_5446_(), null, local);
            ParseResults<CommandSourceStack> onClient = clientCommands.parse(command, clientSource);
            if (!onClient.getReader().canRead() && onClient.getContext().getCommand() != null) {
                try {
                    clientCommands.execute(onClient);
                } catch (CommandSyntaxException e) {
                    clientSource.m_81352_(Component.m_237113_(e.getMessage()));
                }
                return;
            }
        }
        server.m_129892_().m_230957_(source, command);
    }

    private static String spawn(String id) {
        EntityType<?> type = EntityType.m_20632_(id).orElse(null);
        if (type == null) return "Unknown entity type " + id;
        ServerLevel level = server.m_129783_();
        Entity entity = type.m_20615_(level);
        if (entity == null) return "Cannot create " + id;
        entity.m_7678_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        if (!level.m_7967_(entity)) return "The level refused " + id;
        trackEntities();
        return "Spawned " + id + " with id " + entity.m_19879_();
    }

    /** The player's attack damage source, through the entity's own hurt. */
    private static String hurt(int id, float amount) {
        Entity target = server.m_129783_().m_6815_(id);
        if (target == null) return "No entity with id " + id;
        boolean hurt = target.m_6469_(player.m_269291_().m_269075_(player), amount);
        String health = target instanceof LivingEntity living
                ? ", health " + living.m_21223_() + (living.m_21224_() ? " (dead)" : "") : "";
        return (hurt ? "Hurt " : "Not hurt: ") + EntityType.m_20613_(target.m_6095_()) + " " + id + health;
    }

    /**
     * A tap of the key mapping (or of its key on the open screen): it goes down for one client tick, so the
     * mod's handlers see the click and the key held, then comes up for one more client tick.
     */
    private static String key(String name) {
        KeyMapping mapping = null;
        for (KeyMapping k : minecraft.f_91066_.f_92059_) {
            if (k.m_90860_().equals(name)) mapping = k;
        }
        if (mapping == null) return "No key mapping " + name;
        int code = mapping.getKey().m_84873_();
        Screen screen = minecraft.f_91080_;
        if (screen != null) screen.m_7933_(code, 0, 0);
        else mapping.press();
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, GLFW.GLFW_PRESS, 0));
        clientTick();
        if (screen == null) mapping.release();
        else if (minecraft.f_91080_ != null) minecraft.f_91080_.m_7920_(code, 0, 0);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, GLFW.GLFW_RELEASE, 0));
        clientTick();
        return "Pressed " + name;
    }

    /** Left click at gui-scaled (x, y) on the open screen: pressed, then released. */
    private static String click(double x, double y) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return "No screen";
        double scale = (double) minecraft.m_91268_().m_85443_() / minecraft.m_91268_().m_85445_();
        minecraft.f_91067_.moveTo(x * scale, y * scale);
        boolean handled = screen.m_6375_(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        screen.m_6348_(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        return "Clicked " + screen.getClass().getSimpleName() + " at " + x + " " + y
                + (handled ? "" : " (not handled)");
    }

    private static String state() {
        Map<ResourceLocation, ICapabilityProvider> caps = attached.get(player);
        ICapabilityProvider provider = caps == null ? null : caps.get(MORPH_CAP);
        if (!(provider instanceof ICapabilitySerializable<?> serializable)) return "No capability " + MORPH_CAP;
        return serializable.serializeNBT().toString();
    }

    /** The client leaves the world: it logs out, the server drops the player and stops. */
    private static String quit() {
        LocalPlayer local = minecraft.f_91074_;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(local));
        server.m_6846_().m_11286_(player);
        ServerLifecycleHooks.handleServerStopped(server);
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        player = null;
        return "Bye";
    }

    /** One client tick: the screen ticks, then the client level (its time, its local player); then one frame. */
    private static void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
        ClientLevel level = minecraft.f_91073_;
        MinecraftForge.EVENT_BUS.post(
                new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.START, level, () -> true));
        level.tickTime();
        minecraft.f_91074_.m_8119_();
        MinecraftForge.EVENT_BUS.post(
                new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, level, () -> true));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        try {
            renderFrame();
        } catch (RuntimeException failure) {
            renderFailed(failure);
        }
    }

    /**
     * The game would stop with a crash report; the host prints each kind of render failure (class and
     * message) once and goes on, so the ticks go on too.
     */
    private static void renderFailed(RuntimeException failure) {
        if (renderFailures.add(failure.getClass().getName() + ": " + failure.getMessage())) failure.printStackTrace();
    }

    /**
     * One frame as the game renders it (nothing reaches a screen): the camera, the level with its entities,
     * the first-person hands, then the gui (its boss bars) and the open screen, with Forge's render events on
     * the way.
     */
    private static void renderFrame() {
        float partialTick = minecraft.m_91296_();
        LocalPlayer local = minecraft.f_91074_;
        CameraType view = minecraft.f_91066_.m_92176_();
        Camera camera = minecraft.f_91063_.m_109153_();
        camera.m_90575_(minecraft.f_91073_, local, !view.m_90612_(), view == CameraType.THIRD_PERSON_FRONT,
                partialTick);
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, partialTick, DEFAULT_FOV));
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, partialTick, camera.m_90590_(),
                camera.m_90589_(), 0.0F));

        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Vec3 eye = camera.m_90583_();
        List<Entity> visible = new ArrayList<>(tracked.values());
        if (!view.m_90612_()) visible.add(local);
        for (Entity e : visible) {
            // A renderer that needs the mod's mixins (not applied here) can throw: that entity is skipped, the rest
            // of the frame goes on.
            try {
                minecraft.m_91290_().m_114384_(e, e.m_20185_() - eye.f_82479_, e.m_20186_() - eye.f_82480_,
                        e.m_20189_() - eye.f_82481_, e.m_146908_(), partialTick, poseStack, buffers, FULL_BRIGHT);
            } catch (RuntimeException failure) {
                renderFailed(failure);
            }
        }
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS,
                poseStack, partialTick, camera));
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL,
                poseStack, partialTick, camera));

        if (view.m_90612_() && !minecraft.f_91066_.f_92062_ && !local.m_5833_() && !local.m_5803_()) {
            ItemStack main = local.m_21205_();
            if (!MinecraftForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, main))
                    && main.m_41619_() && !local.m_20145_()) {
                MinecraftForge.EVENT_BUS.post(
                        new RenderArmEvent(poseStack, buffers, FULL_BRIGHT, local, local.m_5737_()));
            }
            MinecraftForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.OFF_HAND, local.m_21206_()));
        }

        GuiGraphics gui = new GuiGraphics(minecraft, buffers);
        Screen screen = minecraft.f_91080_;
        if ((!minecraft.f_91066_.f_92062_ || screen != null)
                && !MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(gui, partialTick))) {
            int y = 12;
            for (LerpingBossEvent bar : minecraft.f_91065_.m_93090_().f_93699_.values()) {
                CustomizeGuiOverlayEvent.BossEventProgress progress = new CustomizeGuiOverlayEvent.BossEventProgress(
                        gui, partialTick, bar, gui.m_280182_() / 2 - 91, y, 10 + minecraft.f_91062_.f_92710_);
                MinecraftForge.EVENT_BUS.post(progress);
                y += progress.getIncrement();
                if (y >= gui.m_280206_() / 3) break;
            }
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(gui, partialTick));
        }
        if (screen != null) {
            double scale = (double) minecraft.m_91268_().m_85443_() / minecraft.m_91268_().m_85445_();
            screen.m_88315_(gui, (int) (minecraft.f_91067_.m_91589_() / scale),
                    (int) (minecraft.f_91067_.m_91594_() / scale), partialTick);
        }
        gui.m_280262_();
    }

    static {
        // A new entity reaches the client as the server level adds it, before any packet sent after it.
        ServerLevel.entityAdded = () -> {
            if (player != null) trackEntities();
        };
    }

    /**
     * The client learns of the server's new entities (the player starts seeing and tracking them) and
     * forgets removed ones (the player stops seeing them); players have their own.
     */
    private static void trackEntities() {
        ClientLevel level = minecraft.f_91073_;
        tracked.values().removeIf(e -> {
            if (!e.m_213877_()) return false;
            e.m_6452_(player);
            level.removeEntity(e.m_19879_());
            return true;
        });
        for (Entity e : server.m_129783_().m_8583_()) {
            if (e instanceof ServerPlayer || tracked.putIfAbsent(e.m_19879_(), e) != null) continue;
            level.addEntity(e);
            e.m_6457_(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, e));
        }
    }
}
