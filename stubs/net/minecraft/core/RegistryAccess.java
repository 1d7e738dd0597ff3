// Stand-in for Minecraft's RegistryAccess: the level's data-driven registries, read from the
// data/<namespace>/<registry>/<path>.json files on the classpath.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.DataFiles;
import net.minecraft.world.damagesource.DamageType;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Only the damage type registry exists here, so Minecraft's other data-driven registries
        // throw.
        if ((Object) key != Registries.DAMAGE_TYPE) throw new IllegalStateException("Missing registry " + key);
        return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry<DamageType>(Registries.DAMAGE_TYPE,
                id -> DamageType.read(DataFiles.read(id, "damage_type"))));
    }
}
