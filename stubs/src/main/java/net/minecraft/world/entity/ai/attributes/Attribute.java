// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double m_22082_() {
        return defaultValue;
    }

    /** Keeps a value inside the attribute's range. */
    public double m_6740_(double value) {
        return value;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
