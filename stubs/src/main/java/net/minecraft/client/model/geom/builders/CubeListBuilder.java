// Stand-in for net.minecraft.client.model.geom.builders.CubeListBuilder (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;

/** Collects the boxes of one part; texOffs and mirror apply to the boxes added after them. */
public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    /** create */
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    /** texOffs */
    public CubeListBuilder m_171514_(int x, int y) {
        this.xTexOffs = x;
        this.yTexOffs = y;
        return this;
    }

    /** mirror */
    public CubeListBuilder m_171480_() {
        this.mirror = true;
        return this;
    }

    /** addBox */
    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        return m_171488_(x, y, z, width, height, depth, CubeDeformation.f_171458_);
    }

    /** addBox with a deformation */
    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, width, height, depth, grow, mirror,
                EnumSet.allOf(Direction.class)));
        return this;
    }

    /** addBox showing only some faces */
    public CubeListBuilder m_271786_(float x, float y, float z, float width, float height, float depth, Set<Direction> faces) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, width, height, depth, CubeDeformation.f_171458_,
                mirror, faces));
        return this;
    }

    /** getCubes */
    public List<CubeDefinition> m_171557_() {
        return cubes;
    }
}
