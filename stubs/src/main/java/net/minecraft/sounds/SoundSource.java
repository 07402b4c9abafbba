// Stand-in for net.minecraft.sounds.SoundSource (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.sounds;

public class SoundSource {
}
