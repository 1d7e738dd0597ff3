/*
 * Server-side tests of felled tree bodies. Each test builds a fresh world, grows oaks, fells them
 * into Sable sub-level bodies and then drives ticks, posts events or calls collision callbacks
 * directly. Behaviours checked include roll and water damping, settling, toppling neighbours, leaf
 * and branch breakage, splitting, impact damage, leaf decay, rot, blasts and the advancements
 * awarded. The static initializer registers a tree mod that claims only the body held in the
 * static debris field, so only the test that sets debris sees a body dissolved, and it resets the
 * field afterwards.
 */
package com.quatetec.sabletrees.fell;

import static example.SableTreesExample.oak;
import static example.SableTreesExample.player;
import static example.SableTreesExample.tick;
import static example.SableTreesExample.world;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetec.sabletrees.SableTrees;
import com.quatetec.sabletrees.block.OriginalBlockEntity;
import com.quatetec.sabletrees.block.RottenLogBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback.CollisionResult;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import example.SableTreesExample;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

class FallTest {
    /**
     * Stump position used by most tests; the felled trunk starts one block above it.
     */
    private static final BlockPos BASE = new BlockPos(0, 64, 0);
    /**
     * The one body the registered mod dissolves; while it is null, the mod claims no body.
     */
    private static ServerSubLevel debris;

    static {
        // Registered once, when the class loads; every other hook returns null or false, declining
        // its case.
        TreeMods.register(new TreeMods.TreeMod() {
            public TreeMods.Cut cut(ServerLevel level, BlockPos pos, BlockState state) { return null; }
            public BlockState primitiveLog(BlockState state) { return null; }
            public boolean breakInBody(ServerLevel level, BlockPos pos, BlockState state, Player player) { return false; }
            public boolean topple(ServerLevel level, BlockPos base, BlockPos hit, Vector3dc direction, int height) { return false; }
            public boolean dissolveDebris(ServerLevel level, ServerSubLevel body) { return body == debris; }
        });
    }

    /** Grows an oak at base, notches it from the west and back-cuts it from the east; the body is left still. */
    private static ServerSubLevel fell(ServerLevel level, ServerPlayer p, BlockPos base, int height) {
        oak(level, base, height);
        ServerSubLevel body = SableTreesExample.fell(level, p, base);
        // Zeroing both velocities leaves each test in control of how the body moves.
        body.linearVelocity.zero();
        body.angularVelocity.zero();
        return body;
    }

    private static ServerSubLevel last(ServerLevel level) {
        // The last body in the container is taken as the most recently created one.
        List<ServerSubLevel> all = List.copyOf(SubLevelContainer.getContainer(level).getAllSubLevels());
        return all.get(all.size() - 1);
    }

    private static int bodies(ServerLevel level) {
        return SubLevelContainer.getContainer(level).getAllSubLevels().size();
    }

    /** The plot position of the block that stood at (dx, 1 + dy, dz) from the stump. */
    private static BlockPos plot(ServerSubLevel body, int dx, int dy, int dz) {
        // The plot's centre block is the trunk block directly above the stump, so plot(body, 0, 0,
        // 0) is the foot log.
        return body.getPlot().getCenterBlock().offset(dx, dy, dz);
    }

    private static void ticks(ServerLevel level, int n) {
        for (int i = 0; i < n; i++) tick(level, () -> {});
    }

    private static void lay(ServerSubLevel body) {
        // Resets the orientation in place to identity and turns it a quarter turn about Z, so the
        // trunk lies flat whatever pose it had before.
        body.logicalPose().orientation().identity().rotateZ(Math.PI / 2);
    }

    private static long leaves(ServerLevel level, ServerSubLevel body) {
        // Counts the leaf blocks still present in the body's plot.
        return body.getPlot().positions.stream().filter(p -> TreeScanner.isLeaf(level.getBlockState(p))).count();
    }

    private static List<ItemEntity> drops(ServerLevel level, Item item) {
        return level.getAllEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(item))
                .map(e -> (ItemEntity) e).toList();
    }

    private static boolean done(ServerPlayer p, String id) {
        // Looks up the advancement by id in the mod's namespace and reports whether this player
        // has completed it.
        return p.getAdvancements().getOrStartProgress(p.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath(SableTrees.MOD_ID, id))).isDone();
    }

    private static boolean isLog(ServerLevel level, BlockPos pos) {
        return TreeScanner.isLog(level.getBlockState(pos));
    }

    @Test
    void lyingBodyIsRollDampedAndSettlesAfterFortyStillTicks() {
        ServerLevel level = world();
        ServerSubLevel body = fell(level, player(level, 0, 64, 0, 0, 0), BASE, 5);
        // A roll of 1 is kept while the body stands; once it lies flat, one tick multiplies it by
        // 0.8.
        body.angularVelocity.set(0, 0, 1);
        tick(level, () -> {});
        assertEquals(1, body.angularVelocity.z, 1e-9, "standing: no roll damping");
        lay(body);
        tick(level, () -> {});
        assertEquals(0.8, body.angularVelocity.z, 1e-9);

        // Settling needs 40 consecutive lying ticks: 30 lying, one upright tick that restarts the
        // count, then 39 more are still short, and the 40th drops the canopy.
        body.angularVelocity.zero();
        lay(body);
        ticks(level, 30);
        body.logicalPose().orientation().identity();
        ticks(level, 1);
        lay(body);
        ticks(level, 39);
        assertTrue(leaves(level, body) > 0, "upright again: settle timers restarted");
        ticks(level, 1);
        assertEquals(0, leaves(level, body), "settled: the canopy let go");
    }

    @Test
    void bodyInWaterIsDampedAndCarriesALogDriver() {
        ServerLevel level = world();
        ServerPlayer p = player(level, 0, 64, 0, 0, 0);
        ServerSubLevel body = fell(level, p, BASE, 5);
        Vector3dc com = body.logicalPose().position();
        // Water goes in the block containing the body's centre of mass.
        level.setBlock(BlockPos.containing(com.x(), com.y(), com.z()), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        p.setPos(0.5, 69, 0.5);
        p.setOnGround(true);
        ServerPlayer airborne = player(level, 0.5, 69, 0.5, 0, 0);
        // Ticks until the game time is a multiple of 20, the boundary where the log_driver check
        // is expected; only the player standing on the floating body earns it.
        do tick(level, () -> {}); while (level.getGameTime() % 20 != 0);
        assertTrue(done(p, "log_driver"));
        assertFalse(done(airborne, "log_driver"), "not standing");

        // In water, horizontal drift is kept at 1, the vertical velocity -2 becomes -1.7 (times
        // 0.85), and the roll 1 becomes 0.85.
        body.linearVelocity.set(1, -2, 0);
        body.angularVelocity.set(0, 0, 1);
        tick(level, () -> {});
        assertEquals(1, body.linearVelocity.x, 1e-9, "horizontal drift kept");
        assertEquals(-1.7, body.linearVelocity.y, 1e-9);
        assertEquals(0.85, body.angularVelocity.z, 1e-9);
    }

    @Test
    void fallingLogContactTopplesANaturalNeighbourNextTick() {
        ServerLevel level = world();
        ServerPlayer p = player(level, 0, 64, 0, 0, 0);
        ServerPlayer bystander = player(level, 6, 64, 6, 0, 0);
        ServerSubLevel body = fell(level, p, BASE, 5);
        assertTrue(done(p, "fell"));
        oak(level, new BlockPos(-6, 64, 0), 5);
        BlockPos hit = new BlockPos(-6, 66, 0);
        // The contact is reported from inside a tick. Speed 0.2 is too gentle to topple the
        // neighbour; speed 2 queues a topple that only happens on the following tick, raising the
        // body count from 1 to 2.
        tick(level, () -> LogCollisionCallback.INSTANCE.sable$onCollision(hit, plot(body, 0, 1, 0), new Vector3d(), 0.2));
        ticks(level, 1);
        assertEquals(1, bodies(level), "too gentle");

        tick(level, () -> LogCollisionCallback.INSTANCE.sable$onCollision(hit, plot(body, 0, 1, 0), new Vector3d(), 2));
        assertEquals(1, bodies(level), "topples on the next tick");
        ticks(level, 1);
        assertEquals(2, bodies(level));
        assertFalse(isLog(level, new BlockPos(-6, 64, 0)), "the whole neighbour, base and all");
        // The domino advancement goes to the player who felled the tree, not to a bystander.
        assertTrue(done(p, "domino"));
        assertFalse(done(bystander, "domino"));
    }

    @Test
    void giantsAndPlacedLogsStandTheirGround() {
        ServerLevel level = world();
        ServerPlayer p = player(level, 0, 64, 0, 0, 0);
        ServerSubLevel body = fell(level, p, BASE, 5);
        // A 9-high oak with an extra log set beside its trunk, and a 5-high oak whose log at (6,
        // 66, 0) is re-placed through an EntityPlaceEvent so it counts as player-placed.
        oak(level, new BlockPos(-6, 64, 0), 9);
        BlockPos branch = new BlockPos(-5, 70, 0);
        level.setBlock(branch, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        oak(level, new BlockPos(6, 64, 0), 5);
        BlockPos placed = new BlockPos(6, 66, 0);
        level.setBlock(placed, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // The snapshot is taken while the block is still air, so the event describes an air-to-log
        // placement.
        BlockSnapshot snap = BlockSnapshot.create(level.dimension(), level, placed);
        level.setBlock(placed, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.OAK_LOG));
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snap, Blocks.OAK_LOG.defaultBlockState(), p));
        BlockPos other = plot(body, 0, 1, 0);
        tick(level, () -> {
            LogCollisionCallback.INSTANCE.sable$onCollision(new BlockPos(-6, 66, 0), other, new Vector3d(), 5);
            LogCollisionCallback.INSTANCE.sable$onCollision(placed, other, new Vector3d(), 5);
            LogCollisionCallback.INSTANCE.sable$onCollision(branch, other, new Vector3d(), 5);
        });
        ticks(level, 2);
        // After hard contacts with all three and two more ticks, none has toppled and no domino is
        // awarded.
        assertEquals(1, bodies(level));
        assertFalse(done(p, "domino"));
    }

    @Test
    void canopyAndBambooContacts() {
        ServerLevel level = world();
        ServerSubLevel body = fell(level, player(level, 0, 64, 0, 0, 0), BASE, 5);
        oak(level, new BlockPos(-6, 64, 0), 5);
        BlockPos worldLeaf = new BlockPos(-5, 68, 0), fragile = new BlockPos(-7, 68, 0), bamboo = new BlockPos(3, 64, 3);
        BlockPos log = plot(body, 0, 0, 0), hard = plot(body, 1, 2, 0), soft = plot(body, -1, 2, 0);
        level.setBlock(bamboo, Blocks.BAMBOO.defaultBlockState(), Block.UPDATE_ALL);
        // Filled inside the tick lambda, so every callback runs during a physics step.
        CollisionResult[] r = new CollisionResult[6];
        Vector3d at = new Vector3d();
        LeafCollisionCallback leaf = LeafCollisionCallback.INSTANCE;
        tick(level, () -> {
            // A world leaf struck by the body's log is ignored and broken only after the step.
            r[0] = leaf.sable$onCollision(worldLeaf, log, at, 0.1);
            // The body's own leaf hit at 0.5 breaks; at 0.4 with leaf drag on, the contact is
            // kept; with leafDrag off, it is ignored and the leaf survives.
            r[1] = leaf.sable$onCollision(hard, null, at, 0.5);
            r[2] = leaf.sable$onCollision(soft, null, at, 0.4);
            // FellRules.leafDrag is a static switch, so it is turned back on before the next call.
            FellRules.leafDrag = false;
            r[3] = leaf.sable$onCollision(soft, null, at, 0.4);
            FellRules.leafDrag = true;
            // A log position passed to the leaf callback gets no special result and stays a log.
            r[4] = leaf.sable$onCollision(log, null, at, 5);
            r[5] = TreeBreakableCallback.INSTANCE.sable$onCollision(bamboo, log, at, 1);
            // A contact with neither block in a tree falls through to Sable's own handling, which
            // breaks the fragile leaf during the tick.
            leaf.sable$onCollision(fragile, new BlockPos(5, 63, 5), at, 1);
        });
        assertTrue(level.getBlockState(fragile).isAir(), "unrelated contact: Sable's fragile leaf breaks at once");
        assertTrue(TreeScanner.isLeaf(level.getBlockState(worldLeaf)), "tree contacts break after the step");
        ticks(level, 1);
        assertTrue(r[0].ignoreContact() && level.getBlockState(worldLeaf).isAir());
        assertTrue(r[1].ignoreContact() && level.getBlockState(hard).isAir());
        // hard is plot (1, 2, 0), the block that stood at (1, 64 + 1 + 2, 0) = (1, 67, 0); the
        // body has not moved, so its drop appears at the centre (1.5, 67.5, 0.5).
        assertTrue(drops(level, Blocks.OAK_LEAVES.asItem()).stream().anyMatch(i -> i.position().distanceTo(new Vec3(1.5, 67.5, 0.5)) < 1e-9),
                "the body's own leaf drops where it is in the world");
        assertSame(CollisionResult.NONE, r[2]);
        assertTrue(r[3].ignoreContact() && TreeScanner.isLeaf(level.getBlockState(soft)));
        assertSame(CollisionResult.NONE, r[4]);
        assertTrue(isLog(level, log));
        assertTrue(r[5].ignoreContact() && level.getBlockState(bamboo).isAir());
    }

    @Test
    void landingShedsLeavesFlyingWithTheBody() {
        ServerLevel level = world();
        ServerSubLevel body = fell(level, player(level, 0, 64, 0, 0, 0), BASE, 5);
        // A body moving at -5 that then stops counts as landing; leaves shed on the next tick fly
        // with x velocity -0.25, one twentieth of -5.
        body.linearVelocity.set(-5, 0, 0);
        ticks(level, 1);
        body.linearVelocity.zero();
        ticks(level, 1);
        assertTrue(leaves(level, body) > 0, "shed on the tick after the landing");
        ticks(level, 1);
        assertEquals(0, leaves(level, body));
        List<ItemEntity> flying = drops(level, Blocks.OAK_LEAVES.asItem()).stream().filter(i -> i.getDeltaMovement().x != 0).toList();
        assertFalse(flying.isEmpty(), "leaf decay drops lie still; shed ones fly");
        flying.forEach(i -> assertEquals(-0.25, i.getDeltaMovement().x, 1e-9));
    }

    @Test
    void hardJoltSnapsABranchAtItsMultiLogBase() {
        ServerLevel level = world();
        // Two stacked logs at x 1 carry a three-log arm eastward at y 66; this is the branch whose
        // multi-log base should snap.
        for (BlockPos b : List.of(new BlockPos(1, 66, 0), new BlockPos(1, 67, 0), new BlockPos(2, 66, 0),
                new BlockPos(3, 66, 0), new BlockPos(4, 66, 0))) {
            level.setBlock(b, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        }
        ServerPlayer p = player(level, 0, 64, 0, 0, 0);
        ServerSubLevel body = fell(level, p, BASE, 6);
        ticks(level, 1);
        // A jolt of 50 upward is absorbed for one tick; on the next, both base logs at plot (1, 1,
        // 0) and (1, 2, 0) break and drop, and the branch then falls as its own body.
        body.linearVelocity.set(0, 50, 0);
        ticks(level, 1);
        assertTrue(isLog(level, plot(body, 1, 1, 0)));
        ticks(level, 1);
        assertFalse(isLog(level, plot(body, 1, 1, 0)) || isLog(level, plot(body, 1, 2, 0)));
        assertTrue(drops(level, Items.OAK_LOG).size() >= 2);
        assertTrue(done(p, "snap"));
        ticks(level, 1);
        assertTrue(bodies(level) > 1, "the severed branch falls on its own");

        ServerLevel held = world();
        // A log diagonally beside the trunk at y 67 means no joint whose cut is only the trunk log
        // plot (0, 2, 0) is reported.
        held.setBlock(new BlockPos(1, 67, 1), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        ServerSubLevel bridged = fell(held, player(held, 0, 64, 0, 0, 0), BASE, 7);
        assertTrue(BranchStress.analyze(held, bridged, plot(bridged, 0, 0, 0)).stream()
                .noneMatch(j -> j.cut.equals(List.of(plot(bridged, 0, 2, 0)))), "a corner log still holds the trunk above");
    }

    /** A felled 7-high oak whose body lost the log two above its foot. */
    private static ServerSubLevel cutTrunk(ServerLevel level) {
        // Removing plot (0, 2, 0), the trunk block at y 67, leaves two trunk logs below the gap
        // joined to nothing above.
        ServerSubLevel body = fell(level, player(level, 0, 64, 0, 0, 0), BASE, 7);
        ticks(level, 1);
        level.setBlock(plot(body, 0, 2, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        return body;
    }

    @Test
    void regroupDetachesLooseWoodAndDropsLooseLeaves() {
        ServerLevel level = world();
        ServerSubLevel body = cutTrunk(level);
        BlockPos corner = plot(body, 1, 6, 1);
        level.setBlock(corner, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos loose = plot(body, 2, 0, 2);
        level.setBlock(loose, Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);
        // Regrouping at the gap splits off a new tree body holding the two lower logs, removing
        // the original's foot. A log joined only by a corner stays, and the loose leaf at plot (2,
        // 0, 2) drops at world (2.5, 65.5, 2.5).
        BodySplitter.schedule(level, plot(body, 0, 2, 0));
        ticks(level, 1);
        ServerSubLevel piece = last(level);
        assertNotSame(body, piece);
        assertEquals(2, piece.getPlot().positions.stream().filter(q -> isLog(level, q)).count());
        assertTrue(FallTracker.isTreeBody(piece));
        assertFalse(isLog(level, plot(body, 0, 0, 0)));
        assertTrue(isLog(level, corner), "wood joined by a corner stays");
        assertEquals(2, bodies(level));
        assertTrue(level.getBlockState(loose).isAir());
        assertTrue(drops(level, Blocks.OAK_LEAVES.asItem()).stream().anyMatch(i -> i.position().distanceTo(new Vec3(2.5, 65.5, 2.5)) < 1e-9));
    }

    @Test
    void sableSplitOffSectionIsAdoptedAndKeepsFalling() {
        ServerLevel level = world();
        ServerSubLevel body = cutTrunk(level);
        // A piece split off by Sable itself is not a tree body at first; after one tick it is
        // tagged, tracked as falling and roll-damped.
        new SubLevelHeatMapManager(body).split();
        ServerSubLevel child = last(level);
        assertNotSame(body, child);
        assertFalse(FallTracker.isTreeBody(child));
        ticks(level, 1);
        assertTrue(FallTracker.isTreeBody(child) && child.getUserDataTag().getBoolean(FallTracker.TREE_TAG));
        lay(child);
        child.angularVelocity.set(0, 0, 1);
        ticks(level, 1);
        assertEquals(0.8, child.angularVelocity.z, 1e-9, "tracked as falling: roll damped");
    }

    @Test
    void movingBodyHurtsWhatItTouches() {
        ServerLevel level = world();
        ServerPlayer p = player(level, 0, 64, 0, 0, 0);
        ServerSubLevel body = fell(level, p, BASE, 5);
        // The player stands at the trunk's edge with 3 health; the bee is on the other side.
        p.setPos(1.2, 65, -0.2);
        p.setHealth(3);
        Bee bee = new Bee(level);
        bee.setPos(1.2, 65, 1.2);
        level.addFreshEntity(bee);
        ticks(level, 1);
        assertEquals(20, bee.getHealth(), "a still body is safe");
        // Once the body moves at 5, the bee takes falling-tree damage and the player is hurt but
        // not killed, earning close_shave.
        body.linearVelocity.set(5, 0, 0);
        ticks(level, 1);
        assertTrue(bee.getHealth() < 20 && bee.getLastDamageSource().is(TreeImpactDamage.FALLING_TREE));
        assertTrue(p.getHealth() < 3 && !p.isDeadOrDying());
        assertTrue(done(p, "close_shave"));
    }

    @Test
    void leavesOfAFallenBodyDecayOnItsCheckTick() {
        ServerLevel level = world();
        ServerSubLevel body = fell(level, player(level, 0, 64, 0, 0, 0), BASE, 5);
        // Masking the sign bit keeps the hash offset non-negative, so each body checks decay on
        // its own phase of LEAF_DECAY_INTERVAL.
        long h = body.getUniqueId().hashCode() & 0x7fffffff;
        double before = FellRules.leafDecaySeconds;
        // A tiny decay time makes every leaf due on the first check; the static value is restored
        // in finally.
        FellRules.leafDecaySeconds = 0.01;
        try {
            while ((level.getGameTime() + 1 + h) % FellRules.LEAF_DECAY_INTERVAL != 0) ticks(level, 1);
            assertTrue(leaves(level, body) > 0);
            ticks(level, 1);
            assertEquals(0, leaves(level, body));
            assertFalse(drops(level, Blocks.OAK_LEAVES.asItem()).isEmpty());
        } finally {
            FellRules.leafDecaySeconds = before;
        }
    }

    private static boolean rightClick(ServerPlayer p, Item item, BlockPos pos) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // True when a handler cancels the click event, meaning the mod consumed the interaction.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, null)).isCanceled();
    }

    private static int stage(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Gives -1 for any block that is not a rotten log.
        return s.getBlock() instanceof RottenLogBlock ? s.getValue(RottenLogBlock.STAGE) : -1;
    }

    @Test
    void stillDebrisDissolvesBodiesRotWaxHoldsAndTheyDecompose() {
        ServerLevel level = world();
        ServerPlayer p = player(level, 0, 64, 0, 0, 0);
        ServerSubLevel rot = fell(level, p, BASE, 5);
        ServerSubLevel waxed = fell(level, p, new BlockPos(0, 64, -6), 5);
        debris = fell(level, p, new BlockPos(0, 64, 6), 5);
        double before = FellRules.bodyLifetimeMinutes;
        // With a 0.5-minute lifetime, 600 ticks pass here: 60 + 140 + 200 + 200. After that, both
        // remaining bodies are removed and bone meal drops.
        FellRules.bodyLifetimeMinutes = 0.5;
        try {
            // The debris body is dissolved by the registered mod on the 60th tick; the body no mod
            // claims stays.
            ticks(level, 59);
            assertFalse(debris.isRemoved(), "two still seconds");
            ticks(level, 1);
            assertTrue(debris.isRemoved());
            assertFalse(rot.isRemoved(), "no mod takes it");

            // Honeycomb on a body's foot is consumed and stops rot; 140 ticks later the unwaxed
            // log is at stage 1 and remembers it was an oak log.
            assertTrue(rightClick(p, Items.HONEYCOMB, plot(waxed, 0, 0, 0)));
            assertTrue(p.getMainHandItem().isEmpty());
            ticks(level, 140);
            BlockPos log = plot(rot, 0, 1, 0);
            assertEquals(1, stage(level, log));
            assertSame(Blocks.OAK_LOG, ((OriginalBlockEntity) level.getBlockEntity(log)).getOriginal().getBlock());
            assertTrue(isLog(level, plot(waxed, 0, 1, 0)), "wax stops rot");

            // An iron axe strips the wax at the cost of one durability point; 200 ticks later both
            // bodies' logs are at stage 2.
            assertTrue(rightClick(p, Items.IRON_AXE, plot(waxed, 0, 0, 0)));
            assertEquals(1, p.getMainHandItem().getDamageValue());
            ticks(level, 200);
            assertEquals(2, stage(level, log));
            assertSame(Blocks.OAK_LOG, ((OriginalBlockEntity) level.getBlockEntity(log)).getOriginal().getBlock());
            assertEquals(2, stage(level, plot(waxed, 0, 1, 0)), "stripped: rots again");

            assertTrue(drops(level, Items.BONE_MEAL).isEmpty());
            ticks(level, 200);
            assertTrue(rot.isRemoved() && waxed.isRemoved());
            assertFalse(drops(level, Items.BONE_MEAL).isEmpty());
        } finally {
            FellRules.bodyLifetimeMinutes = before;
            debris = null;
        }
    }

    @Test
    void blastThrowsNaturalTreesAwayAndLeavesPlayerBuildsToIt() {
        ServerLevel level = world();
        ServerPlayer p = player(level, 0, 64, 0, 0, 0);
        oak(level, BASE, 5);
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.OAK_LOG));
        // The two pile logs are reported as player-placed; each snapshot is taken before the block
        // is set.
        for (BlockPos pile : List.of(new BlockPos(6, 64, 0), new BlockPos(6, 65, 0))) {
            BlockSnapshot snap = BlockSnapshot.create(level.dimension(), level, pile);
            level.setBlock(pile, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snap, Blocks.GRASS_BLOCK.defaultBlockState(), p));
        }
        level.setBlock(new BlockPos(6, 66, 0), Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);
        p.setPos(-6, 64, 6);
        // The whole canopy lies inside the blast and is destroyed; the bare trunk is still thrown.
        new Explosion(level, null, 3.5, 65, 0.5, 7.5F).explode();
        // The blast destroys the player-built pile but leaves the natural trunk standing until the
        // next tick, when it is thrown as one body.
        assertTrue(isLog(level, BASE) && level.getBlockState(new BlockPos(6, 64, 0)).isAir());
        ticks(level, 1);
        assertEquals(1, bodies(level));
        ServerSubLevel body = last(level);
        assertFalse(isLog(level, BASE), "thrown base and all");
        // The blast centre lies east of the tree at x 3.5, so the body is pushed west (x below -2)
        // and lifted.
        assertTrue(body.linearVelocity.x < -2 && body.linearVelocity.y > 0.5, "away from the centre, lifted");
    }

    @Test
    void blastCatchesARestingTreeBodyAndTracksItAgain() {
        ServerLevel level = world();
        ServerSubLevel body = fell(level, player(level, 0, 64, 0, 0, 0), BASE, 5);
        lay(body);
        // 40 lying ticks settle the body, after which its roll is no longer damped.
        ticks(level, 40);
        body.angularVelocity.set(0, 0, 1);
        ticks(level, 1);
        assertEquals(1, body.angularVelocity.z, 1e-9, "settled: no longer tracked");
        body.angularVelocity.zero();

        Vector3dc com = body.logicalPose().position();
        Explosion blast = new Explosion(level, null, com.x() + 2, com.y(), com.z(), 6);
        blast.getToBlow().addAll(body.getPlot().positions);
        // The Detonate handler must remove the body's plot blocks from the blast, push it away
        // from the centre 2 blocks east and track it again, so its roll is damped once more.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blast));
        assertTrue(blast.getToBlow().isEmpty(), "taken out of the blast");
        ticks(level, 1);
        assertTrue(body.linearVelocity.x < 0 && body.linearVelocity.y > 0);
        body.angularVelocity.set(0, 0, 1);
        ticks(level, 1);
        assertEquals(0.8, body.angularVelocity.z, 1e-9, "tracked again");
    }

    /**
     * Lays a felled oak east-west at y 64.5 from x 2.5 to -0.5, lets it settle, stands a player on it;
     * thrownOff then fills the gap, lets a blast track the body again and stands a new player on it.
     */
    private static boolean bridgeFor(boolean gap, boolean thrownOff) {
        ServerLevel level = world();
        ServerPlayer p = player(level, 0, 64, 0, 0, 0);
        ServerSubLevel body = fell(level, p, BASE, 5);
        lay(body);
        BlockPos foot = plot(body, 0, 0, 0);
        // Moves the laid body so the foot log's centre sits at world (2.5, 64.5, 0.5), with the
        // trunk running west across x 1.
        Vector3d at = body.logicalPose().transformPosition(new Vector3d(foot.getX() + 0.5, foot.getY() + 0.5, foot.getZ() + 0.5));
        body.logicalPose().position().add(2.5 - at.x, 64.5 - at.y, 0.5 - at.z);
        // With the gap, the ground under x 1 is gone and the trunk spans it.
        if (gap) level.setBlock(new BlockPos(1, 63, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        p.setPos(1.5, 65, 0.5);
        p.setOnGround(true);
        assertSame(body, Sable.HELPER.getTrackingSubLevel(p));
        ticks(level, 60);
        if (thrownOff) {
            level.setBlock(new BlockPos(1, 63, 0), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            // Refilling the ground and blasting from below makes the body fall and settle again
            // before a new player stands on it.
            FallTracker.trackBlasted(level, body, new Vec3(1.5, 60, 0.5), null);
            ticks(level, 60);
            p = player(level, 1.5, 65, 0.5, 0, 0);
            p.setOnGround(true);
            ticks(level, 20);
        }
        return done(p, "bridge");
    }

    @Test
    void treeSettledAcrossAGapIsABridge() {
        // Only a tree settled across an open gap counts as a bridge; one on solid ground, or one
        // re-settled after the gap is filled, does not.
        assertTrue(bridgeFor(true, false));
        assertFalse(bridgeFor(false, false));
        assertFalse(bridgeFor(true, true), "settled again on solid ground: no bridge");
    }
}
