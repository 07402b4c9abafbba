// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    public AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    /** A fresh instance for the attribute with the supplied base value, or null when the entity lacks it. */
    public AttributeInstance m_22250_(Attribute attribute) {
        Double base = baseValues.get(attribute);
        if (base == null) return null;
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.m_22100_(base);
        return instance;
    }

    public static Builder m_22244_() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, Double> baseValues = new LinkedHashMap<>();

        public Builder m_22266_(Attribute attribute) {
            baseValues.put(attribute, attribute.m_22082_());
            return this;
        }

        public Builder m_22268_(Attribute attribute, double value) {
            baseValues.put(attribute, value);
            return this;
        }

        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(baseValues);
        }
    }
}
