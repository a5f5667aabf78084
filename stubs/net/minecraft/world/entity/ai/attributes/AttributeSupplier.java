// Stand-in for the host API (Minecraft's AttributeSupplier): base values of an entity type's attributes.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Collections.unmodifiableMap(new LinkedHashMap<>(baseValues));
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return baseValues.containsKey(attribute);
    }

    /** Base value, or the attribute's default when this supplier lacks it. */
    public double getBaseValue(Holder<Attribute> attribute) {
        // A missing attribute falls back to its default here, unlike Minecraft, where getBaseValue
        // throws for an attribute the supplier lacks.
        Double value = baseValues.get(attribute);
        return value != null ? value : attribute.value().getDefaultValue();
    }

    public Map<Holder<Attribute>, Double> baseValues() {
        return baseValues;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public AttributeSupplier.Builder add(Holder<Attribute> attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public AttributeSupplier.Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(values);
        }
    }
}
