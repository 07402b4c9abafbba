/*
 * Lists the selectable belt sound styles, each with a translation key and a fixed set of layered
 * sounds played at the player's position. Styles are stored and sent as ordinals, so the order of
 * the constants defines the saved values: reordering or inserting one changes which style an
 * already stored number selects.
 */
package morph;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public enum BeltSoundStyle {
    SOUL_WAIL("soul_wail"),
    BLOODY_SCREAM("bloody_scream"),
    ROAR("roar"),
    WHISPER("whisper"),
    CHIME("chime");

    public static final int COUNT = values().length;

    private final String path;

    BeltSoundStyle(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }

    public String key() {
        return "morph.belt.sound." + path;
    }

    /**
     * An out-of-range ordinal such as -1 or 5 falls back to the first constant, SOUL_WAIL.
     */
    public static BeltSoundStyle byOrdinal(int ordinal) {
        BeltSoundStyle[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : all[0];
    }

    /**
     * Uses the same range as byOrdinal and falls back to index 0, so clamping and then looking up
     * gives the same style as looking up directly.
     */
    public static int clamp(int ordinal) {
        return ordinal >= 0 && ordinal < COUNT ? ordinal : 0;
    }

    public void play(Level level, Player player) {
        if (level == null || player == null) return;
        // Each style starts one to three sounds together, each with its own volume and pitch.
        switch (this) {
            case SOUL_WAIL:
                play(level, player, SoundEvents.f_12404_, 1.6F, 0.55F);
                play(level, player, SoundEvents.f_12227_, 1.4F, 0.6F);
                play(level, player, SoundEvents.f_11899_, 1.2F, 0.7F);
                break;
            case BLOODY_SCREAM:
                play(level, player, SoundEvents.f_11922_, 1.5F, 1.3F);
                play(level, player, SoundEvents.f_11850_, 1.4F, 1.15F);
                play(level, player, SoundEvents.f_12404_, 1.3F, 1.05F);
                break;
            case ROAR:
                play(level, player, SoundEvents.f_215769_, 1.5F, 1.25F);
                play(level, player, SoundEvents.f_12363_, 1.4F, 1.2F);
                break;
            case WHISPER:
                play(level, player, SoundEvents.f_215776_, 1.3F, 0.55F);
                play(level, player, SoundEvents.f_12404_, 1.1F, 0.45F);
                play(level, player, SoundEvents.f_215750_, 1.2F, 0.6F);
                break;
            case CHIME:
                play(level, player, SoundEvents.f_144243_, 1.8F, 0.7F);
                break;
        }
    }

    private static void play(Level level, Player player, SoundEvent event,
                             float volume, float pitch) {
        // A null event is skipped; the sound goes to the PLAYERS category at the player's
        // coordinates.
        if (event == null) return;
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), event,
                SoundSource.PLAYERS, volume, pitch);
    }
}
