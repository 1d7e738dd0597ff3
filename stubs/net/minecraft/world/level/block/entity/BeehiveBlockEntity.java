// Stand-in for Minecraft's BeehiveBlockEntity: the bees inside a nest.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Counts bees with no cap and releases fresh default bees, ignoring player, state and status,
 * where Minecraft stores each bee's data and holds at most three.
 */
public class BeehiveBlockEntity extends BlockEntity {
    private int bees;

    public BeehiveBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BEEHIVE, pos, state); }

    public boolean isEmpty() { return bees == 0; }

    public void addOccupant(Entity bee) {
        bee.discard();
        bees++;
    }

    /** Lets every bee out just above the nest. */
    public void emptyAllLivingFromHive(Player player, BlockState state, BeeReleaseStatus status) {
        for (; bees > 0; bees--) {
            Bee bee = new Bee(level);
            bee.setPos(worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5);
            level.addFreshEntity(bee);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { tag.putInt("bees", bees); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { bees = tag.getInt("bees"); }

    public enum BeeReleaseStatus { HONEY_DELIVERED, BEE_RELEASED, EMERGENCY }
}
