// Stand-in for net.minecraft.world.entity.ai.control.FlyingMoveControl (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class FlyingMoveControl extends MoveControl {
    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
    }
}
