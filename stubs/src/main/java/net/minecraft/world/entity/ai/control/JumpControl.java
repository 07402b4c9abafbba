// Stand-in for net.minecraft.world.entity.ai.control.JumpControl (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }
}
