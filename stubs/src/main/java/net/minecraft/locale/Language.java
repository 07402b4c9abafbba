// Stand-in for net.minecraft.locale.Language (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.locale;

public class Language {
}
