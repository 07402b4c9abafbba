// Stand-in for net.minecraft.client.resources.language.I18n (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.resources.language;

public class I18n {
}
