// Stand-in for Minecraft's TagKey. Without data packs, each tag holds its members itself, filled
// as the vanilla blocks and items are registered.
package net.minecraft.tags;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private final ResourceLocation location;
    private final Set<Object> members = Collections.newSetFromMap(new IdentityHashMap<>());

    TagKey(String path) { this.location = ResourceLocation.withDefaultNamespace(path); }

    public ResourceLocation location() { return location; }

    public void add(T member) { members.add(member); }

    public boolean contains(T member) { return members.contains(member); }

    @Override
    public String toString() { return "#" + location; }
}
