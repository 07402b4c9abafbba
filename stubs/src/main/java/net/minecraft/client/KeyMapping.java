// Stand-in for net.minecraft.client.KeyMapping (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/**
 * A named key binding. Nothing polls a keyboard here: the example host calls {@link #press()} and
 * {@link #release()} (or {@link #m_7249_(boolean)}) to feed it, and the mod reads it through
 * consumeClick ({@code m_90859_}) and isDown ({@code m_90857_}).
 */
public class KeyMapping {
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
        this.category = category;
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** Host side: the key goes down (counts one click). */
    public void press() {
        clickCount++;
        m_7249_(true);
    }

    /** Host side: the key comes up. */
    public void release() {
        m_7249_(false);
    }

    /** getName (the host finds a mapping by it) */
    public String m_90860_() {
        return name;
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** isDown */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown */
    public void m_7249_(boolean down) {
        this.isDown = down;
        key.setDown(down);
    }

    /** getTranslatedKeyMessage */
    public Component m_90863_() {
        return key.m_84875_();
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
