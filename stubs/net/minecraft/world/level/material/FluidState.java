// Stand-in for Minecraft's FluidState: the fluid in a block, or none.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid fluid) {
    public boolean is(TagKey<Fluid> tag) { return fluid != null && tag.contains(fluid); }

    public boolean isEmpty() { return fluid == null; }
}
