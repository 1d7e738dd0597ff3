package com.quatetec.sabletrees.fell;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

/**
 * The extension point for the falling tree engine: each registered {@link TreeMod} describes one
 * addon's content. Registered mods are asked in registration order; with nothing registered every
 * query falls back to its default answer.
 */
public final class TreeMods {

    /** How a cut on a block is resolved. */
    public enum Cut {
        /**
         * DEFAULT is also the answer when no registered mod decides.
         */
        DEFAULT, INSTANT_NOTCH, THICK, PRUNE
    }

    private TreeMods() {
    }

    /**
     * cut, primitiveLog, breakInBody, topple and dissolveDebris have no default, so every mod must
     * implement them.
     * The other methods default to declining, which passes the query to the next mod.
     */
    public interface TreeMod {
        /**
         * How a cut on this block resolves, or null to leave it to other mods.
         */
        @Nullable
        Cut cut(ServerLevel level, BlockPos pos, BlockState state);

        /**
         * The log a block fells as, or null if this mod does not recognise it. Mods are asked in
         * the order they registered and the first non-null answer wins.
         */
        @Nullable
        BlockState primitiveLog(BlockState state);

        /**
         * Breaks one block of a falling tree body.
         *
         * @return true if this mod handled the block
         */
        boolean breakInBody(ServerLevel level, BlockPos pos, BlockState state, @Nullable Player player);

        /**
         * Prunes a block.
         *
         * @return true if this block was just pruned
         */
        default boolean prune(ServerLevel level, BlockPos pos, BlockState state, @Nullable Player player) {
            // Declining leaves the block to later mods.
            return false;
        }

        /**
         * The block positions of one thick-cut layer at this block, or null if this mod does not
         * handle it.
         */
        @Nullable
        default List<BlockPos> thickLayer(ServerLevel level, BlockPos pos, BlockState state) {
            // Null means this mod does not handle the layer, so later mods are asked.
            return null;
        }

        /**
         * Whether this state counts as a part of a tree trunk.
         */
        default boolean isTrunkPart(BlockState state) {
            // False here never blocks another mod from answering true.
            return false;
        }

        /**
         * Called with the positions removed from a tree, so each addon can clean up its own parts.
         */
        default void afterRemoved(ServerLevel level, Collection<BlockPos> removed) {
        }

        /**
         * Tips a tree over.
         *
         * @return true if this contribution claims the topple
         */
        boolean topple(ServerLevel level, BlockPos base, BlockPos hit, Vector3dc direction, int fallingHeight);

        /**
         * Lets a body whose incidentals are content-specific dissolve it before the default pickup.
         *
         * @return true if this body was dissolved and consumed
         */
        boolean dissolveDebris(ServerLevel level, ServerSubLevel body);

        /**
         * Dissolves a tiny tree's blocks, dropping at the given position.
         *
         * @return true if this contribution dissolved them
         */
        default boolean dissolveTiny(ServerLevel level, Collection<BlockPos> blocks, Vec3 dropAt) {
            // Declining lets a later mod, or the caller's own path, dissolve the blocks.
            return false;
        }

        /**
         * The base state a notched block becomes, or null if this mod does not handle it.
         */
        @Nullable
        default BlockState notchBase(BlockState original) {
            // Null passes the decision to later mods.
            return null;
        }

        /**
         * The base state of a rotten log made from this block, or null if this mod does not handle it.
         */
        @Nullable
        default BlockState rottenLogBase(BlockState source) {
            // Null passes the decision to later mods.
            return null;
        }
    }

    /**
     * List order is registration order, and that order decides which mod wins. Nothing checks for
     * duplicates, so a mod registered twice is asked twice.
     */
    private static final List<TreeMod> MODS = new ArrayList<>();

    public static void register(TreeMod mod) {
        MODS.add(mod);
    }

    /** The resolution of a cut: the first mod with a non-null answer decides, else the default. */
    public static Cut cut(ServerLevel level, BlockPos pos, BlockState state) {
        // Once a mod answers, later mods are never consulted.
        for (TreeMod mod : MODS) {
            Cut cut = mod.cut(level, pos, state);
            if (cut != null) {
                return cut;
            }
        }
        return Cut.DEFAULT;
    }

    /** The primitive log a block fells as, or the block itself if no mod recognises it. */
    public static BlockState primitiveLog(BlockState state) {
        for (TreeMod mod : MODS) {
            BlockState log = mod.primitiveLog(state);
            if (log != null) {
                return log;
            }
        }
        // With no answer the input state is returned unchanged, never null.
        return state;
    }

    /** The notch base state from the first mod that answers, or null. */
    @Nullable
    public static BlockState notchBase(BlockState original) {
        for (TreeMod mod : MODS) {
            BlockState base = mod.notchBase(original);
            if (base != null) {
                return base;
            }
        }
        // Null means no mod supplies a notch base.
        return null;
    }

    /** The rotten log base state from the first mod that answers, or null. */
    @Nullable
    public static BlockState rottenLogBase(BlockState source) {
        for (TreeMod mod : MODS) {
            BlockState base = mod.rottenLogBase(source);
            if (base != null) {
                return base;
            }
        }
        return null;
    }

    /** The thick-cut layer from the first mod that answers, or null to let the engine decide. */
    @Nullable
    public static List<BlockPos> thickLayer(ServerLevel level, BlockPos pos, BlockState state) {
        // The first non-null layer wins, even if it is empty.
        for (TreeMod mod : MODS) {
            List<BlockPos> layer = mod.thickLayer(level, pos, state);
            if (layer != null) {
                return layer;
            }
        }
        // Null hands the layer decision back to the engine.
        return null;
    }

    /**
     * Tips a tree until something claims it.
     *
     * @return true if a contribution toppled the tree
     */
    public static boolean topple(ServerLevel level, BlockPos base, BlockPos hit, Vector3dc direction,
                                 int fallingHeight) {
        for (TreeMod mod : MODS) {
            // This short-circuits: after one mod claims the topple, later mods are not called.
            if (mod.topple(level, base, hit, direction, fallingHeight)) return true;
        }
        return false;
    }

    /** Whether any mod recognises this state as a trunk part. */
    public static boolean isTrunkPart(BlockState state) {
        // Any single mod answering true is enough.
        for (TreeMod mod : MODS) {
            if (mod.isTrunkPart(state)) {
                return true;
            }
        }
        return false;
    }

    /** Tells every mod which positions were removed from a tree. */
    public static void afterRemoved(ServerLevel level, Collection<BlockPos> removed) {
        // Unlike the other queries there is no early exit, so every mod sees the same removed
        // collection.
        for (TreeMod mod : MODS) {
            mod.afterRemoved(level, removed);
        }
    }

    /**
     * Dissolves a tiny tree's blocks.
     *
     * @return true if a contribution dissolved them
     */
    public static boolean dissolveTiny(ServerLevel level, Collection<BlockPos> blocks, Vec3 dropAt) {
        for (TreeMod mod : MODS) {
            // The first mod to dissolve the blocks stops the loop, so they are dissolved once.
            if (mod.dissolveTiny(level, blocks, dropAt)) return true;
        }
        return false;
    }

    /** Dissolves a body's content-specific incidentals before the default pickup reads it. */
    public static boolean dissolveDebris(ServerLevel level, ServerSubLevel body) {
        for (TreeMod mod : MODS) {
            // The first mod that consumes the body stops the loop.
            if (mod.dissolveDebris(level, body)) return true;
        }
        return false;
    }

    /**
     * Prunes a block.
     *
     * @return true if a contribution pruned the block
     */
    public static boolean prune(ServerLevel level, BlockPos pos, BlockState state, @Nullable Player player) {
        for (TreeMod mod : MODS) {
            // The first mod that prunes the block stops the loop.
            if (mod.prune(level, pos, state, player)) return true;
        }
        return false;
    }

    /**
     * Breaks one block of a falling tree body.
     *
     * @return true if a contribution handled it
     */
    public static boolean breakInBody(ServerLevel level, BlockPos pos, BlockState state, @Nullable Player player) {
        for (TreeMod mod : MODS) {
            // The first mod that handles the block stops the loop, so it is broken once.
            if (mod.breakInBody(level, pos, state, player)) return true;
        }
        return false;
    }

}
