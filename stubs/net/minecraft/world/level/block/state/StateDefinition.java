// Stand-in for Minecraft's StateDefinition: every combination of a block's property values, as
// one canonical BlockState each.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();

    public List<S> getPossibleStates() { return List.copyOf(states.values()); }

    public S any() { return states.values().iterator().next(); }

    S lookup(Map<Property<?>, Comparable<?>> values) { return states.get(values); }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * Skips Minecraft's checks, which reject a duplicate or badly named property or one with
         * fewer than two values.
         */
        public Builder<O, S> add(Property<?>... props) {
            properties.addAll(List.of(props));
            return this;
        }

        public interface Factory<O, S> {
            S create(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, S> definition);
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            StateDefinition<O, S> def = new StateDefinition<>();
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> p : properties) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> c : combos) {
                    for (Comparable<?> v : p.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                }
                combos = next;
            }
            for (Map<Property<?>, Comparable<?>> c : combos) {
                def.states.put(new HashMap<>(c), factory.create(owner, c, def));
            }
            return def;
        }
    }
}
