/*
 * Decides whether chat warnings are hidden. It uses a muted flag pushed by applyRemote once one
 * arrives, and the local config value until then. shouldSuppress applies that flag to a message,
 * letting only "morph.command." translations through.
 */
package morph;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class MorphWarnings {
    private MorphWarnings() {

    }

    private static volatile boolean remoteKnown = false;
    private static volatile boolean remoteMuted = false;

    public static boolean mutedForServer() {
        try {
            return Config.MUTE_WARNINGS.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void applyRemote(boolean muted) {
        // remoteMuted is written before remoteKnown, so a reader that sees remoteKnown true also
        // sees the new value. Nothing here resets remoteKnown.
        remoteMuted = muted;
        remoteKnown = true;
    }

    public static boolean muted() {
        if (remoteKnown) {
            return remoteMuted;
        }
        return mutedForServer();
    }

    // When muted, only messages translated under "morph.command." get through
    public static boolean shouldSuppress(Component message) {
        if (!muted()) {
            return false;
        }
        // A null message is never suppressed, while an unreadable one, or one without a
        // translation key, is.
        if (message == null) {
            return false;
        }
        try {
            if (!(message.m_214077_() instanceof TranslatableContents translatable)) {
                return true;
            }
            String key = translatable.m_237508_();
            if (key == null) {
                return true;
            }
            return !key.startsWith("morph.command.");
        } catch (Throwable ignored) {
            return true;
        }
    }
}
