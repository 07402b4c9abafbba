// Stand-in for net.minecraft.server.MinecraftServer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

/**
 * The integrated server of single player: one level (the overworld), its players and the
 * command dispatcher. The host drives it by calling {@link #tick()}.
 */
public class MinecraftServer implements Executor, CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer() {
        ServerLevel overworld = new ServerLevel(this);
        levels.put(overworld.m_46472_(), overworld);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the server itself, at the origin of the overworld, op level 4. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, Vec3.f_82478_, m_129783_(), 4, "Server", Component.m_237113_("Server"), this, null);
    }

    /** getProfilePermissions: every player is an operator (single player with cheats on). */
    public int m_129944_(GameProfile profile) {
        return 4;
    }

    /** sendSystemMessage: the server's own command output goes to the console. */
    @Override
    public void m_213846_(Component message) {
        System.out.println(message.getString());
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

    /** getProfileCache */
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** isDedicatedServer: this is the integrated server of single player. */
    public boolean m_6982_() {
        return false;
    }

    /** isSingleplayer */
    public boolean m_129792_() {
        return true;
    }

    /** execute: on the server thread (the one that made the server) at once, else at the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    /** tell: queues the task; it runs at the start of the next tick. */
    public void m_6937_(TickTask task) {
        pendingTasks.add(task);
    }

    /**
     * One server tick: queued tasks run, ServerTickEvent START is posted, the tick count goes up,
     * each level ticks between LevelTickEvent START and END, then ServerTickEvent END is posted.
     */
    public void tick() {
        BooleanSupplier haveTime = () -> true;
        for (int n = pendingTasks.size(); n > 0; n--) {
            pendingTasks.poll().run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        tickCount++;
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.m_8793_(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
    }
}
