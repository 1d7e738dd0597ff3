// Stand-in for Minecraft's LivingEntity: health, the last damage taken and the held items.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private DamageSource lastDamageSource;
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;

    protected LivingEntity(Level level, float width, float height) { super(level, width, height); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = health; }
    /**
     * isAlive stays true at zero health here, unlike Minecraft.
     */
    public boolean isDeadOrDying() { return health <= 0; }
    public DamageSource getLastDamageSource() { return lastDamageSource; }

    /**
     * Subtracts the full amount, without Minecraft's armor, invulnerability time or events.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (isDeadOrDying()) return false;
        lastDamageSource = source;
        health = Math.max(0, health - amount);
        return true;
    }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }

    public ItemStack getMainHandItem() { return mainHand; }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }
}
