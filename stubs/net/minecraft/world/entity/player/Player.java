// Stand-in for Minecraft's Player: game mode, reach and the action-bar messages it was shown.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public final List<Component> messages = new ArrayList<>();
    private boolean creative, spectator;

    protected Player(Level level) { super(level, 0.6F, 1.8F); }

    public boolean isCreative() { return creative; }
    public boolean isSpectator() { return spectator; }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }

    public double blockInteractionRange() { return 4.5; }

    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }

    /**
     * Unlike Minecraft, creative and spectator players take no damage from any source here, even
     * one that bypasses invulnerability, such as the void.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) { return !creative && !spectator && super.hurt(source, amount); }
}
