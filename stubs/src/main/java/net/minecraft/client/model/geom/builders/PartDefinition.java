// Stand-in for net.minecraft.client.model.geom.builders.PartDefinition (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A part as written in a layer definition: its boxes, its pose and its named children. */
public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    /** addOrReplaceChild */
    public PartDefinition m_171599_(String name, CubeListBuilder builder, PartPose pose) {
        PartDefinition child = new PartDefinition(builder.m_171557_(), pose);
        // Replacing a child here drops its own children, whereas Minecraft's addOrReplaceChild
        // copies the old child's children onto the new one.
        children.put(name, child);
        return child;
    }

    /** bake */
    public ModelPart m_171583_(int texWidth, int texHeight) {
        Map<String, ModelPart> bakedChildren = new LinkedHashMap<>();
        for (Map.Entry<String, PartDefinition> e : children.entrySet()) {
            bakedChildren.put(e.getKey(), e.getValue().m_171583_(texWidth, texHeight));
        }
        List<ModelPart.Cube> bakedCubes = cubes.stream()
                .map(cube -> cube.m_171455_(texWidth, texHeight))
                .collect(Collectors.toList());
        ModelPart part = new ModelPart(bakedCubes, bakedChildren);
        part.m_233560_(partPose);
        part.m_171322_(partPose);
        return part;
    }
}
