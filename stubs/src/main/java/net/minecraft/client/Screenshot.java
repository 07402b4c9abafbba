// Stand-in for net.minecraft.client.Screenshot (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client;

public class Screenshot {
}
