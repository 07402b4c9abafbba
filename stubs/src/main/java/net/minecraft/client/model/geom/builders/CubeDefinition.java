// Stand-in for net.minecraft.client.model.geom.builders.CubeDefinition (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/** One box as written in a layer definition. */
public final class CubeDefinition {
    private final int texU;
    private final int texV;
    private final float originX;
    private final float originY;
    private final float originZ;
    private final float dimX;
    private final float dimY;
    private final float dimZ;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final Set<Direction> visibleFaces;

    CubeDefinition(int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY, float dimZ,
                   CubeDeformation grow, boolean mirror, Set<Direction> visibleFaces) {
        this.texU = texU;
        this.texV = texV;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.grow = grow;
        this.mirror = mirror;
        this.visibleFaces = visibleFaces;
    }

    /** bake */
    public ModelPart.Cube m_171455_(int texWidth, int texHeight) {
        // The cube's visible faces are not passed on, so every face is baked; Minecraft's bake
        // hands that set to the cube.
        return new ModelPart.Cube(texU, texV, originX, originY, originZ, dimX, dimY, dimZ,
                grow.growX, grow.growY, grow.growZ, mirror, texWidth, texHeight);
    }
}
