// Stand-in for Minecraft's Fluid: only water flows here.
package net.minecraft.world.level.material;

public final class Fluid {
    public static final Fluid WATER = new Fluid();

    static {
        net.minecraft.tags.FluidTags.WATER.add(WATER);
    }

    private Fluid() {}
}
