// Stand-in for Minecraft's HangingEntity: a painting or item frame on a block.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends Entity {
    protected HangingEntity(Level level) { super(level, 0.5F, 0.5F); }

    public abstract boolean survives();

    public abstract void dropItem(Entity breaker);
}
