// Stand-in for net.minecraft.core.Direction (Minecraft 1.20.1): the six faces of a block.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    /** getStepX */
    public int m_122429_() { return stepX; }

    /** getStepY */
    public int m_122430_() { return stepY; }

    /** getStepZ */
    public int m_122431_() { return stepZ; }

    /** toYRot: south 0, west 90, north 180, east 270 */
    public float m_122435_() {
        return (float) ((data2d & 3) * 90);
    }

    /** The axes (only the one the mod names). */
    public enum Axis { Y }

    /** Horizontal or vertical directions. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
