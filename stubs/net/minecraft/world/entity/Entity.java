// Stand-in for Minecraft's Entity: position, size, look, motion and a ray pick over the level's
// blocks. onGround is set by the host, which moves entities.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private final float width, height;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean removed;

    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
    }

    public Level level() { return level; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Yaw 0 looks south, 90 west; pitch 90 looks down. */
    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public AABB getBoundingBox() { return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    /**
     * Checks only the fluid in the feet block, while Minecraft keeps a flag updated as the entity
     * moves through water.
     */
    public boolean isInWater() { return level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER); }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Eye height is fixed at nine tenths of the height, while Minecraft takes it from the entity's
     * dimensions.
     */
    public Vec3 getEyePosition() { return new Vec3(x, y + height * 0.9, z); }

    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Steps along the look until a non-air block; the face hit is the side the ray came through. */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(), step = getLookAngle().scale(0.005);
        BlockPos last = BlockPos.containing(from);
        // Steps 0.005 blocks at a time, counts any non-air block as a full-cube hit and ignores
        // the fluids flag, while Minecraft clips the ray exactly against block shapes.
        for (Vec3 at = from; at.distanceTo(from) <= range; at = at.add(step)) {
            BlockPos pos = BlockPos.containing(at);
            if (pos.equals(last)) continue;
            Direction face = Direction.getNearest(last.getX() - pos.getX(), last.getY() - pos.getY(), last.getZ() - pos.getZ());
            last = pos;
            if (!level.getBlockState(pos).isAir()) return new BlockHitResult(at, face, pos, false);
        }
        return new BlockHitResult(from.add(getLookAngle().scale(range)), getDirection(), BlockPos.containing(from), false);
    }
}
