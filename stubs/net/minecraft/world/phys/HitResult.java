// Stand-in for Minecraft's HitResult: where a ray cast ended.
package net.minecraft.world.phys;

public abstract class HitResult {
}
