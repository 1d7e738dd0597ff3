// Stand-in for Minecraft's Fluid: only water flows here.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluid {
    public static final Fluid WATER = new Fluid();

    static {
        FluidTags.WATER.add(WATER);
    }

    private Fluid() {}
}
