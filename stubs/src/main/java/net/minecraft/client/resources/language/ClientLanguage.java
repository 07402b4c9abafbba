// Stand-in for net.minecraft.client.resources.language.ClientLanguage (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.resources.language;

public class ClientLanguage {
}
