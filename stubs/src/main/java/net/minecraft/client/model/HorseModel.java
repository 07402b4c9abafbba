// Stand-in for net.minecraft.client.model.HorseModel (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model;

public class HorseModel {
}
