// Stand-in for Minecraft's Level: a world of block states, block entities and entities kept by
// position. Level events and sounds are only recorded. A client level mirrors a server level's
// storage, as an integrated server's client sees the same world.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    /**
     * The fixed seed makes runs repeat, unlike Minecraft's level random.
     */
    public final RandomSource random = RandomSource.create(42L);
    public final boolean isClientSide;
    /** Level events and sounds, as text, for a host to read. */
    public final List<String> effects;
    protected final Map<BlockPos, BlockState> blocks;
    protected final Map<BlockPos, BlockEntity> blockEntities;
    protected final List<Entity> entities;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, Level mirrored) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = mirrored != null;
        this.blocks = mirrored != null ? mirrored.blocks : new HashMap<>();
        this.blockEntities = mirrored != null ? mirrored.blockEntities : new HashMap<>();
        this.entities = mirrored != null ? mirrored.entities : new ArrayList<>();
        this.effects = mirrored != null ? mirrored.effects : new ArrayList<>();
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public abstract long getGameTime();

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    public FluidState getFluidState(BlockPos pos) {
        // Only the water block gives water here; Minecraft also keeps fluid in waterlogged blocks.
        return new FluidState(getBlockState(pos).is(Blocks.WATER) ? Fluid.WATER : null);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Sets the state; a new block gets a fresh block entity, a new state of the same block keeps it. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored: neighbours get no update and the new state gets no placement call,
        // unlike Minecraft.
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        old.onRemove(this, key, state, false);
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        BlockEntity be = blockEntities.get(key);
        if (be != null && old.getBlock() == state.getBlock()) {
            be.setBlockState(state);
        } else {
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock eb) {
                be = eb.newBlockEntity(key, state);
                be.setLevel(this);
                blockEntities.put(key, be);
            }
        }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos));
        levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Tells clients of a block change; the mirrored client level already sees it. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void levelEvent(int type, BlockPos pos, int data) { effects.add("event " + type + " at " + pos); }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        effects.add("sound " + sound + " at " + pos);
    }

    /** Block light falls off by one a block from each light source; sky light is full. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return 15;
        // Walls do not stop light here, unlike Minecraft: a torch (14) three blocks away gives 11
        // even behind stone, and one 15 blocks away gives 0.
        int light = 0;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            light = Math.max(light, e.getValue().getBlock().properties().light - e.getKey().distManhattan(pos));
        }
        return light;
    }

    public boolean addFreshEntity(Entity entity) {
        // Every entity is accepted, with no join event that could cancel it, unlike a NeoForge
        // server level.
        entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(area) && filter.test(type.cast(e))) {
                found.add(type.cast(e));
            }
        }
        return found;
    }

    public List<Entity> getAllEntities() { return entities.stream().filter(e -> !e.isRemoved()).toList(); }

    /** Stand-in hook for Sable's assembly: moves a block and its block entity's saved data. */
    public void moveBlock(BlockPos from, BlockPos to) {
        BlockState state = getBlockState(from);
        BlockEntity be = getBlockEntity(from);
        var saved = be != null ? be.saveWithoutMetadata(registryAccess) : null;
        setBlock(from, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        setBlock(to, state, Block.UPDATE_CLIENTS);
        if (saved != null && getBlockEntity(to) != null) getBlockEntity(to).loadWithComponents(saved, registryAccess);
    }
}
