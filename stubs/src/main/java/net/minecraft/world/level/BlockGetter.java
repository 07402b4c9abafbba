// Stand-in for net.minecraft.world.level.BlockGetter (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    /** getBlockEntity */
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    /** getBlockState */
    BlockState m_8055_(BlockPos pos);

    /** getFluidState */
    FluidState m_6425_(BlockPos pos);

    /**
     * clip: walks the blocks the segment passes through, in order, and stops at the first one
     * whose shape the context counts (collision shape, or any non-air block for the outline
     * modes). Blocks are whole cubes in the stand-in.
     */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from;
        Vec3 to = context.to;
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        BlockPos start = new BlockPos(x, y, z);
        // A zero-length segment that starts inside a stopping block gives an inside hit here,
        // whereas Minecraft returns a miss whenever the two ends are equal.
        if (stops(context, start)) {
            return new BlockHitResult(from, nearest(-dx, -dy, -dz), start, true);
        }
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double maxX = dx > 0 ? (x + 1 - from.f_82479_) / dx : dx < 0 ? (from.f_82479_ - x) / -dx : Double.MAX_VALUE;
        double maxY = dy > 0 ? (y + 1 - from.f_82480_) / dy : dy < 0 ? (from.f_82480_ - y) / -dy : Double.MAX_VALUE;
        double maxZ = dz > 0 ? (z + 1 - from.f_82481_) / dz : dz < 0 ? (from.f_82481_ - z) / -dz : Double.MAX_VALUE;
        while (true) {
            double t;
            Direction face;
            if (maxX <= maxY && maxX <= maxZ) {
                t = maxX;
                x += stepX;
                maxX += deltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (maxY <= maxZ) {
                t = maxY;
                y += stepY;
                maxY += deltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = maxZ;
                z += stepZ;
                maxZ += deltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) break;
            BlockPos pos = new BlockPos(x, y, z);
            if (stops(context, pos)) {
                Vec3 at = new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
                return new BlockHitResult(at, face, pos, false);
            }
        }
        return BlockHitResult.m_82426_(to, nearest(-dx, -dy, -dz),
                new BlockPos((int) Math.floor(to.f_82479_), (int) Math.floor(to.f_82480_), (int) Math.floor(to.f_82481_)));
    }

    private boolean stops(ClipContext context, BlockPos pos) {
        BlockState state = m_8055_(pos);
        // The context's fluid mode is never read, so fluids never stop the ray, unlike Minecraft,
        // where the SOURCE_ONLY, ANY and WATER modes can hit fluids.
        if (context.block == ClipContext.Block.OUTLINE || context.block == ClipContext.Block.VISUAL) {
            return !state.m_60795_();
        }
        return !state.m_60812_(this, pos).m_83281_();
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
