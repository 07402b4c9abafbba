// Stand-in for net.minecraft.client.resources.language.ClientLanguage (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.resources.language;

import java.util.Map;

import net.minecraft.locale.Language;

/** The client's language; the mod only looks the class up by name. */
public class ClientLanguage extends Language {
    private ClientLanguage(Map<String, String> storage) {
        super(storage);
    }
}
