package com.quatetec.sabletrees.mixin;

import com.quatetec.sabletrees.fell.LogCollisionCallback;

import dev.ryanhcode.sable.api.block.BlockWithSubLevelCollisionCallback;
import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Gives log blocks an impact callback; other pillar blocks get none. Leaf and bamboo
 * callbacks live on their own block classes.
 */
@Mixin(RotatedPillarBlock.class)
public abstract class RotatedPillarBlockMixin implements BlockWithSubLevelCollisionCallback {

    @Override
    public BlockSubLevelCollisionCallback sable$getCallback() {
        // The tag is checked on the default state, so every state of a block gets the same answer.
        // Non-log pillars return null and get no impact callback.
        return ((Block) (Object) this).defaultBlockState().is(BlockTags.LOGS)
                ? LogCollisionCallback.INSTANCE
                : null;
    }
}
