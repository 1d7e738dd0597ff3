// Stand-in for Minecraft's HolderLookup: registries handed to save and load calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        /** The stand-in registries are global, so the getter only names which one. */
        default <T> HolderGetter<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) { return new HolderGetter<>() {}; }
    }
}
