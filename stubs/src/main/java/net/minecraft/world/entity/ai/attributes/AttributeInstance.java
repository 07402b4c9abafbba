// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This recomputes the value on every read and notifies no owner of changes, unlike Minecraft's
 * instance, which caches the value and marks its attribute map dirty.
 */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.m_22082_();
    }

    public double m_22115_() {
        return baseValue;
    }

    public void m_22100_(double value) {
        this.baseValue = value;
    }

    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    public Set<AttributeModifier> m_22122_() {
        return Set.copyOf(modifiers.values());
    }

    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void m_22130_(AttributeModifier modifier) {
        modifiers.remove(modifier.m_22209_());
    }

    /** base + additions, times (1 + sum of base multipliers), times each (1 + total multiplier), clamped. */
    public double m_22135_() {
        Collection<AttributeModifier> all = modifiers.values();
        double value = baseValue;
        for (AttributeModifier m : all) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : all) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : all) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0D + m.m_22218_();
        return attribute.m_6740_(result);
    }
}
