// Stand-in for net.minecraft.client.Options (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    /** keyUp */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    /** keyLeft */
    public final KeyMapping f_92086_ = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    /** keyDown */
    public final KeyMapping f_92087_ = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    /** keyRight */
    public final KeyMapping f_92088_ = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    /** keyJump */
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    /** keyUse (right mouse button) */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    /** keyAttack (left mouse button) */
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    /** keyMappings: every key mapping (RegisterKeyMappingsEvent appends the mod's) */
    public KeyMapping[] f_92059_ = {f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92095_, f_92096_};
    /** hideGui */
    public boolean f_92062_;
    /** pauseOnLostFocus */
    public boolean f_92126_ = true;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** setCameraType */
    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }
}
