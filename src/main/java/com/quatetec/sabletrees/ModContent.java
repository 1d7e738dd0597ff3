/*
 * Declares the mod's three deferred registers under its id, fills them with five blocks, one block
 * item and three block entity types, and attaches them to the mod bus in register. Each entry is a
 * supplier, so nothing is built until the bus posts the registry events. The item and block entity
 * suppliers read their blocks with get(), so the block registry must be filled before theirs.
 */
package com.quatetec.sabletrees;

import com.quatetec.sabletrees.block.ChoppingBlock;
import com.quatetec.sabletrees.block.ChoppingBlockEntity;
import com.quatetec.sabletrees.block.NotchedLogBlock;
import com.quatetec.sabletrees.block.NotchedLogBlockEntity;
import com.quatetec.sabletrees.block.OriginalBlockEntity;
import com.quatetec.sabletrees.block.RottenLogBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's blocks, items and block entity types. */
public final class ModContent {

    /**
     * Holds the notched, rotten and stump logs and the chopping block; only the chopping block
     * gets an item below.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(SableTrees.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(SableTrees.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, SableTrees.MOD_ID);

    // Oak wood, not oak log: the log's map colour reads an axis that only the rotten log has.
    public static final DeferredBlock<NotchedLogBlock> NOTCHED_LOG = BLOCKS.register("notched_log",
            () -> new NotchedLogBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_WOOD)));
    /**
     * Copying oak log works here because RottenLogBlock is a rotated pillar, so it has the axis
     * that the log's map colour reads.
     */
    public static final DeferredBlock<RottenLogBlock> ROTTEN_LOG = BLOCKS.register("rotten_log",
            () -> new RottenLogBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_LOG)));
    /**
     * A plain block with no states and no block entity, unlike the two logs above it.
     */
    public static final DeferredBlock<Block> ROTTEN_STUMP = BLOCKS.register("rotten_stump",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_WOOD)));
    public static final DeferredBlock<ChoppingBlock> CHOPPING_BLOCK = BLOCKS.register("chopping_block",
            () -> new ChoppingBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_WOOD)));
    /**
     * Built on first get() of the block, which therefore has to be registered already.
     */
    public static final DeferredItem<BlockItem> CHOPPING_BLOCK_ITEM = ITEMS.register("chopping_block",
            () -> new BlockItem(CHOPPING_BLOCK.get(), new Item.Properties()));

    /**
     * Each block entity type is valid on just the one block it names, and build(null) gives it no
     * data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NotchedLogBlockEntity>> NOTCHED_LOG_ENTITY =
            BLOCK_ENTITIES.register("notched_log",
                    () -> BlockEntityType.Builder.of(NotchedLogBlockEntity::new, NOTCHED_LOG.get()).build(null));
    /**
     * The rotten log's entity is OriginalBlockEntity itself, whose public constructor looks up
     * this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OriginalBlockEntity>> ROTTEN_LOG_ENTITY =
            BLOCK_ENTITIES.register("rotten_log",
                    () -> BlockEntityType.Builder.of(OriginalBlockEntity::new, ROTTEN_LOG.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChoppingBlockEntity>> CHOPPING_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("chopping_block",
                    () -> BlockEntityType.Builder.of(ChoppingBlockEntity::new, CHOPPING_BLOCK.get()).build(null));

    private ModContent() {
    }

    /**
     * Call once, while the mod is constructed and before the bus posts the registry events;
     * otherwise the entries are never added and every get() fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
    }
}
