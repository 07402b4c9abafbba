// Stand-in for net.minecraft.world.DifficultyInstance (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base) {
        this.base = base;
    }
}
