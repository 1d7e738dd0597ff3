/*
 * Keeps the block positions that players placed as logs in one level, packed to longs with
 * BlockPos.asLong, as the level's saved data under a fixed name, so TreeScanner.isNatural can
 * refuse any tree holding one. get returns the level's single instance, loading or creating it
 * through the data storage. mark and unmark call setDirty only when the set really changes, so
 * repeated calls cause no extra save.
 */
package com.quatetec.sabletrees.fell;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** The log positions players placed in one level, saved with it so they never pass for a tree. */
public final class PlacedLogs extends SavedData {

    /**
     * Stored as packed longs, so the set and the saved long array have the same form.
     */
    private final Set<Long> positions = new HashSet<>();

    private PlacedLogs() {}

    public static PlacedLogs get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlacedLogs::new, PlacedLogs::load), "sabletrees_placed_logs");
    }

    /**
     * Rebuilds the set from the saved long array.
     */
    private static PlacedLogs load(CompoundTag tag, HolderLookup.Provider registries) {
        PlacedLogs logs = new PlacedLogs();
        for (long pos : tag.getLongArray("positions")) logs.positions.add(pos);
        return logs;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("positions", positions.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    public void mark(BlockPos pos) {
        if (positions.add(pos.asLong())) setDirty();
    }

    public void unmark(BlockPos pos) {
        if (positions.remove(pos.asLong())) setDirty();
    }

    public boolean contains(BlockPos pos) {
        return positions.contains(pos.asLong());
    }
}
