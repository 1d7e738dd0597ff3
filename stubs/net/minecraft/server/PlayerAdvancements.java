// Stand-in for Minecraft's PlayerAdvancements: one player's progress.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder.id(), k -> new AdvancementProgress(holder.criteria()));
    }

    /** True when the criterion was newly granted. */
    public boolean award(AdvancementHolder holder, String criterion) {
        // Only records the criterion, while Minecraft also grants rewards when the advancement
        // completes.
        return getOrStartProgress(holder).grantProgress(criterion);
    }
}
