package com.quatetec.sabletrees.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.quatetec.sabletrees.SableTrees;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Guards Sable's heat-map split: skips it for sub-levels that are already removed, and
 * swallows (with a warning) exceptions thrown when the sub-level was removed during the split.
 */
@Mixin(value = SubLevelHeatMapManager.class, remap = false)
public abstract class SubLevelHeatMapManagerMixin {

    @Shadow
    @Final
    private ServerSubLevel subLevel;

    @WrapMethod(method = "split")
    private void sabletrees$skipRemoved(Operation<Void> original) {
        // A sub-level that is already removed is never split; the original method does not run.
        if (this.subLevel.isRemoved()) {
            return;
        }

        try {
            original.call();
        } catch (RuntimeException e) {
            // Only exceptions thrown once the sub-level has been removed are swallowed; a failure
            // while it is still live is rethrown unchanged.
            if (!this.subLevel.isRemoved()) {
                throw e;
            }
            SableTrees.LOGGER.warn("[SableTrees] Sable split of a body removed mid-split skipped ({}): {}",
                this.subLevel.getUniqueId(), e.getMessage());
        }
    }
}
