package morph;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * First Aid keeps its own per-part health and rescales the player's health whenever the max
 * health attribute changes. Morph attribute changes run through {@link #preserve} so the health
 * the player had before the change is put back afterwards. Without First Aid both members are
 * plain no-ops.
 */
public final class FirstAidSupport {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String FIRSTAID_MODID = "firstaid";

    private static Boolean present;

    private FirstAidSupport() {
    }

    /**
     * The first answer is cached for the rest of the run, including false after an exception.
     * Called once at common setup only to log the result.
     */
    public static boolean isPresent() {
        Boolean cached = present;
        if (cached != null) {
            return cached;
        }
        boolean loaded;
        try {
            loaded = ModList.get() != null && ModList.get().isLoaded(FIRSTAID_MODID);
        } catch (Throwable ignored) {
            loaded = false;
        }
        present = loaded;
        if (loaded) {
            LOGGER.info("[FirstAidSupport] First Aid found, morph health is left to it");
        }
        return loaded;
    }

    /**
     * Runs the attribute change. With First Aid present the health from before the change is
     * restored afterwards, capped at the new max health; a failure there is only logged, the
     * change itself is never skipped.
     */
    public static void preserve(Player player, Runnable change) {
        if (change == null) {
            return;
        }
        if (player == null || !isPresent()) {
            change.run();
            return;
        }
        float before = player.m_21223_();
        change.run();
        try {
            float after = Math.min(before, player.m_21233_());
            if (after > 0f && player.m_21223_() != after) {
                player.m_21153_(after);
            }
        } catch (Throwable t) {
            LOGGER.debug("[FirstAidSupport] health restore failed: {}", t.toString());
        }
    }
}
