/*
 * Mixes Sable's collision-callback interface into BambooStalkBlock so that every bamboo stalk
 * reports the tree-breakable impact callback.
 */
package com.quatetec.sabletrees.mixin;

import com.quatetec.sabletrees.fell.TreeBreakableCallback;

import dev.ryanhcode.sable.api.block.BlockWithSubLevelCollisionCallback;
import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;

import net.minecraft.world.level.block.BambooStalkBlock;

import org.spongepowered.asm.mixin.Mixin;

/** Gives bamboo an impact callback (they don't extend RotatedPillarBlock). */
@Mixin(BambooStalkBlock.class)
public abstract class BambooStalkBlockMixin implements BlockWithSubLevelCollisionCallback {

    /**
     * Unlike the pillar mixin, this makes no log-tag check, so every bamboo state gets a callback
     * and never null.
     */
    @Override
    public BlockSubLevelCollisionCallback sable$getCallback() {
        return TreeBreakableCallback.INSTANCE;
    }
}
