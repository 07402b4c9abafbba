// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class InputConstants {
    /** Keys held down right now; KeyMapping#press / #release (called by the example host) keep it current. */
    private static final Set<Integer> DOWN = new HashSet<>();

    /** isKeyDown(window, key): true while the host holds that key down. */
    public static boolean m_84830_(long window, int key) {
        return DOWN.contains(key);
    }

    static void setDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    public static class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        /** getType */
        public Type m_84868_() {
            return type;
        }

        /** getValue */
        public int m_84873_() {
            return value;
        }

        /** getDisplayName: the key's character for printable keys, else its name. */
        public Component m_84875_() {
            if (type == Type.KEYSYM && value > 32 && value < 97) {
                return Component.m_237113_(String.valueOf((char) value));
            }
            return Component.m_237113_(name);
        }

        public void setDown(boolean down) {
            InputConstants.setDown(value, down);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** getOrCreate */
        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + v, this, v));
        }
    }
}
