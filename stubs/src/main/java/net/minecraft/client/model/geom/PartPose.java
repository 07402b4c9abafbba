// Stand-in for net.minecraft.client.model.geom.PartPose (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model.geom;

public class PartPose {
}
