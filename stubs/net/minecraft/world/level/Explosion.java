// Stand-in for Minecraft's Explosion: every block within the radius is caught (no ray casts),
// NeoForge's Detonate event may change the list, then the blocks left in it are destroyed.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() { return center; }
    public float radius() { return radius; }
    public List<BlockPos> getToBlow() { return toBlow; }

    /**
     * Unlike Minecraft, a TNT or projectile source gives null here rather than its owner.
     */
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity living ? living : null; }

    public void explode() {
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = c.offset(dx, dy, dz);
                    if (!level.getBlockState(p).isAir() && Vec3.atCenterOf(p).distanceTo(center) <= radius) toBlow.add(p);
                }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this));
        // Unlike Minecraft, blocks drop nothing here and no entity is hurt.
        for (BlockPos p : toBlow) level.destroyBlock(p, false);
    }
}
