// Stand-in for net.minecraft.world.entity.ai.goal.FloatGoal (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal {
}
