// Stand-in for net.minecraft.client.Minecraft (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The one client. The example host creates it, then sets the local player ({@code f_91074_}), the
 * level ({@code f_91073_}) and, for single player, the integrated server; the fields are public as in
 * Minecraft.
 */
public class Minecraft {
    /** ON_OSX */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    /** smartCull */
    public boolean f_90980_ = true;
    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** options */
    public final Options f_91066_ = new Options();
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** gui */
    public final Gui f_91065_ = new Gui();
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** levelRenderer */
    public final LevelRenderer f_91060_ = new LevelRenderer();
    /** mouseHandler */
    public final MouseHandler f_91067_ = new MouseHandler();
    /** gameDirectory */
    public final File f_91069_;
    /** hitResult */
    public HitResult f_91077_;

    private final Window window = new Window(854, 480, 2.0D);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(entityModels);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final SkinManager skinManager = new SkinManager();
    private final ResourceManager resourceManager = new ReloadableResourceManager();
    private MinecraftServer singleplayerServer;
    private boolean pause;
    private float frameTime;

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** Host side: the integrated server of single player (null when none). */
    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** Host side: pause or resume the game, and the partial tick reported while rendering. */
    public void setPaused(boolean pause, float frameTime) {
        this.pause = pause;
        this.frameTime = frameTime;
    }

    /** hasSingleplayerServer */
    public boolean m_91091_() {
        return singleplayerServer != null;
    }

    /** isPaused */
    public boolean m_91104_() {
        return pause;
    }

    /** getFrameTime (partial tick) */
    public float m_91296_() {
        return frameTime;
    }

    /** setScreen: the old screen is removed, the new one is initialised with the gui-scaled window size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getCameraEntity: the camera follows the local player */
    public Entity m_91288_() {
        return f_91074_;
    }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getSkinManager */
    public SkinManager m_91109_() {
        return skinManager;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }
}
