/*
 * Exercises the mod end to end in the example world: notching trunks, back cuts that fell a tree
 * into a body with its nest, torch, vines and hanging entity, wide trunks, add-on cut modes
 * registered in TreeMods, player-placed logs, rooted ground, pruning, the chopping block and the
 * scanner's rules. Each test builds a level with world(), plants oaks or sets blocks, and swings
 * positioned survival players at blocks. It then checks block states, the player's last message,
 * the level's sub-level bodies and advancements. The static fields owned and pruned let the
 * registered test mods act only on the level under test.
 */
package com.quatetec.sabletrees;

import static example.SableTreesExample.oak;
import static example.SableTreesExample.player;
import static example.SableTreesExample.tick;
import static example.SableTreesExample.world;
import static org.junit.jupiter.api.Assertions.*;

import com.quatetec.sabletrees.block.ChoppingBlockEntity;
import com.quatetec.sabletrees.block.NotchPart;
import com.quatetec.sabletrees.block.NotchedLogBlock;
import com.quatetec.sabletrees.block.NotchedLogBlockEntity;
import com.quatetec.sabletrees.block.Wood;
import com.quatetec.sabletrees.fell.LogCollisionCallback;
import com.quatetec.sabletrees.fell.PlacedLogs;
import com.quatetec.sabletrees.fell.TreeMods;
import com.quatetec.sabletrees.fell.TreeScanner;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import example.SableTreesExample;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

class SableTreesTest {
    /**
     * Trunk base for the planted trees; the ground is taken to be the layer below it.
     */
    private static final BlockPos BASE = new BlockPos(0, 64, 0);

    /** A survival player 2.5 blocks from pos's face on the side dir, aiming at it. */
    private static ServerPlayer at(ServerLevel level, BlockPos pos, Direction dir) {
        // Stands 2.5 blocks from the block's centre toward dir, feet level with the block. The yaw
        // comes from atan2(stepX, -stepZ): for WEST, stepX is -1 and stepZ is 0, so atan2(-1, 0)
        // gives -90°, which faces +X back at the block. Pitch 20 tilts the view down toward it.
        return player(level, pos.getX() + 0.5 + dir.getStepX() * 2.5, pos.getY(), pos.getZ() + 0.5 + dir.getStepZ() * 2.5,
                (float) Math.toDegrees(Math.atan2(dir.getStepX(), -dir.getStepZ())), 20);
    }

    /**
     * Breaks the block through the player's game mode, so the cut takes the same path as a
     * survival player mining it. The player is returned so its messages and advancements can be
     * read.
     */
    private static ServerPlayer swing(ServerLevel level, BlockPos pos, Direction from) {
        ServerPlayer p = at(level, pos, from);
        p.gameMode.destroyBlock(pos);
        return p;
    }

    /**
     * A copy, so the list doesn't change when later ticks add or remove bodies.
     */
    private static List<ServerSubLevel> bodies(ServerLevel level) {
        return List.copyOf(SubLevelContainer.getContainer(level).getAllSubLevels());
    }

    /**
     * The player's latest message, or null if it has none.
     */
    private static String hint(Player p) {
        return p.messages.isEmpty() ? null : p.messages.get(p.messages.size() - 1).getString();
    }

    /**
     * Looks up the advancement by the mod id and the given path and reports whether this player
     * has completed it.
     */
    private static boolean granted(ServerPlayer p, String id) {
        return p.getAdvancements().getOrStartProgress(p.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath(SableTrees.MOD_ID, id))).isDone();
    }

    /**
     * True if any position in the body's plot holds the block.
     */
    private static boolean inBody(ServerLevel level, ServerSubLevel body, Block block) {
        return body.getPlot().positions.stream().anyMatch(p -> level.getBlockState(p).is(block));
    }

    /**
     * UPDATE_ALL, so neighbours are updated and the change is sent on, as for a normal placement.
     */
    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Test
    void modLoads() throws Exception {
        world();
        assertEquals("sabletrees:notched_log", BuiltInRegistries.BLOCK.getKey(ModContent.NOTCHED_LOG.get()).toString());
        assertEquals(ModContent.CHOPPING_BLOCK.get(), ((BlockItem) BuiltInRegistries.ITEM
                .get(ResourceLocation.fromNamespaceAndPath("sabletrees", "chopping_block"))).getBlock());
        assertNotNull(ModContent.CHOPPING_BLOCK_ENTITY.get());
        assertEquals(1, SableTreesExample.COMMANDS.execute("sabletrees notchPush", new CommandSourceStack(2)));
    }

    /**
     * A first swing on a natural trunk leaves a notched log rather than breaking the block. The
     * notch records its facing and wood, whether the log was stripped and whether it stands
     * rooted, and its block entity keeps the original log state.
     */
    @Test
    void notchesNaturalTrunk() {
        ServerLevel level = world();
        oak(level, BASE, 5);
        // Stands south-west of the base and looks up toward the north-east; the notch is expected
        // to open to the south.
        ServerPlayer p = player(level, -1.6, 64, 2.4, -123.7F, 24);
        p.gameMode.destroyBlock(BASE);
        BlockState s = level.getBlockState(BASE);
        assertEquals(Direction.SOUTH, s.getValue(NotchedLogBlock.FACING));
        assertEquals(Wood.OAK, s.getValue(NotchedLogBlock.WOOD));
        assertFalse(s.getValue(NotchedLogBlock.STRIPPED));
        assertTrue(s.getValue(NotchedLogBlock.ROOTED));
        assertEquals(Blocks.OAK_LOG.defaultBlockState(), ((NotchedLogBlockEntity) level.getBlockEntity(BASE)).getOriginal());
        // One durability point for the cut, and no item drops, since the log stays in place as a
        // notch.
        assertEquals(1, p.getMainHandItem().getDamageValue());
        assertTrue(level.getAllEntities().stream().noneMatch(e -> e instanceof ItemEntity));

        BlockPos stripped = new BlockPos(5, 64, -5);
        oak(level, stripped, 5);
        set(level, stripped, Blocks.STRIPPED_OAK_LOG.defaultBlockState());
        // Stands north of the log with yaw 180, facing away from it. The notch still comes out
        // facing NORTH, and the stripped log gives a stripped, unrooted notch.
        ServerPlayer away = player(level, 5.5, 64, -7.5, 180, 0);
        away.gameMode.destroyBlock(stripped);
        s = level.getBlockState(stripped);
        assertEquals(Direction.NORTH, s.getValue(NotchedLogBlock.FACING));
        assertTrue(s.getValue(NotchedLogBlock.STRIPPED));
        assertFalse(s.getValue(NotchedLogBlock.ROOTED));

        // The block above is notched first. Notching the base still works because TreeScanner
        // counts a notched log as part of the trunk, so the scan above the base still finds the
        // tree.
        BlockPos under = new BlockPos(-5, 64, 5);
        oak(level, under, 6);
        swing(level, under.above(), Direction.WEST);
        swing(level, under, Direction.WEST);
        assertTrue(level.getBlockState(under).getBlock() instanceof NotchedLogBlock, "the notch above hides no tree");

        // Three bare logs with no leaves fail isNatural, so the swing just breaks the bottom one.
        BlockPos post = new BlockPos(5, 64, 5);
        for (int y = 0; y < 3; y++) set(level, post.above(y), Blocks.OAK_LOG.defaultBlockState());
        swing(level, post, Direction.WEST);
        assertTrue(level.getBlockState(post).isAir());
    }

    /**
     * A notch on the west side, then a swing from the north side, is refused with the back_cut
     * hint. A swing from the east side, opposite the notch, fells the tree as one body that
     * carries along what touches it.
     */
    @Test
    void backCutFellsTree() {
        ServerLevel level = world();
        oak(level, BASE, 5);
        // The nest sits against the trunk with one bee inside. The wall torch faces north at z -1,
        // so it hangs on the trunk's north face.
        BlockPos nest = new BlockPos(1, 66, 0), torch = new BlockPos(0, 65, -1);
        set(level, nest, Blocks.BEE_NEST.defaultBlockState());
        ((BeehiveBlockEntity) level.getBlockEntity(nest)).addOccupant(new Bee(level));
        set(level, torch, Blocks.WALL_TORCH.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        for (int y = 64; y <= 66; y++) set(level, new BlockPos(0, y, 1), Blocks.VINE.defaultBlockState());
        // The hanging entity survives only while the trunk block at y 65 is solid, and it records
        // when it drops its item.
        boolean[] dropped = {false};
        Entity painting = new HangingEntity(level) {
            @Override public boolean survives() { return level.getBlockState(new BlockPos(0, 65, 0)).isSolid(); }
            @Override public void dropItem(Entity breaker) { dropped[0] = true; }
        };
        painting.setPos(-0.25, 65.25, 0.5);
        level.addFreshEntity(painting);

        // After the notch, the north swing neither fells the tree nor undoes the notch.
        swing(level, BASE, Direction.WEST);
        ServerPlayer p = swing(level, BASE, Direction.NORTH);
        assertEquals("message.sabletrees.back_cut", hint(p));
        assertTrue(bodies(level).isEmpty());
        assertTrue(level.getBlockState(BASE).getBlock() instanceof NotchedLogBlock);

        // The east swing is opposite the west notch, so it is the back cut that fells the tree.
        p = swing(level, BASE, Direction.EAST);
        assertEquals(1, bodies(level).size());
        ServerSubLevel body = bodies(level).get(0);
        assertTrue(inBody(level, body, Blocks.OAK_LOG) && inBody(level, body, Blocks.OAK_LEAVES)
                && inBody(level, body, Blocks.BEE_NEST) && inBody(level, body, Blocks.WALL_TORCH));
        // The logs, a canopy leaf, the nest and the torch are all gone from the world, moved into
        // the body checked above.
        for (BlockPos gone : List.of(BASE.above(), BASE.above(4), new BlockPos(2, 68, 2), nest, torch))
            assertTrue(level.getBlockState(gone).isAir(), gone::toString);
        for (int y = 64; y <= 66; y++) assertTrue(level.getBlockState(new BlockPos(0, y, 1)).isAir());
        // The vines are cleared, the hanging entity lost its support and dropped, and the freed
        // bee turns angry at the feller.
        assertTrue(dropped[0] && painting.isRemoved());
        List<Bee> bees = level.getEntitiesOfClass(Bee.class, new AABB(nest).inflate(3));
        assertEquals(1, bees.size());
        assertTrue(bees.get(0).getTarget() == p && bees.get(0).isAngry());
        // The body moves toward -X, the notch's side, with no sideways drift.
        assertTrue(body.linearVelocity.x < 0 && Math.abs(body.linearVelocity.z) < 1e-9);
        assertTrue(granted(p, "fell"));
        assertEquals(1, p.getMainHandItem().getDamageValue());

        // A fresh world, for a back cut aimed at the trunk block just above the notch instead of
        // at the notch itself.
        ServerLevel other = world();
        oak(other, BASE, 5);
        swing(other, BASE, Direction.WEST);
        // The east face of the trunk above the notch, aimed at from a spot mostly south of it.
        player(other, 1.6, 64, 2.6, 164.05F, 3.15F).gameMode.destroyBlock(BASE.above());
        // That cut also fells the tree: one body, and the trunk above is gone.
        assertEquals(1, bodies(other).size());
        assertTrue(other.getBlockState(BASE.above(2)).isAir());
    }

    /**
     * A 2×2 dark oak trunk: a is at the origin, b is east of a, c is south of a and d is diagonal
     * to a. Each column is five logs tall, and every air block in the 6×6 area from y 67 to 69 is
     * filled with leaves.
     */
    @Test
    void wideTrunk() {
        ServerLevel level = world();
        BlockPos a = BASE, b = BASE.offset(1, 0, 0), c = BASE.offset(0, 0, 1), d = BASE.offset(1, 0, 1);
        for (int y = 0; y < 5; y++)
            for (BlockPos p : List.of(a, b, c, d)) set(level, p.above(y), Blocks.DARK_OAK_LOG.defaultBlockState());
        for (int x = -2; x <= 3; x++)
            for (int y = 67; y <= 69; y++)
                for (int z = -2; z <= 3; z++)
                    if (level.getBlockState(new BlockPos(x, y, z)).isAir())
                        set(level, new BlockPos(x, y, z), Blocks.DARK_OAK_LEAVES.defaultBlockState());

        // The first notch on a faces west, the side the player swung from.
        swing(level, a, Direction.WEST);
        assertEquals(Direction.WEST, level.getBlockState(a).getValue(NotchedLogBlock.FACING));
        // Swinging at b from the north, across the existing notch's front, is refused and b stays
        // a log.
        assertEquals("message.sabletrees.notch_front", hint(swing(level, b, Direction.NORTH)));
        assertTrue(level.getBlockState(b).is(Blocks.DARK_OAK_LOG));
        // Swinging at a again from the north turns its notch to face north.
        assertEquals("message.sabletrees.notch_redirected", hint(swing(level, a, Direction.NORTH)));
        assertEquals(Direction.NORTH, level.getBlockState(a).getValue(NotchedLogBlock.FACING));
        assertEquals(Wood.DARK_OAK, level.getBlockState(a).getValue(NotchedLogBlock.WOOD));

        // A further north swing on a deepens the notch through the trunk: a becomes DEEP_FRONT and
        // c, behind it, becomes DEEP_BACK.
        swing(level, a, Direction.NORTH);
        assertEquals(NotchPart.DEEP_FRONT, level.getBlockState(a).getValue(NotchedLogBlock.PART));
        assertEquals(NotchPart.DEEP_BACK, level.getBlockState(c).getValue(NotchedLogBlock.PART));
        assertEquals(Direction.NORTH, level.getBlockState(c).getValue(NotchedLogBlock.FACING));
        // Each south swing at c before the front layer is finished gets the deepen hint instead of
        // felling.
        assertEquals("message.sabletrees.notch_deepen", hint(swing(level, c, Direction.SOUTH)));
        swing(level, b, Direction.NORTH);
        assertEquals("message.sabletrees.notch_deepen", hint(swing(level, c, Direction.SOUTH)));
        // The second north swing on b carries the deep notch to d. The whole layer is now notched,
        // yet the tree still stands.
        swing(level, b, Direction.NORTH);
        assertEquals(NotchPart.DEEP_BACK, level.getBlockState(d).getValue(NotchedLogBlock.PART));
        assertTrue(bodies(level).isEmpty());

        // A notch cut into c's column one block up.
        swing(level, c.above(), Direction.SOUTH);
        assertTrue(level.getBlockState(c.above()).getBlock() instanceof NotchedLogBlock);
        // The final south swing is the back cut. The tree falls toward -Z, the notch's side, and
        // takes the upper notch with it. Both the plain and the wide felling advancements are
        // granted.
        ServerPlayer p = swing(level, c, Direction.SOUTH);
        assertEquals(1, bodies(level).size());
        assertTrue(level.getBlockState(c.above()).isAir(), "the notch above falls with the tree");
        assertTrue(bodies(level).get(0).linearVelocity.z < 0);
        assertTrue(granted(p, "fell") && granted(p, "fell_wide"));
    }

    /**
     * Both test mods check owned before answering. This keeps them to this test's level, and once
     * finally clears owned they decline everywhere, which the last assertion relies on.
     */
    private static ServerLevel owned;
    private static BlockPos pruned;

    @Test
    void addonCutModes() {
        ServerLevel level = world();
        BlockPos instant = new BlockPos(-5, 64, -5), thick = new BlockPos(5, 64, -5), prune = new BlockPos(-5, 64, 5);
        // Maps each of the three bases to one cut mode. thickLayer names the block and its east
        // neighbour as one layer. prune records the position and reports it as handled.
        TreeMods.register(new TestMod() {
            @Override public TreeMods.Cut cut(ServerLevel l, BlockPos pos, BlockState s) {
                if (l != owned) return null;
                return pos.equals(instant) ? TreeMods.Cut.INSTANT_NOTCH : pos.equals(thick) ? TreeMods.Cut.THICK
                        : pos.equals(prune) ? TreeMods.Cut.PRUNE : null;
            }
            @Override public List<BlockPos> thickLayer(ServerLevel l, BlockPos pos, BlockState s) {
                return l == owned ? List.of(pos, pos.offset(1, 0, 0)) : null;
            }
            @Override public boolean prune(ServerLevel l, BlockPos pos, BlockState s, Player p) {
                pruned = l == owned ? pos : pruned;
                return l == owned;
            }
        });
        // Supplies a notched log with DECAY 2 as the notch base, so the test can see that the
        // add-on's state was used.
        TreeMods.register(new TestMod() {
            @Override public BlockState notchBase(BlockState original) {
                return owned == null ? null : ModContent.NOTCHED_LOG.get().defaultBlockState().setValue(NotchedLogBlock.DECAY, 2);
            }
        });
        owned = level;
        try {
            for (BlockPos b : List.of(instant, thick, prune)) oak(level, b, 5);
            set(level, thick.offset(1, 0, 0), Blocks.OAK_LOG.defaultBlockState());

            // An instant notch fells the tree on the first swing and leaves the add-on's DECAY 2
            // notch.
            ServerPlayer p = swing(level, instant, Direction.WEST);
            assertEquals(2, level.getBlockState(instant).getValue(NotchedLogBlock.DECAY));
            assertEquals(1, bodies(level).size());
            assertTrue(granted(p, "fell"));

            // A thick cut notches both blocks of the add-on's layer, both facing west, for one
            // durability point.
            p = swing(level, thick, Direction.WEST);
            for (BlockPos b : List.of(thick, thick.offset(1, 0, 0)))
                assertEquals(Direction.WEST, level.getBlockState(b).getValue(NotchedLogBlock.FACING));
            assertEquals(1, p.getMainHandItem().getDamageValue());

            // The prune hook got the position and took the cut, so the log itself is left
            // standing.
            swing(level, prune, Direction.WEST);
            assertEquals(prune, pruned);
            assertTrue(level.getBlockState(prune).is(Blocks.OAK_LOG));

            // A position no mod claims falls back to DEFAULT, and another level gets no thick
            // layer.
            assertEquals(TreeMods.Cut.DEFAULT, TreeMods.cut(level, BASE, Blocks.OAK_LOG.defaultBlockState()));
            assertNull(TreeMods.thickLayer(world(), thick, Blocks.OAK_LOG.defaultBlockState()));
        } finally {
            owned = null;
        }
        // With owned cleared, the second mod declines as well.
        assertNull(TreeMods.notchBase(Blocks.OAK_LOG.defaultBlockState()));
    }

    /** A tree mod that declines every query it doesn't override. */
    private abstract static class TestMod implements TreeMods.TreeMod {
        @Override public TreeMods.Cut cut(ServerLevel l, BlockPos pos, BlockState s) { return null; }
        @Override public BlockState primitiveLog(BlockState s) { return null; }
        @Override public boolean breakInBody(ServerLevel l, BlockPos pos, BlockState s, Player p) { return false; }
        @Override public boolean topple(ServerLevel l, BlockPos b, BlockPos h, Vector3dc d, int height) { return false; }
        @Override public boolean dissolveDebris(ServerLevel l, ServerSubLevel body) { return false; }
    }

    /**
     * The snapshot is taken before the block is set, so the event carries the state that was there
     * before.
     */
    private static void place(ServerLevel level, BlockPos pos, BlockState state, Entity by) {
        BlockSnapshot snap = BlockSnapshot.create(level.dimension(), level, pos);
        set(level, pos, state);
        // A null entity stands for a placement that no player made.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snap, Blocks.OAK_LOG.defaultBlockState(), by));
    }

    /**
     * Only a player's placement over a missing trunk block is remembered. A tree holding such a
     * log is then no longer natural, so cutting it only breaks the log.
     */
    @Test
    void placedLogs() {
        ServerLevel level = world();
        oak(level, BASE, 5);
        BlockPos mid = BASE.above(2), top = BASE.above(4);
        ServerPlayer p = at(level, mid, Direction.WEST);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.OAK_LOG, 4));
        set(level, mid, Blocks.AIR.defaultBlockState());
        // mid was emptied first, so this placement fills a gap in the trunk.
        place(level, mid, Blocks.OAK_LOG.defaultBlockState(), p);
        place(level, top, Blocks.OAK_LOG.defaultBlockState(), p);
        place(level, new BlockPos(4, 64, 4), Blocks.OAK_LOG.defaultBlockState(), null);
        PlacedLogs placed = PlacedLogs.get(level);
        assertTrue(placed.contains(mid));
        // top already held a log, and the third placement had no entity; neither is marked.
        assertFalse(placed.contains(top) || placed.contains(new BlockPos(4, 64, 4)));

        // Saved, then read back through a new level of the same dimension, which loads the set
        // from the saved long array.
        level.getDataStorage().save();
        assertTrue(PlacedLogs.get(new ServerLevel(level.getServer(), level.dimension())).contains(mid));

        assertFalse(TreeScanner.isNatural(level, TreeScanner.scanAboveCut(level, BASE)));
        // Cutting the placed log breaks it, clears its mark, and fells nothing.
        swing(level, mid, Direction.WEST);
        assertTrue(level.getBlockState(mid).isAir());
        assertFalse(placed.contains(mid));
        assertTrue(bodies(level).isEmpty());
    }

    /**
     * The block under a tree can't be mined in survival: the swing only shows the ground_rooted
     * hint and the grass stays. This holds both under the notched tree and under the untouched
     * second tree. A creative player can still break it.
     */
    @Test
    void rootedGroundHeld() {
        ServerLevel level = world();
        oak(level, BASE, 5);
        oak(level, new BlockPos(5, 64, 5), 5);
        swing(level, BASE, Direction.WEST);
        BlockPos under = BASE.below(), under2 = new BlockPos(5, 63, 5);
        for (BlockPos g : List.of(under, under2)) {
            assertEquals("message.sabletrees.ground_rooted", hint(swing(level, g, Direction.WEST)));
            assertTrue(level.getBlockState(g).is(Blocks.GRASS_BLOCK));
        }
        ServerPlayer creative = at(level, under, Direction.WEST);
        creative.setGameMode(true, false);
        creative.gameMode.destroyBlock(under);
        assertTrue(level.getBlockState(under).isAir());
    }

    @Test
    void pruning() {
        ServerLevel level = world();
        oak(level, BASE, 6);
        // A two-log branch pointing along X, sticking out of the trunk at y 66.
        BlockPos branch = new BlockPos(1, 66, 0), tip = branch.offset(1, 0, 0);
        BlockState x = Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        set(level, branch, x);
        set(level, tip, x);
        // The cut removes the branch log at once. The tip drops only on the next tick, as its own
        // body, and the trunk next to it stays in place.
        swing(level, branch, Direction.SOUTH);
        assertTrue(level.getBlockState(branch).isAir());
        assertTrue(bodies(level).isEmpty());
        tick(level, () -> {});
        assertEquals(1, bodies(level).size());
        assertTrue(level.getBlockState(tip).isAir() && inBody(level, bodies(level).get(0), Blocks.OAK_LOG));
        assertTrue(level.getBlockState(BASE.above(2)).is(Blocks.OAK_LOG));

        // A short log column topped with a leaf, sitting up in the canopy rather than on the
        // ground, is not treated as a trunk, so the cut just breaks its lowest log.
        BlockPos onLeaf = new BlockPos(2, 71, 2);
        for (int y = 0; y < 3; y++) set(level, onLeaf.above(y), Blocks.OAK_LOG.defaultBlockState());
        set(level, onLeaf.above(3), Blocks.OAK_LEAVES.defaultBlockState());
        swing(level, onLeaf, Direction.WEST);
        assertTrue(level.getBlockState(onLeaf).isAir());

        // A diagonal branch of four logs rising from the trunk at (1, 66, 0).
        ServerLevel own = world();
        oak(own, BASE, 5);
        // For i from 1 to 4 the logs run from (1, 66, 0) to (4, 69, 0), each one block further out
        // and one up.
        for (int i = 1; i <= 4; i++) set(own, new BlockPos(i, 65 + i, 0), Blocks.OAK_LOG.defaultBlockState());
        swing(own, new BlockPos(1, 66, 0), Direction.SOUTH);
        tick(own, () -> {});
        BlockPos piece = bodies(own).get(0).getPlot().positions.stream().filter(p -> own.getBlockState(p).is(Blocks.OAK_LOG)).findFirst().get();
        // Feeds the callback a collision between a trunk block and a log of the falling piece, at
        // speed 5.
        tick(own, () -> LogCollisionCallback.INSTANCE.sable$onCollision(BASE.above(2), piece, new Vector3d(), 5));
        tick(own, () -> {});
        // Still one body after the collision: hitting its own tree doesn't make the piece topple
        // the trunk.
        assertEquals(1, bodies(own).size(), "the falling piece doesn't topple the tree it hung from");
    }

    /**
     * Posts a start-of-left-click on the block's top face and reports whether a handler cancelled
     * it.
     */
    private static boolean leftClick(Player p, BlockPos pos) {
        return NeoForge.EVENT_BUS.post(new LeftClickBlock(p, pos, Direction.UP, LeftClickBlock.Action.START)).isCanceled();
    }

    /**
     * A log placed on the chopping block and struck with the axe is cut into four planks for one
     * durability point. Left clicks are cancelled only while an axe strikes a loaded block.
     * Breaking the block drops any log still on it.
     */
    @Test
    void choppingBlock() {
        ServerLevel level = world();
        BlockPos pos = new BlockPos(2, 64, 2);
        set(level, pos, ModContent.CHOPPING_BLOCK.get().defaultBlockState());
        ServerPlayer p = at(level, pos, Direction.WEST);
        ItemStack axe = p.getMainHandItem(), logs = new ItemStack(Items.OAK_LOG, 3);
        // An empty block doesn't cancel an axe click, so it can still be mined.
        assertFalse(leftClick(p, pos));

        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // One log from the stack of three is placed on the block.
        assertEquals(ItemInteractionResult.CONSUME, level.getBlockState(pos).useItemOn(logs, level, p, InteractionHand.MAIN_HAND, hit));
        assertEquals(2, logs.getCount());
        p.setItemInHand(InteractionHand.MAIN_HAND, logs);
        assertFalse(leftClick(p, pos));

        // A client-side player holding the same axe also has its click cancelled, so the client
        // doesn't start breaking the block.
        Player client = new Player(new ClientLevel(level)) {};
        client.setItemInHand(InteractionHand.MAIN_HAND, axe);
        assertTrue(leftClick(client, pos));

        // The update tag sent to clients carries the placed log.
        ChoppingBlockEntity chopper = (ChoppingBlockEntity) level.getBlockEntity(pos);
        ChoppingBlockEntity copy = new ChoppingBlockEntity(pos, level.getBlockState(pos));
        copy.loadWithComponents(chopper.getUpdateTag(level.registryAccess()), level.registryAccess());
        assertTrue(copy.getLog().is(Items.OAK_LOG));
        // Striking the loaded block with the axe is cancelled and chops the log.
        p.setItemInHand(InteractionHand.MAIN_HAND, axe);
        assertTrue(leftClick(p, pos));
        // The game's client loads only a non-empty update tag.
        CompoundTag update = chopper.getUpdateTag(level.registryAccess());
        if (!update.isEmpty()) copy.loadWithComponents(update, level.registryAccess());
        assertTrue(copy.getLog().isEmpty());
        // Exactly one stack is dropped: four oak planks. The axe stack is shared with the client
        // player, so the one damage point covers both clicks.
        List<ItemStack> drops = new ArrayList<>();
        level.getAllEntities().forEach(e -> { if (e instanceof ItemEntity i) drops.add(i.getItem()); });
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).is(Blocks.OAK_PLANKS.asItem()) && drops.get(0).getCount() == 4);
        assertEquals(1, axe.getDamageValue());
        // With the log gone, the click is no longer cancelled, and the block itself is still in
        // place.
        assertFalse(leftClick(p, pos));
        assertTrue(level.getBlockState(pos).is(ModContent.CHOPPING_BLOCK.get()));
        // A log is placed back on the block before it is broken.
        level.getBlockState(pos).useItemOn(logs, level, p, InteractionHand.MAIN_HAND, hit);
        p.gameMode.destroyBlock(pos);
        assertTrue(level.getAllEntities().stream().anyMatch(e -> e instanceof ItemEntity i && i.getItem().is(Items.OAK_LOG)),
                "the log left on the block drops with it");
    }

    /**
     * The scan above a cut keeps only what lies higher than the cut. isNatural turns false when a
     * log is player-marked, when too little of the tree is above the cut, or when every leaf is
     * persistent.
     */
    @Test
    void scannerRules() {
        ServerLevel level = world();
        oak(level, BASE, 5);
        set(level, new BlockPos(1, 64, 0), Blocks.OAK_LEAVES.defaultBlockState());
        set(level, new BlockPos(1, 64, 1), Blocks.OAK_LOG.defaultBlockState());
        // The extra log and leaf at the cut's own height y 64 are left out even though the log
        // touches the trunk diagonally.
        TreeScanner.Tree tree = TreeScanner.scanAboveCut(level, BASE);
        assertEquals(4, tree.logs().size());
        // Height is measured from the floor, the cut's y: the top log is at y 68 and the floor at
        // 64, so 68 - 64 = 4.
        assertEquals(4, tree.height());
        assertTrue(tree.logs().stream().allMatch(p -> p.getY() > 64) && tree.leaves().stream().allMatch(p -> p.getY() > 64));
        assertTrue(TreeScanner.isNatural(level, tree));
        // Nothing above the top log is trunk, so the scan finds no logs.
        assertTrue(TreeScanner.scanAboveCut(level, BASE.above(4)).logs().isEmpty());

        // One marked log is enough to refuse the tree, and unmarking it undoes that.
        PlacedLogs.get(level).mark(BASE.above(2));
        assertFalse(TreeScanner.isNatural(level, tree));
        PlacedLogs.get(level).unmark(BASE.above(2));
        // A cut at y 67 leaves only the log at y 68 above it, and that is refused.
        assertFalse(TreeScanner.isNatural(level, TreeScanner.scanAboveCut(level, BASE.above(3))));
        // With every leaf made persistent, no natural leaf is left, so the tree is refused.
        for (BlockPos leaf : tree.leaves())
            set(level, leaf, level.getBlockState(leaf).setValue(LeavesBlock.PERSISTENT, true));
        assertFalse(TreeScanner.isNatural(level, tree));
    }
}
