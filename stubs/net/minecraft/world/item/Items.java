// Stand-in for Minecraft's Items: the vanilla items the mod and its tests name. Block items come
// from the stand-in Blocks.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item HONEYCOMB = register("honeycomb", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item RED_MUSHROOM = register("red_mushroom", new Item(new Item.Properties()));
    public static final Item BROWN_MUSHROOM = register("brown_mushroom", new Item(new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().durability(250)));
    /**
     * Unlike Minecraft, this item is only looked up, so Blocks, which registers the oak log's
     * item, must be loaded before this class.
     */
    public static final Item OAK_LOG = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("oak_log"));

    static {
        ItemTags.AXES.add(IRON_AXE);
    }

    private static Item register(String id, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(id), item);
    }
}
