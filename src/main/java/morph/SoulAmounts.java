package morph;

import net.minecraft.world.entity.EntityType;

public final class SoulAmounts {

    /** Her öldürmede kazanılan ruh sayısı. */
    public static final int PER_KILL = 1;

    private SoulAmounts() { }

    /** Türden bağımsız sabit miktar. */
    public static int forType(EntityType<?> type) {
        // The type and the id are ignored, and every kill yields PER_KILL.
        return PER_KILL;
    }

    public static int forId(String rawId) {
        return PER_KILL;
    }
}
