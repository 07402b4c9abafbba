// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeMap (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    /** The entity's instance of the attribute (created on first use), or null when it lacks the attribute. */
    public AttributeInstance m_22146_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, supplier::m_22250_);
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = m_22146_(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.m_22135_();
    }
}
