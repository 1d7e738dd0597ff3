// Stand-in for Minecraft's Bee: a target and a lasting anger.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft, the anger target's id is dropped and anger never counts down.
 */
public class Bee extends LivingEntity {
    private LivingEntity target;
    private int angerTime;

    public Bee(Level level) { super(level, 0.7F, 0.6F); }

    public void setTarget(LivingEntity target) { this.target = target; }
    public LivingEntity getTarget() { return target; }
    public void setPersistentAngerTarget(UUID id) {}
    public void startPersistentAngerTimer() { angerTime = 400 + level().random.nextInt(400); }
    public boolean isAngry() { return angerTime > 0; }
}
