// Stand-in for Minecraft's HolderGetter: the registry a loader reads entries from.
package net.minecraft.core;

public interface HolderGetter<T> {
}
