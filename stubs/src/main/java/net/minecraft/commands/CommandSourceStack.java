// Stand-in for net.minecraft.commands.CommandSourceStack (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: its output, the server, level, entity and permission level. */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level,
                              int permissionLevel, String textName, Component displayName,
                              MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getTextName */
    public String m_81368_() {
        return textName;
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return worldPosition;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayer: null unless a player runs it */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** sendSuccess: the text is only built when the source takes it */
    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        if (source.m_6999_()) {
            source.m_213846_(message.get());
        }
    }

    /** sendFailure: shown in red */
    public void m_81352_(Component message) {
        if (source.m_7028_()) {
            source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }
}
