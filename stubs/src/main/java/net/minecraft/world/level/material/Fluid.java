// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

/** A fluid with the vanilla tags it belongs to (the stand-in loads no tag data). */
public class Fluid {
    private final FluidState defaultFluidState = new FluidState(this);
    private final Set<TagKey<Fluid>> tags;

    @SafeVarargs
    public Fluid(TagKey<Fluid>... tags) {
        this.tags = Set.of(tags);
    }

    /** defaultFluidState */
    public final FluidState m_76145_() {
        return defaultFluidState;
    }

    /** is(TagKey) */
    public boolean m_205067_(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
