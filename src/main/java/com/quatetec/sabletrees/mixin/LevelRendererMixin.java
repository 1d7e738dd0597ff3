/*
 * Replaces the packed light value the renderer computes for a block with whatever
 * TreeLighting.adjust returns for that value, the getter, the block state and the position.
 */
package com.quatetec.sabletrees.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.quatetec.sabletrees.client.TreeLighting;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lights the blocks of tree bodies by where the body is, not by its far-off plot. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * The full descriptor picks the getLightColor overload that takes a getter, a state and a
     * position and returns the packed int, which is passed in as packed.
     */
    @ModifyReturnValue(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;"
            + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"))
    private static int sabletrees$treeLight(int packed, BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return TreeLighting.adjust(packed, level, state, pos);
    }
}
