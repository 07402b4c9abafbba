/*
 * Declares eight client-only key mappings that share one category, each with a translation key and
 * a default GLFW key. registerKeyMappings passes every one of them to the registration event. The
 * same static instances are read elsewhere, for example by the HUD controls panel, so these fields
 * must stay the exact objects that get registered.
 */
package morph;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Morphing mod keybindings.
 */
@OnlyIn(Dist.CLIENT)
public class KeyBindings {

    /**
     * Shared by every mapping below so they are grouped under one category.
     */
    public static final String CATEGORY = "key.categories.morph";

    /**
     * The GLFW constant is only the default key; the binding a player sees can differ once it has
     * been rebound.
     */
    public static final KeyMapping MORPH_KEY = new KeyMapping(
        "key.morph.menu",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_N,
        CATEGORY
    );

    public static final KeyMapping DEMORPH_KEY = new KeyMapping(
        "key.morph.demorph",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_BACKSPACE,
        CATEGORY
    );

    public static final KeyMapping NEXT_MORPH_KEY = new KeyMapping(
        "key.morph.next",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_RIGHT_BRACKET,
        CATEGORY
    );

    public static final KeyMapping PREV_MORPH_KEY = new KeyMapping(
        "key.morph.prev",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_LEFT_BRACKET,
        CATEGORY
    );

    public static final KeyMapping ABILITY_KEY = new KeyMapping(
        "key.morph.ability",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_I,
        CATEGORY
    );

    public static final KeyMapping FAVORITE_KEY = new KeyMapping(
        "key.morph.favorite",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_U,
        CATEGORY
    );

    public static final KeyMapping HINTS_KEY = new KeyMapping(
        "key.morph.hints",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_H,
        CATEGORY
    );

    /** Recall souls. Default key: Minus. */
    public static final KeyMapping RECALL_SOULS_KEY = new KeyMapping(
        "key.morph.recall",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_MINUS,
        CATEGORY
    );

    /**
     * Each mapping has to be passed here to be registered with the event, so a new field needs a
     * matching register call. The order of these calls has no effect on the HUD row order, which
     * lines() sets on its own.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(MORPH_KEY);
        event.register(DEMORPH_KEY);
        event.register(NEXT_MORPH_KEY);
        event.register(PREV_MORPH_KEY);
        event.register(ABILITY_KEY);
        event.register(FAVORITE_KEY);
        event.register(HINTS_KEY);
        event.register(RECALL_SOULS_KEY);
    }
}
