// Stand-in for net.minecraft.client.resources.language.I18n (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public class I18n {
    /** get: the translated text with the arguments filled in */
    public static String m_118938_(String key, Object... args) {
        String text = Language.m_128107_().m_6834_(key);
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }
}
