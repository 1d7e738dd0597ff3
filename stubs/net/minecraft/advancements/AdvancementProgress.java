// Stand-in for Minecraft's AdvancementProgress: which criteria a player still lacks.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    final Set<String> remaining;

    public AdvancementProgress(Set<String> criteria) { this.remaining = new HashSet<>(criteria); }

    public Iterable<String> getRemainingCriteria() { return Set.copyOf(remaining); }

    /**
     * Needs all criteria; Minecraft needs one per requirement group.
     */
    public boolean isDone() { return remaining.isEmpty(); }

    public boolean grantProgress(String criterion) { return remaining.remove(criterion); }
}
