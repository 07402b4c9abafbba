// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, null, 0.0F, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /**
     * restoreFrom: a new player takes over from the old one (respawn): the inventory and health only when
     * everything is kept, then PlayerEvent.Clone is posted (a death unless everything is kept).
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        if (keepEverything) {
            m_150109_().m_36035_(old.m_150109_().m_36026_(new net.minecraft.nbt.ListTag()));
            m_21153_(old.m_21223_());
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, old, !keepEverything));
    }

    public PlayerAdvancements m_8960_() {
        return f_8924_.m_6846_().getPlayerAdvancements(this);
    }

    /** Moves the player to the position (the stand-in server has one level). */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        m_7678_(x, y, z, yRot, xRot);
    }

    /** Opens the provider's menu as the player's container menu; the new container id. */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        this.f_36096_ = menu;
        return OptionalInt.of(containerCounter);
    }

    // ----- commands -----

    /** The player's operator level, as the server has it for the profile. */
    @Override
    protected int m_8088_() {
        return f_8924_.m_129944_(m_36316_());
    }

    /** Chat sent to the player is shown like any other message. */
    @Override
    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    /** displayClientMessage: shown as any player's message */
    @Override
    public void m_5661_(Component message, boolean overlay) {
        super.m_5661_(message, overlay);
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }
}
