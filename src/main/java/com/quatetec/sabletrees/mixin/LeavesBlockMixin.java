/*
 * Mixes Sable's collision-callback interface into LeavesBlock so that every leaves block, whatever
 * its state, reports the leaf impact callback.
 */
package com.quatetec.sabletrees.mixin;

import com.quatetec.sabletrees.fell.LeafCollisionCallback;

import dev.ryanhcode.sable.api.block.BlockWithSubLevelCollisionCallback;
import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;

import net.minecraft.world.level.block.LeavesBlock;

import org.spongepowered.asm.mixin.Mixin;

/** Gives leaves an impact callback. */
@Mixin(LeavesBlock.class)
public abstract class LeavesBlockMixin implements BlockWithSubLevelCollisionCallback {

    @Override
    public BlockSubLevelCollisionCallback sable$getCallback() {
        // The same shared instance is returned for every leaf block rather than a new object per
        // block.
        return LeafCollisionCallback.INSTANCE;
    }
}
