// Stand-in for Minecraft's ItemTags.
package net.minecraft.tags;

import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> AXES = new TagKey<>("axes");
    public static final TagKey<Item> LOGS = new TagKey<>("logs");
}
