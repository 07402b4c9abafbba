// Stand-in for com.mojang.math.Axis (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.math;

public class Axis {
}
