package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Reflection access to LivingEntity's use state (useItem, useItemRemaining), which has no public
 * setters. Lookups try the SRG name first, then the mapped name, and run once; a failed lookup
 * leaves the field null and the matching call does nothing.
 */
public final class MorphUseItemAccess {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ticks a held use lasts when nothing ends it (vanilla's value for bows, shields, ...). */
    private static final int HELD_USE_TICKS = 72000;

    private static Field useItemField = null;
    private static boolean useItemFieldResolved = false;
    private static Field useRemainingField = null;
    private static boolean useRemainingFieldResolved = false;

    /** Set by LivingEntityMixin each time its use-item wipe guard runs. */
    private static volatile boolean wipeGuardApplied = false;
    private static boolean warnedNoGuard = false;

    private MorphUseItemAccess() {}

    private static Field field(String srg, String mapped) {
        for (String name : new String[]{srg, mapped}) {
            try {
                Field f = LivingEntity.class.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {
            }
        }
        LOGGER.warn("[Morph] LivingEntity.{} field not found (SRG + mapped fallback failed)", mapped);
        return null;
    }

    private static Field useItem() {
        if (!useItemFieldResolved) {
            useItemField = field("f_20935_", "useItem");
            useItemFieldResolved = true;
        }
        return useItemField;
    }

    private static Field useRemaining() {
        if (!useRemainingFieldResolved) {
            useRemainingField = field("f_20936_", "useItemRemaining");
            useRemainingFieldResolved = true;
        }
        return useRemainingField;
    }

    /** Gives {@code to} the ticks left of {@code from}'s use, so both animations run in step. */
    public static void copyRemaining(LivingEntity from, LivingEntity to) {
        if (from == null || to == null) return;
        Field f = useRemaining();
        if (f == null) return;
        try {
            f.setInt(to, f.getInt(from));
        } catch (Exception ignored) {
        }
    }

    /** Ends the player's current use on this side: no use item and no ticks left. */
    public static void endUse(Player player) {
        if (player == null) return;
        Field item = useItem();
        Field remaining = useRemaining();
        try {
            if (item != null) item.set(player, ItemStack.f_41583_);
            if (remaining != null) remaining.setInt(player, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps a held gauntlet use from running out: the ticks left are put back to the held-use
     * length. The use only survives vanilla's item-use update when LivingEntityMixin's guard runs;
     * without it this warns once.
     */
    public static void refreshGauntletUse(Player player) {
        if (player == null) return;
        if (!wipeGuardApplied && !warnedNoGuard) {
            warnedNoGuard = true;
            LOGGER.warn("[Morph] use-item wipe guard has not run; the gauntlet use may be cut short");
        }
        Field remaining = useRemaining();
        if (remaining == null) return;
        try {
            remaining.setInt(player, HELD_USE_TICKS);
        } catch (Exception ignored) {
        }
    }

    public static void markWipeGuardApplied() {
        wipeGuardApplied = true;
    }
}
