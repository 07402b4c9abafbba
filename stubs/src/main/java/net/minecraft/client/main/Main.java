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
import com.mojang.blaze3d.platform.InputConstants;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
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
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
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
            + " kill <entity id>, give <item id> [count], use, useon <entity id>, useblock <x> <y> <z> <face>,"
            + " unequip <slot>, sneak on|off, look <yaw> <pitch>, respawn, relog, creative, tooltip [shift],"
            + " tick [n], key <key mapping name>, keydown|keyup <key mapping name|GLFW key code>, move <x> <y>,"
            + " scroll <delta>, click <x> <y> [right], type <text>, frame, screen, state, quit";

    private static Minecraft minecraft;
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static CommandDispatcher<CommandSourceStack> clientCommands;
    /** The capabilities attached to each server player as it was made (AttachCapabilitiesEvent). */
    private static final Map<Entity, Map<ResourceLocation, ICapabilityProvider>> attached = new IdentityHashMap<>();
    /** The server's entities the client knows (the level's spawn and remove packets). */
    private static final Map<Integer, Entity> tracked = new LinkedHashMap<>();
    /** The texts the gui was asked to draw in the last frame. */
    private static List<String> lastFrame = List.of();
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

        minecraft.f_91073_ = new ClientLevel();
        localPlayer(profile, joining.m_19879_());
        clientCommands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));

        player = joining;
        server.m_6846_().placeNewPlayer(joining);
        trackEntities();
        return player;
    }

    /** The client's player of that profile, with the server player's id, at the spawn in the client's level. */
    private static void localPlayer(GameProfile profile, int id) {
        LocalPlayer local = new LocalPlayer(minecraft.f_91073_, profile);
        local.m_20234_(id);
        local.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        minecraft.f_91074_ = local;
        minecraft.f_91073_.addEntity(local);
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
        // In the game a tick follows before the next input: the server's inventory has reached the client.
        if (player != null) syncInventory();
        if (!reply.isEmpty()) System.out.println(reply);
        List<String> out = new ArrayList<>();
        for (Component c : playing.getReceivedMessages().subList(serverSeen, playing.getReceivedMessages().size())) {
            out.add(c.getString());
        }
        for (Component c : local.getReceivedMessages().subList(clientSeen, local.getReceivedMessages().size())) {
            out.add(c.getString());
        }
        // After a respawn or a relog: what the new players were shown.
        if (player != null && player != playing) player.getReceivedMessages().forEach(c -> out.add(c.getString()));
        if (minecraft.f_91074_ != null && minecraft.f_91074_ != local) {
            minecraft.f_91074_.getReceivedMessages().forEach(c -> out.add(c.getString()));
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
            case "give":
                if (w.length == 2 || w.length == 3 && n2 != null) return give(w[1], w.length == 3 ? n2.intValue() : 1);
                break;
            case "use":
                if (w.length == 1) return rightClick(null);
                break;
            case "useon":
                if (w.length == 2 && n1 != null) return useOn(n1.intValue());
                break;
            case "useblock":
                if (w.length == 5 && n1 != null && n2 != null && number(w[3]) != null) {
                    return useBlock(new BlockPos(n1.intValue(), n2.intValue(), number(w[3]).intValue()), w[4]);
                }
                break;
            case "unequip":
                if (w.length == 2) return unequip(w[1]);
                break;
            case "sneak":
                if (w.length == 2 && (w[1].equals("on") || w[1].equals("off"))) return sneak(w[1].equals("on"));
                break;
            case "look":
                if (w.length == 3 && n1 != null && n2 != null) return look(n1.floatValue(), n2.floatValue());
                break;
            case "respawn":
                if (w.length == 1) return respawn();
                break;
            case "relog":
                if (w.length == 1) return relog();
                break;
            case "creative":
                if (w.length == 1) return creative();
                break;
            case "tooltip":
                if (w.length == 1 || w.length == 2 && w[1].equals("shift")) return tooltip(w.length == 2);
                break;
            case "tick":
                if (w.length == 1 || w.length == 2 && n1 != null) {
                    int n = w.length == 2 ? n1.intValue() : 1;
                    for (int i = 0; i < n; i++) {
                        server.tick();
                        trackEntities();
                        syncInventory();
                        clientTick();
                    }
                    return "Ticked " + n + " (server tick " + server.m_129921_() + ")";
                }
                break;
            case "key":
                if (w.length == 2) return key(w[1]);
                break;
            case "click":
                if ((w.length == 3 || w.length == 4 && w[3].equals("right")) && n1 != null && n2 != null) {
                    return click(n1, n2, w.length == 4 ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT);
                }
                break;
            case "keydown":
            case "keyup":
                if (w.length == 2) return hold(w[1], w[0].equals("keydown"));
                break;
            case "move":
                if (w.length == 3 && n1 != null && n2 != null) return move(n1, n2);
                break;
            case "scroll":
                if (w.length == 2 && n1 != null) return scroll(n1);
                break;
            case "type":
                if (w.length > 1) return type(line.substring(5));
                break;
            case "frame":
                if (w.length == 1) return frame();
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

    /** The stack goes into the server player's main hand (the stand-in has no /give). */
    private static String give(String id, int count) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
        if (item == null || item == Items.f_41852_) return "Unknown item " + id;
        if (count < 1) return "Count must be at least 1";
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, count));
        return "Gave " + count + " " + key + " into the main hand";
    }

    /** A right click on the entity the crosshair is on (its box centre). */
    private static String useOn(int id) {
        Entity target = server.m_129783_().m_6815_(id);
        if (target == null || target == player) return "No other entity with id " + id;
        return rightClick(new EntityHitResult(target, target.m_20191_().m_82399_()));
    }

    /** A right click on the middle of the block's face. */
    private static String useBlock(BlockPos pos, String faceName) {
        Direction face = null;
        for (Direction d : Direction.values()) {
            if (d.name().equalsIgnoreCase(faceName)) face = d;
        }
        if (face == null) return "No face " + faceName + " (down, up, north, south, west, east)";
        Vec3 at = Vec3.m_82512_(pos).m_82520_(face.m_122429_() * 0.5D, face.m_122430_() * 0.5D, face.m_122431_() * 0.5D);
        return rightClick(new BlockHitResult(at, face, pos, false));
    }

    /**
     * A tap of the use key (right mouse button) with the crosshair on the hit (null: the air): the key goes down,
     * the client starts using (Minecraft#startUseItem), each packet it sends handled by the server at once, and one
     * client tick sees the key down; then it comes up for one more client tick. The server player's equipment change
     * is seen at once, as its next tick would.
     */
    private static String rightClick(HitResult hit) {
        if (minecraft.f_91080_ != null) return "A screen is open: " + minecraft.f_91080_.getClass().getName();
        KeyMapping useKey = minecraft.f_91066_.f_92095_;
        HitResult before = minecraft.f_91077_;
        minecraft.f_91077_ = hit;
        useKey.press();
        String reply = "";
        while (useKey.m_90859_()) reply = startUseItem(hit);
        clientTick();
        useKey.release();
        clientTick();
        minecraft.f_91077_ = before;
        player.detectEquipmentUpdates();
        return reply;
    }

    /** Minecraft#startUseItem: each hand in turn, until one of them does something. */
    private static String startUseItem(HitResult hit) {
        LocalPlayer local = minecraft.f_91074_;
        String on = hit instanceof EntityHitResult e ? EntityType.m_20613_(e.m_82443_().m_6095_()) + " " + e.m_82443_().m_19879_()
                : hit instanceof BlockHitResult b ? "block " + b.m_82425_().m_123341_() + " " + b.m_82425_().m_123342_() + " "
                + b.m_82425_().m_123343_() + " " + b.m_82434_().name().toLowerCase() : "the air";
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = local.m_21120_(hand);
            String with = " (" + hand + ", " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + "): ";
            InteractionResult result = InteractionResult.PASS;
            InteractionResult onServer = InteractionResult.PASS;
            if (hit instanceof EntityHitResult e) {
                Entity target = e.m_82443_();
                Vec3 at = e.m_82450_().m_82492_(target.m_20185_(), target.m_20186_(), target.m_20189_());
                result = interactAt(local, target, at, hand);
                onServer = interactAt(player, target, at, hand);
                if (!result.m_19077_()) {
                    result = interactOn(local, target, hand);
                    onServer = interactOn(player, target, hand);
                }
            } else if (hit instanceof BlockHitResult b) {
                result = useItemOn(local, hand, b);
                onServer = useItemOn(player, hand, b);
                if (result == InteractionResult.FAIL) return "Right click on " + on + with + "FAIL, on the server " + onServer;
            }
            if (!result.m_19077_()) {
                if (stack.m_41619_() && hit == null) {
                    MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(local, hand));
                }
                if (!stack.m_41619_()) {
                    result = useItem(local, hand);
                    onServer = useItem(player, hand);
                }
            }
            if (result.m_19077_()) {
                if (result == InteractionResult.SUCCESS) {
                    local.m_6674_(hand);
                    player.m_6674_(hand);
                }
                return "Right click on " + on + with + result + ", on the server " + onServer;
            }
        }
        return "Right click on " + on + ": PASS";
    }

    /** A right click at a point of the entity (EntityInteractSpecific, then the entity's interactAt). */
    private static InteractionResult interactAt(Player by, Entity target, Vec3 at, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific event = new PlayerInteractEvent.EntityInteractSpecific(by, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return target.m_7111_(by, at, hand);
    }

    /** Player#interactOn: EntityInteract, then the entity's own interaction, else the held item's on a living one. */
    private static InteractionResult interactOn(Player by, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(by, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        ItemStack stack = by.m_21120_(hand);
        ItemStack before = stack.m_41777_();
        InteractionResult result = target.m_6096_(by, hand);
        if (result.m_19077_()) {
            if (by.m_150110_().f_35937_ && stack == by.m_21120_(hand) && stack.m_41613_() < before.m_41613_()) {
                stack.m_41764_(before.m_41613_());
            }
            return result;
        }
        if (!stack.m_41619_() && target instanceof LivingEntity living) {
            if (by.m_150110_().f_35937_) stack = before;
            InteractionResult used = stack.m_41720_().m_6880_(stack, by, living, hand);
            if (used.m_19077_()) {
                if (stack.m_41619_() && !by.m_150110_().f_35937_) by.m_21008_(hand, ItemStack.f_41583_);
                return used;
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * A right click on a block face: RightClickBlock, then the block's own use (unless the player sneaks with something
     * in hand), then the item's useOn (a creative player keeps the count).
     */
    private static InteractionResult useItemOn(Player by, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(by, hand, hit.m_82425_());
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        ItemStack stack = by.m_21120_(hand);
        if (!by.m_6144_() || by.m_21205_().m_41619_() && by.m_21206_().m_41619_()) {
            InteractionResult used = by.m_9236_().m_8055_(hit.m_82425_()).m_60664_(by.m_9236_(), by, hand, hit);
            if (used.m_19077_()) return used;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        int count = stack.m_41613_();
        InteractionResult result = stack.m_41720_().m_6225_(new UseOnContext(by, hand, hit));
        if (by.m_150110_().f_35937_) stack.m_41764_(count);
        return result;
    }

    /** Using the held item in the air: RightClickItem, then the item's use; the hand gets the stack it gives back. */
    private static InteractionResult useItem(Player by, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(by, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        ItemStack stack = by.m_21120_(hand);
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> used = stack.m_41720_().m_7203_(by.m_9236_(), by, hand);
        ItemStack result = used.m_19095_();
        if (result != stack) by.m_21008_(hand, result);
        if (!by.m_9236_().f_46443_ && by.m_150110_().f_35937_ && !result.m_41619_()) result.m_41764_(count);
        if (!by.m_9236_().f_46443_ && result.m_41619_()) by.m_21008_(hand, ItemStack.f_41583_);
        return used.m_19089_();
    }

    /**
     * A shift-click on the equipment slot in the inventory screen: the stack moves to the first free slot of the
     * inventory (rows first, then the hotbar); the equipment change is seen at once, as the player's next tick would.
     */
    private static String unequip(String slotName) {
        EquipmentSlot slot = null;
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (s.name().equalsIgnoreCase(slotName)) slot = s;
        }
        if (slot == null) return "No slot " + slotName + " (head, chest, legs, feet, mainhand, offhand)";
        ItemStack worn = player.m_6844_(slot);
        if (worn.m_41619_()) return "Nothing in " + slotName;
        List<ItemStack> main = player.m_150109_().f_35974_;
        int free = -1;
        for (int i = 9; i < 9 + main.size() && free < 0; i++) {
            if (main.get(i % main.size()).m_41619_()) free = i % main.size();
        }
        if (free < 0) return "No room in the inventory for " + ForgeRegistries.ITEMS.getKey(worn.m_41720_());
        main.set(free, worn);
        player.m_8061_(slot, ItemStack.f_41583_);
        player.detectEquipmentUpdates();
        return "Took " + ForgeRegistries.ITEMS.getKey(worn.m_41720_()) + " out of " + slotName + " into slot " + free;
    }

    /** The sneak key: the client's input and player, and the server player through its command packet. */
    private static String sneak(boolean on) {
        LocalPlayer local = minecraft.f_91074_;
        local.f_108618_.f_108573_ = on;
        local.m_20260_(on);
        player.m_20260_(on);
        return on ? "Sneaking" : "Not sneaking";
    }

    /** The mouse turns the client's player; the server player takes the rotation from its move packet. */
    private static String look(float yaw, float pitch) {
        float xRot = Mth.m_14036_(pitch, -90.0F, 90.0F);
        for (Player p : List.of(minecraft.f_91074_, player)) {
            p.m_146922_(yaw);
            p.m_146926_(xRot);
            p.m_5616_(yaw);
        }
        return "Looking at yaw " + yaw + ", pitch " + xRot;
    }

    /**
     * The respawn button after death: the server makes the new player (PlayerList#respawn: PlayerEvent.Clone,
     * then PlayerRespawnEvent) at the spawn, and the client's new LocalPlayer takes the same id.
     */
    private static String respawn() {
        if (player.m_21223_() > 0.0F) return PLAYER_NAME + " is not dead";
        ServerPlayer respawned = server.m_6846_().m_11236_(player, false);
        respawned.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        player = respawned;
        minecraft.f_91073_.removeEntity(minecraft.f_91074_.m_19879_());
        localPlayer(minecraft.f_91074_.m_36316_(), respawned.m_19879_());
        return "Respawned with entity id " + respawned.m_19879_();
    }

    /**
     * The player leaves the world as quit does (the server saves its data, with its capabilities), the server
     * goes on, and the same profile logs in again with that data.
     */
    private static String relog() {
        logOut();
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        player = null;
        tracked.clear();
        ServerPlayer joined = logIn();
        return PLAYER_NAME + " logged out and in again with entity id " + joined.m_19879_();
    }

    /** The creative inventory fills each tab from its display items (no operator items, as by default). */
    private static String creative() {
        List<String> tabs = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.f_279662_.m_6566_()) {
            CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(id);
            tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(false));
            List<String> items = new ArrayList<>();
            for (ItemStack stack : tab.m_261235_()) {
                items.add(ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + (stack.m_41613_() > 1 ? " x" + stack.m_41613_() : "")
                        + (stack.m_41783_() == null ? "" : stack.m_41783_().toString()));
            }
            tabs.add("Tab " + id + " (" + tab.m_40786_().getString() + "): " + String.join(", ", items));
        }
        return tabs.isEmpty() ? "No creative tabs" : String.join("; ", tabs);
    }

    /**
     * The tooltip of the client's main-hand stack (ItemStack#getTooltipLines: the name, the item's hover text,
     * then Forge's ItemTooltipEvent), with Shift held down while it is built when asked.
     */
    private static String tooltip(boolean shift) {
        LocalPlayer local = minecraft.f_91074_;
        ItemStack stack = local.m_21205_();
        if (stack.m_41619_()) return "Nothing in the main hand";
        InputConstants.Key shiftKey = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_LEFT_SHIFT);
        boolean held = InputConstants.m_84830_(0L, GLFW.GLFW_KEY_LEFT_SHIFT);
        if (shift) shiftKey.setDown(true);
        List<Component> lines = new ArrayList<>();
        try {
            lines.add(stack.m_41786_());
            stack.m_41720_().m_7373_(stack, local.m_9236_(), lines, () -> false);
            MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, local, lines));
        } finally {
            if (shift && !held) shiftKey.setDown(false);
        }
        List<String> text = new ArrayList<>();
        for (Component c : lines) text.add(c.getString());
        return "Tooltip: " + String.join(" | ", text);
    }

    /** The inventory menu sends the server player's changed slots to the client (each tick, and after each line). */
    private static void syncInventory() {
        Inventory from = player.m_150109_();
        Inventory to = minecraft.f_91074_.m_150109_();
        to.f_35977_ = from.f_35977_;
        List<List<ItemStack>> a = List.of(from.f_35974_, from.f_35975_, from.f_35976_);
        List<List<ItemStack>> b = List.of(to.f_35974_, to.f_35975_, to.f_35976_);
        for (int c = 0; c < a.size(); c++) {
            for (int i = 0; i < a.get(c).size(); i++) {
                if (!ItemStack.m_41728_(a.get(c).get(i), b.get(c).get(i))) b.get(c).set(i, a.get(c).get(i).m_41777_());
            }
        }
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

    /** Left (or right) click at gui-scaled (x, y) on the open screen: pressed, then released. */
    private static String click(double x, double y, int button) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return "No screen";
        minecraft.f_91067_.moveTo(x * guiScale(), y * guiScale());
        boolean handled = screen.m_6375_(x, y, button);
        screen.m_6348_(x, y, button);
        return (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? "Right-clicked " : "Clicked ")
                + screen.getClass().getSimpleName() + " at " + x + " " + y + (handled ? "" : " (not handled)");
    }

    /**
     * A key (a mapping's, or a GLFW key code) goes down or comes up and stays so across ticks: InputConstants
     * reports it held (Ctrl and Shift for Screen's hasControlDown / hasShiftDown too); the open screen gets
     * keyPressed / keyReleased, the mappings on that key go down (with no screen) or up; then InputEvent.Key.
     */
    private static String hold(String name, boolean down) {
        Double code = number(name);
        InputConstants.Key key = code == null ? null : InputConstants.Type.KEYSYM.m_84895_(code.intValue());
        for (KeyMapping k : minecraft.f_91066_.f_92059_) {
            if (k.m_90860_().equals(name)) key = k.getKey();
        }
        if (key == null) return "No key mapping " + name;
        key.setDown(down);
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            if (down) screen.m_7933_(key.m_84873_(), 0, 0);
            else screen.m_7920_(key.m_84873_(), 0, 0);
        }
        for (KeyMapping k : minecraft.f_91066_.f_92059_) {
            if (k.getKey() != key) continue;
            if (!down) k.release();
            else if (screen == null) k.press();
        }
        MinecraftForge.EVENT_BUS.post(
                new InputEvent.Key(key.m_84873_(), 0, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0));
        return (down ? "Holding " : "Released ") + name;
    }

    /** The cursor moves to gui-scaled (x, y) over the open screen: the screen is told, the next frame hovers there. */
    private static String move(double x, double y) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return "No screen";
        minecraft.f_91067_.moveTo(x * guiScale(), y * guiScale());
        screen.m_94757_(x, y);
        return "Moved to " + x + " " + y;
    }

    /** The mouse wheel turns by delta notches over the open screen, at the cursor. */
    private static String scroll(double delta) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return "No screen";
        boolean handled = screen.m_6050_(minecraft.f_91067_.m_91589_() / guiScale(),
                minecraft.f_91067_.m_91594_() / guiScale(), delta);
        return "Scrolled " + delta + " on " + screen.getClass().getSimpleName() + (handled ? "" : " (not handled)");
    }

    /** Characters typed: the open screen gets charTyped for each, as the keyboard's character callback does. */
    private static String type(String text) {
        if (minecraft.f_91080_ == null) return "No screen";
        for (char c : text.toCharArray()) {
            if (minecraft.f_91080_ != null) minecraft.f_91080_.m_5534_(c, 0);
        }
        return "Typed " + text;
    }

    /** The texts the gui drew in the last frame, in drawing order. */
    private static String frame() {
        return lastFrame.isEmpty() ? "The last frame drew no text" : "Frame: " + String.join(" | ", lastFrame);
    }

    /** Window pixels per gui pixel. */
    private static double guiScale() {
        return (double) minecraft.m_91268_().m_85443_() / minecraft.m_91268_().m_85445_();
    }

    private static String state() {
        Map<ResourceLocation, ICapabilityProvider> caps = attached.get(player);
        ICapabilityProvider provider = caps == null ? null : caps.get(MORPH_CAP);
        if (!(provider instanceof ICapabilitySerializable<?> serializable)) return "No capability " + MORPH_CAP;
        return serializable.serializeNBT().toString();
    }

    /** The client logs out; the server saves and drops its player. */
    private static void logOut() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91074_));
        server.m_6846_().m_11286_(player);
    }

    /** The client leaves the world: it logs out, the server drops the player and stops. */
    private static String quit() {
        logOut();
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
        lastFrame = List.of();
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
        lastFrame = gui.texts();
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
            screen.m_88315_(gui, (int) (minecraft.f_91067_.m_91589_() / guiScale()),
                    (int) (minecraft.f_91067_.m_91594_() / guiScale()), partialTick);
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
