// Stand-in for Minecraft's Registry: ids to values, in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    /** Loads a value on first lookup, for registries filled from data files. */
    private final Function<ResourceLocation, T> loader;

    public Registry(ResourceKey<? extends Registry<T>> key, Function<ResourceLocation, T> loader) {
        this.key = key;
        this.loader = loader;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) { return byValue.get(value); }

    public T get(ResourceLocation id) {
        T value = byId.get(id);
        // Minecraft fills data-driven registries when data packs load, but here an unknown id is
        // read from its file and registered on first lookup.
        if (value == null && loader != null && (value = loader.apply(id)) != null) register(id, value);
        return value;
    }

    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    public Holder<T> getHolderOrThrow(ResourceKey<T> id) {
        T value = get(id.location());
        if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + id);
        return new Holder<>(id, value);
    }

    @Override
    public Iterator<T> iterator() { return List.copyOf(byId.values()).iterator(); }
}
