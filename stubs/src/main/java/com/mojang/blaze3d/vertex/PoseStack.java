// Stand-in for com.mojang.blaze3d.vertex.PoseStack (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
