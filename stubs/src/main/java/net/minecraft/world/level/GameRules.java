// Stand-in for net.minecraft.world.level.GameRules (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    /** RULE_MOBGRIEFING */
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", true);

    private final Map<Key<BooleanValue>, BooleanValue> booleans = new HashMap<>();

    /** getRule */
    public BooleanValue m_46170_(Key<BooleanValue> key) {
        return booleans.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        /** get */
        public boolean m_46223_() {
            return value;
        }

        /** set */
        public void m_46246_(boolean value, net.minecraft.server.MinecraftServer server) {
            // The server argument is ignored, unlike Minecraft, where setting a rule also runs
            // that rule's change callback with the given server.
            this.value = value;
        }
    }
}
