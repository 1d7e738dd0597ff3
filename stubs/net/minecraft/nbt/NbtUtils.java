// Stand-in for Minecraft's NbtUtils: block states to NBT and back.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag props = new CompoundTag();
        state.getValues().forEach((p, v) -> props.putString(p.getName(), name(v)));
        // Properties is written even when empty, while Minecraft leaves it out for a block with no
        // properties.
        tag.put("Properties", props);
        return tag;
    }

    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // The blocks getter is ignored, and names resolve in the global block registry.
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        CompoundTag props = tag.getCompound("Properties");
        for (Property<?> p : state.getValues().keySet()) state = with(state, p, props.getString(p.getName()));
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String name) {
        for (T v : p.getPossibleValues()) if (name(v).equals(name)) return state.setValue(p, v);
        return state;
    }

    private static String name(Object v) { return v instanceof StringRepresentable s ? s.getSerializedName() : v.toString(); }
}
