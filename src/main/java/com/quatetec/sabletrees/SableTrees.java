package com.quatetec.sabletrees;

import com.mojang.logging.LogUtils;
import com.quatetec.sabletrees.block.ChoppingBlock;
import com.quatetec.sabletrees.block.ChoppingBlockEntity;
import com.quatetec.sabletrees.block.NotchPart;
import com.quatetec.sabletrees.block.NotchedLogBlock;
import com.quatetec.sabletrees.block.NotchedLogBlockEntity;
import com.quatetec.sabletrees.block.Roots;
import com.quatetec.sabletrees.block.RottenLogBlock;
import com.quatetec.sabletrees.block.Wood;
import com.quatetec.sabletrees.compat.Compat;
import com.quatetec.sabletrees.fell.Achievements;
import com.quatetec.sabletrees.fell.BlastHandler;
import com.quatetec.sabletrees.fell.FallTracker;
import com.quatetec.sabletrees.fell.FallingTree;
import com.quatetec.sabletrees.fell.PlacedLogs;
import com.quatetec.sabletrees.fell.Pruning;
import com.quatetec.sabletrees.fell.TreeBodyDecay;
import com.quatetec.sabletrees.fell.TreeFeller;
import com.quatetec.sabletrees.fell.TreeMods;
import com.quatetec.sabletrees.fell.TreeScanner;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * SableTrees - physics tree felling: notch a natural trunk, then back-cut it, and the
 * tree falls as a Sable sub-level.
 */
@Mod(SableTrees.MOD_ID)
public class SableTrees {

    public static final String MOD_ID = "sabletrees";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SableTrees(IEventBus modEventBus) {
        ModContent.register(modEventBus);
        Compat.init(modEventBus);

        NeoForge.EVENT_BUS.addListener(SableTrees::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(SableTrees::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(TreeBodyDecay::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(SableTrees::onBlockPlace);
        NeoForge.EVENT_BUS.addListener(SableTrees::onLevelTick);
        NeoForge.EVENT_BUS.addListener((ForgeSablePrePhysicsTickEvent e) ->
                FallTracker.prePhysicsTick(e.getPhysicsSystem(), e.getTimeStep()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> SableTreesCommands.register(e.getDispatcher()));
        SubLevelHeatMapManager.addSplitListener(FallTracker::onSplit);
        NeoForge.EVENT_BUS.addListener(BlastHandler::onDetonate);

        LOGGER.info("[SableTrees] Loaded - physics tree felling with domino effect.");
    }

    /** Player-placed tree logs are remembered so they're never treated as a natural tree. */
    private static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Marks the position only when a log replaces a non-log and the player holds that block's
        // item. Placements by non-players, or a log swapped for a log, are not remembered.
        if (event.getLevel() instanceof ServerLevel dimLevel
                && TreeScanner.isLog(event.getPlacedBlock())
                && !TreeScanner.isLog(event.getBlockSnapshot().getState())
                && placedFromHand(event.getEntity(), event.getPlacedBlock())) {
            PlacedLogs.get(dimLevel).mark(event.getPos());
        }
    }

    /** Only counts when a player holds the placed block's item in either hand. */
    private static boolean placedFromHand(@Nullable Entity entity, BlockState placed) {
        if (!(entity instanceof Player player)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            // Matches by block only, so a block item of the same block in either hand counts,
            // whichever hand did the placing.
            if (player.getItemInHand(hand).getItem() instanceof BlockItem item
                    && item.getBlock() == placed.getBlock()) {
                return true;
            }
        }
        return false;
    }

    /** Server level tick: advances the fall tracker. */
    private static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            FallTracker.tick(serverLevel);
        }
    }

    /** Left-click on a chopping block: starting a swing tries to split its log. */
    private static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (!(state.getBlock() instanceof ChoppingBlock)) return;
        if (event.getLevel() instanceof ServerLevel world) {
            // Only the start of a swing splits; a successful split cancels the break of the
            // chopping block.
            if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START
                    && ChoppingBlock.trySplit(world, event.getPos(), event.getEntity())) {
                event.setCanceled(true);
            }
        } else if (event.getLevel().getBlockEntity(event.getPos()) instanceof ChoppingBlockEntity chopper
                && !chopper.getLog().isEmpty() && event.getEntity().getMainHandItem().is(ItemTags.AXES)) {
            event.setCanceled(true); // client: an axe on a loaded chopping block doesn't start breaking it
        }
    }

    /** Breaking logs of a natural tree notches, back-cuts or prunes it instead; ground held
     *  by a rooted trunk can't be dug out. */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel dimLevel)) {
            return;
        }
        BlockPos pos = event.getPos();
        // Blocks inside a Sable sub-level are handled by the tree body logic.
        if (Sable.HELPER.getContaining(dimLevel, pos) != null) {
            if (TreeMods.breakInBody(dimLevel, pos, event.getState(), event.getPlayer())) {
                event.setCanceled(true);
            }
            return;
        }
        BlockState state = event.getState();
        Player player = event.getPlayer();

        if (!isTreeBlock(state) && heldByRoots(dimLevel, pos)
                && (player == null || !player.isCreative())) {
            event.setCanceled(true);
            hint(player, "message.sabletrees.ground_rooted");
            return;
        }

        // Trunk blocks dispatch on the tree mod's cut mode.
        boolean onTrunk = TreeScanner.isLog(state) || TreeMods.isTrunkPart(state);
        // A swing at the trunk just above a notched log counts as a back cut on that log.
        BlockState underState = dimLevel.getBlockState(pos.below());
        // This check runs before the cut-mode switch, so a swing just above a notch counts as a
        // back cut and doesn't start a new notch. A 2x2 trunk is left to wideNotched unless a
        // thick trunk sits above it. If backCut leaves the event uncancelled because there is no
        // natural tree, handling falls through to the struck block itself.
        if (onTrunk && underState.getBlock() instanceof NotchedLogBlock
                && (isThickLayer(dimLevel, pos.below()) || wideTrunkGroup(dimLevel, pos.below()) == null)) {
            backCut(event, dimLevel, pos.below(), underState, player);
            if (event.isCanceled()) return;
        }
        if (onTrunk) {
            // INSTANT, THICK and PRUNE each end the handling here, whether or not they cancelled
            // the break.
            switch (TreeMods.cut(dimLevel, pos, state)) {
                case INSTANT_NOTCH: instantNotch(event, dimLevel, pos, state, player); return;
                case THICK:         thickNotch(event, dimLevel, pos, state, player); return;
                case PRUNE:
                    if (TreeMods.prune(dimLevel, pos, state, player)) {
                        event.setCanceled(true);
                    }
                    return;
                default: // other modes continue with the regular notch and back-cut handling below
                    break;
            }
        }

        // Breaking a branch log hands over to pruning.
        if (TreeScanner.isLog(state) && Pruning.onBranchBreak(dimLevel, pos)) {
            return;
        }

        // Notched logs take the back cut; plain logs get notched.
        if (state.getBlock() instanceof NotchedLogBlock) {
            // The thick-trunk check comes first, so a notched log under a modded thick trunk
            // always takes the back cut, even if it also forms a 2x2.
            if (isThickLayer(dimLevel, pos)) { // thick trunk above
                backCut(event, dimLevel, pos, state, player);
            } else {
                List<BlockPos> group = wideTrunkGroup(dimLevel, pos);
                if (group != null) { // part of a 2x2 trunk
                    wideNotched(event, dimLevel, pos, state, player, group);
                } else {
                    backCut(event, dimLevel, pos, state, player);
                }
            }
        } else if (TreeScanner.isLog(state)) {
            List<BlockPos> group = wideTrunkGroup(dimLevel, pos);
            if (group != null) {
                widePlain(event, dimLevel, pos, state, player, group);
            } else {
                notch(event, dimLevel, pos, state, player);
            }
        }
    }

    // === 2x2 trunks ===

    /** The four blocks of a 2x2 around pos, if all four are logs or notched logs. */
    private static List<BlockPos> wideTrunkGroup(ServerLevel level, BlockPos pos) {
        // Tries the four 2x2 squares that contain pos, in a fixed order, and returns the first one
        // made entirely of logs. For pos (0,y,0) the square corners tried are (-1,-1), (-1,0),
        // (0,-1) and then (0,0). Returns null when none matches.
        for (int sx = -1; sx <= 0; sx++) {
            for (int sz = -1; sz <= 0; sz++) {
                List<BlockPos> square = List.of(
                        pos.offset(sx, 0, sz), pos.offset(sx + 1, 0, sz),
                        pos.offset(sx, 0, sz + 1), pos.offset(sx + 1, 0, sz + 1));
                boolean all = true;
                for (BlockPos p : square) {
                    BlockState s = level.getBlockState(p);
                    if (!TreeScanner.isLog(s) && !(s.getBlock() instanceof NotchedLogBlock)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return square;
                }
            }
        }
        return null;
    }

    /** The notch direction already carved in a 2x2 layer, if any log has one. */
    private static Direction groupFacing(ServerLevel level, List<BlockPos> group) {
        // With mixed notches in a layer, the first notched log in group order decides.
        for (BlockPos p : group) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof NotchedLogBlock) {
                return s.getValue(NotchedLogBlock.FACING);
            }
        }
        return null;
    }

    /** Plain log of a 2x2 trunk: notches toward the layer's existing notch direction, or the
     *  aimed face; a notch that would face into the group is refused with a hint. */
    private static void widePlain(BlockEvent.BreakEvent event, ServerLevel level, BlockPos pos,
            BlockState state, Player player, List<BlockPos> group) {
        var placed = PlacedLogs.get(level);
        if (placed.contains(pos)) {
            // Unmarked so a later log at this position is judged afresh.
            placed.unmark(pos); // player-placed: ordinary break
            return;
        }
        TreeScanner.Tree tree = TreeScanner.scanAboveCut(level, pos);
        if (tree.logs().isEmpty() || !TreeScanner.isNatural(level, tree)) {
            return;
        }
        event.setCanceled(true);
        Direction facing = groupFacing(level, group);
        if (facing == null) {
            facing = aimedFace(pos, player); // fresh notch faces where you're swinging
        }
        BlockPos front = pos.relative(facing);
        // A notch is only made when its front opens to the outside of the 2x2; the event is
        // already cancelled, so a refused notch leaves the log standing.
        if (!group.contains(front)) {
            makeNotch(level, pos, state, facing, player); // faces outward: notch it
            LOGGER.debug("[SableTrees] {}: 2x2 front log notched facing {}", pos, facing);
            return;
        }
        hint(player, "message.sabletrees.notch_front");
    }

    private static void wideNotched(BlockEvent.BreakEvent event, ServerLevel level, BlockPos pos,
            BlockState state, Player player, List<BlockPos> group) {
        TreeScanner.Tree tree = TreeScanner.scanAboveCut(level, pos);
        if (tree.logs().isEmpty() || !TreeScanner.isNatural(level, tree)) {
            return;
        }
        event.setCanceled(true);
        Direction facing = state.getValue(NotchedLogBlock.FACING);
        Direction hit = aimedFace(pos, player);
        if (hit == facing) {
            // Hitting the notch again deepens it into the log behind.
            BlockPos back = pos.relative(facing.getOpposite());
            BlockState backState = level.getBlockState(back);
            if (group.contains(back) && TreeScanner.isLog(backState)) {
                makeNotch(level, back, backState, facing, player);
                // Read the state again after makeNotch, since it replaced the back log. The front
                // block is then rewritten from its pre-swing state with only PART changed.
                BlockState notchedBack = level.getBlockState(back);
                level.setBlock(back, notchedBack.setValue(NotchedLogBlock.PART,
                        NotchPart.DEEP_BACK), Block.UPDATE_ALL);
                level.setBlock(pos, state.setValue(NotchedLogBlock.PART,
                        NotchPart.DEEP_FRONT), Block.UPDATE_ALL);
                LOGGER.debug("[SableTrees] {}: 2x2 notch deepened into {}", pos, back);
            } else {
                hint(player, allNotched(level, group)
                        ? "message.sabletrees.notch_ready" : "message.sabletrees.notch_deepen");
            }
            return;
        }
        if (hit != facing.getOpposite()) { // a side face, not the back cut
            if (anyDeep(level, group)) {
                hint(player, "message.sabletrees.back_cut");
            } else {
                // Every notched log of the layer goes back to its original state before the new
                // face is checked. So a side hit that points into the group still clears the
                // shallow notches and leaves the layer un-notched.
                restoreGroup(level, group); // undo the shallow notches and re-aim
                if (group.contains(pos.relative(hit))) {
                    hint(player, "message.sabletrees.notch_front");
                } else {
                    // Read the state again, because restoreGroup may have just replaced this block
                    // with its original log.
                    BlockState restored = level.getBlockState(pos);
                    makeNotch(level, pos, restored, hit, player); // re-aim redirects the notch to you
                    hint(player, "message.sabletrees.notch_redirected");
                    LOGGER.debug("[SableTrees] {}: 2x2 notch redirected to {}", pos, hit);
                }
            }
            return;
        }
        // The back cut needs all four blocks deepened. A plain log or a SINGLE notch anywhere in
        // the group blocks it.
        if (!allNotched(level, group)) {
            hint(player, "message.sabletrees.notch_deepen");
            return;
        }
        // A horizontal unit step, for example EAST gives (1, 0, 0).
        Vector3d lean = new Vector3d(facing.getStepX(), 0, facing.getStepZ());
        BlockPos core = lowestLogNear(tree, pos);
        FallingTree fell = TreeFeller.fell(level, tree, core, lean, pos.getX(), pos.getZ(), true);
        // The event stays cancelled and no tool damage is taken, so the notches survive for
        // another try.
        if (fell == null) {
            LOGGER.debug("[SableTrees] {}: Sable refused the assembly", pos);
            return;
        }
        level.playSound(null, pos, SoundEvents.AXE_STRIP, SoundSource.BLOCKS, 1.0F, 0.7F);
        damageTool(level, player, pos, state);
        Achievements.onPlayerFell(fell, player, true);
        TreeFeller.angerBees(fell, player);
        LOGGER.debug("[SableTrees] {}: 2x2 felled toward {} ({} logs, {} leaves, height {})",
                pos, facing, tree.logs().size(), tree.leaves().size(), tree.height());
    }

    /** True once every log of the group is a deepened notch. */
    private static boolean allNotched(ServerLevel level, List<BlockPos> group) {
        for (BlockPos p : group) {
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof NotchedLogBlock)
                    || s.getValue(NotchedLogBlock.PART) == NotchPart.SINGLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any notched log already deepened past SINGLE fixes the layer's direction.
     */
    private static boolean anyDeep(ServerLevel level, List<BlockPos> group) {
        for (BlockPos p : group) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof NotchedLogBlock
                    && s.getValue(NotchedLogBlock.PART) != NotchPart.SINGLE) {
                return true;
            }
        }
        return false;
    }

    private static void restoreGroup(ServerLevel level, List<BlockPos> group) {
        for (BlockPos p : group) {
            if (level.getBlockState(p).getBlock() instanceof NotchedLogBlock
                    && level.getBlockEntity(p) instanceof NotchedLogBlockEntity core) {
                // Only notched logs that have their block entity are restored; any other block in
                // the group is left as it is.
                level.setBlock(p, core.getOriginal(), Block.UPDATE_ALL);
            }
        }
    }

    /** Is there a trunk part of a modded thick trunk in the 3x3 right above pos? */
    private static boolean isThickLayer(ServerLevel level, BlockPos pos) {
        // Covers the 3x3 one layer up, including the block directly above pos.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (TreeMods.isTrunkPart(level.getBlockState(pos.offset(dx, 1, dz)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** THICK mode: a swing at any block of the layer notches every block of it at once. */
    private static void thickNotch(BlockEvent.BreakEvent event, ServerLevel level, BlockPos pos,
            BlockState state, Player player) {
        List<BlockPos> layer = TreeMods.thickLayer(level, pos, state);
        // A null or empty layer leaves the event uncancelled, so the block breaks normally.
        if (layer == null || layer.isEmpty()) {
            return;
        }
        BlockPos core = layer.get(0);
        TreeScanner.Tree tree = TreeScanner.scanAboveCut(level, core);
        if (tree.logs().isEmpty() || !TreeScanner.isNatural(level, tree)) {
            return;
        }
        event.setCanceled(true);
        BlockState coreState = level.getBlockState(core);
        Direction face = aimedFace(pos, player);
        // Every block of the layer is notched from the core's state, so wood type, stripped flag
        // and the roots check all use the core's state at each position.
        for (int i = 0; i < layer.size(); i++) {
            // Effects and tool damage only once, for the first block.
            makeNotch(level, layer.get(i), coreState, face, i == 0 ? player : null);
        }
        LOGGER.debug("[SableTrees] {}: 3x3 layer notched facing {} ({} blocks)",
                core, face, layer.size());
    }

    /** Blocks that are part of a tree themselves, so roots never hold them. */
    private static boolean isTreeBlock(BlockState state) {
        return TreeScanner.isTrunkPart(state) || TreeScanner.isLeaf(state) || state.hasProperty(NotchedLogBlock.ROOTED)
                || state.getBlock() instanceof RottenLogBlock;
    }

    /** Rooted trunk on the stump = this ground is held; un-rooted never blocks. */
    private static boolean heldByRoots(ServerLevel level, BlockPos stumpPos) {
        BlockPos up = stumpPos.above();
        BlockState above = level.getBlockState(up);
        // The broken block is the ground under the stump position, and only what stands directly
        // above it decides.
        if (above.getBlock() instanceof NotchedLogBlock) {
            // A notched log holds the ground if it's rooted or isn't a stump.
            return above.getValue(NotchedLogBlock.ROOTED) || !NotchedLogBlock.isStump(above, level, up);
        }
        if (above.hasProperty(NotchedLogBlock.ROOTED)) { // other blocks carrying the rooted flag
            return above.getValue(NotchedLogBlock.ROOTED);
        }
        // Plain logs or trunk parts hold the ground unless a player placed them.
        return (TreeScanner.isLog(above) || TreeMods.isTrunkPart(above))
                && !PlacedLogs.get(level).contains(up);
    }

    /** Teaching hint in the action bar; quiet no-op without a player. */
    private static void hint(@Nullable Player player, String messageKey) {
        if (player != null) {
            // True sends the message to the action bar rather than chat.
            player.displayClientMessage(Component.translatable(messageKey), true);
        }
    }

    /** Plain log of a natural tree: notch it toward the aimed face instead of breaking it. */
    private static void notch(BlockEvent.BreakEvent event, ServerLevel level, BlockPos pos, BlockState state,
            Player player) {
        var placed = PlacedLogs.get(level);
        if (placed.contains(pos)) {
            // Unmarked so a later log at this position is judged afresh.
            placed.unmark(pos); // player-placed: ordinary break
            return;
        }
        TreeScanner.Tree tree = TreeScanner.scanAboveCut(level, pos);
        if (tree.logs().isEmpty() || !TreeScanner.isNatural(level, tree)) {
            return; // not a natural tree: ordinary break
        }
        event.setCanceled(true);
        Direction direction = aimedFace(pos, player);
        makeNotch(level, pos, state, direction, player);
        LOGGER.debug("[SableTrees] {}: notched facing {} ({} logs, {} leaves above)",
                pos, direction, tree.logs().size(), tree.leaves().size());
    }

    /** Swaps the log for a notched log facing direction and remembers the original.
     *  Modded trunks may supply their own notched base. */
    private static void makeNotch(ServerLevel level, BlockPos pos, BlockState state,
            Direction direction, @Nullable Player player) {
        BlockState notchBase = TreeMods.notchBase(state);
        // Roots.hasRoots is evaluated here, while the plain log still stands. The block entity
        // only exists after setBlock, so the original can be recorded only after the swap.
        BlockState notched = (notchBase != null ? notchBase : ModContent.NOTCHED_LOG.get().defaultBlockState())
                .setValue(NotchedLogBlock.FACING, direction)
                .setValue(NotchedLogBlock.WOOD, Wood.of(state))
                .setValue(NotchedLogBlock.STRIPPED, Wood.isStripped(state))
                .setValue(NotchedLogBlock.ROOTED, Roots.hasRoots(level, pos, state));
        level.setBlock(pos, notched, Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof NotchedLogBlockEntity notchedLog) {
            // restoreGroup relies on this saved state to undo a notch.
            notchedLog.setOriginal(TreeMods.primitiveLog(state));
        }
        if (player != null) {
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
            level.playSound(null, pos, SoundEvents.AXE_STRIP, SoundSource.BLOCKS, 1.0F, 0.9F);
            damageTool(level, player, pos, state); // one durability point per notch
        }
    }

    /** A swing at a notched log: from the side opposite the notch it fells the tree toward
     *  the notch; any other face only gets a hint. */
    private static void backCut(BlockEvent.BreakEvent event, ServerLevel level, BlockPos pos, BlockState state,
            Player player) {
        TreeScanner.Tree tree = TreeScanner.scanAboveCut(level, pos);
        if (tree.logs().isEmpty() || !TreeScanner.isNatural(level, tree)) {
            return; // not a natural tree: ordinary break
        }
        Direction notch = state.getValue(NotchedLogBlock.FACING);
        // The struck block: on the route from the trunk above, that block and not the notch.
        Direction hit = aimedFace(event.getPos(), player);
        // Cancelled before the face check, so a wrong-face swing on a natural tree's notch never
        // breaks the log.
        event.setCanceled(true);
        if (hit != notch.getOpposite()) {
            hint(player, "message.sabletrees.back_cut");
            return;
        }
        Vector3d lean = new Vector3d(notch.getStepX(), 0, notch.getStepZ());
        BlockPos core = lowestLogNear(tree, pos);
        FallingTree fell = TreeFeller.fell(level, tree, core, lean, pos.getX(), pos.getZ(), true);
        // The event stays cancelled and no tool damage is taken, so the notch survives for another
        // try.
        if (fell == null) {
            LOGGER.debug("[SableTrees] {}: Sable refused the assembly", pos);
            return;
        }
        level.playSound(null, pos, SoundEvents.AXE_STRIP, SoundSource.BLOCKS, 1.0F, 0.7F);
        damageTool(level, player, pos, state);
        Achievements.onPlayerFell(fell, player, false);
        TreeFeller.angerBees(fell, player);
        LOGGER.debug("[SableTrees] {}: felled toward {} ({} logs, {} leaves, height {})",
                pos, notch, tree.logs().size(), tree.leaves().size(), tree.height());
    }

    /** INSTANT: notch and fell in one swing. The face you hit is the fall direction. */
    private static void instantNotch(BlockEvent.BreakEvent event, ServerLevel level, BlockPos pos,
            BlockState state, Player player) {
        TreeScanner.Tree tree = TreeScanner.scanAboveCut(level, pos);
        if (tree.logs().isEmpty() || !TreeScanner.isNatural(level, tree)) {
            return; // not a natural tree: ordinary break
        }
        event.setCanceled(true);
        Direction direction = aimedFace(pos, player);
        // The notch is placed before felling and stays even if Sable refuses the assembly. Tool
        // damage comes only from makeNotch here, not from a separate damageTool call.
        makeNotch(level, pos, state, direction, player); // visual tell: you swung it
        Vector3d lean = new Vector3d(direction.getStepX(), 0, direction.getStepZ());
        BlockPos core = lowestLogNear(tree, pos);
        FallingTree fell = TreeFeller.fell(level, tree, core, lean, pos.getX(), pos.getZ(), true);
        if (fell == null) {
            LOGGER.debug("[SableTrees] {}: Sable refused the assembly", pos);
            return;
        }
        Achievements.onPlayerFell(fell, player, false);
        TreeFeller.angerBees(fell, player);
        LOGGER.debug("[SableTrees] {}: instant notch, felled toward {} ({} logs, {} leaves, height {})",
                pos, direction, tree.logs().size(), tree.leaves().size(), tree.height());
    }

    /** One durability point per swing, creative-mode exempt. */
    private static void damageTool(ServerLevel level, @Nullable Player player, BlockPos pos, BlockState state) {
        if (player != null && !player.isCreative()) {
            // Always the main-hand item, with the vanilla mining damage of that item.
            player.getMainHandItem().mineBlock(level, state, pos, player);
        }
    }

    /** The horizontal face of pos the player is looking at; otherwise the side the player
     *  stands on. */
    private static Direction aimedFace(BlockPos pos, @Nullable Player player) {
        if (player != null) {
            // Ray pick at the player's block reach with partial tick 1.0, ignoring fluids. It only
            // counts if it lands on this exact block and on a side face; top and bottom hits fall
            // back to the player's position.
            HitResult raw = player.pick(player.blockInteractionRange(), 1.0f, false);
            if (raw instanceof BlockHitResult hit && hit.getBlockPos().equals(pos)
                    && hit.getDirection().getAxis().isHorizontal()) {
                return hit.getDirection();
            }
        }
        return horizontalTowards(pos, player);
    }

    /** Horizontal direction from the block toward the player. */
    private static Direction horizontalTowards(BlockPos pos, @Nullable Player player) {
        if (player == null) {
            return Direction.NORTH;
        }
        Vec3 logCenter = Vec3.atCenterOf(pos);
        double dx = player.getX() - logCenter.x;
        double dz = player.getZ() - logCenter.z;
        // Compares squared distance, so the fallback applies within 0.001 blocks horizontally of
        // the log's centre.
        if (dx * dx + dz * dz < 1.0E-6) {
            // The opposite of the player's facing points back toward the player, which keeps the
            // toward-the-player rule.
            return player.getDirection().getOpposite(); // straight above or below: use the player's facing
        }
        // Picks the dominant horizontal axis: dx 2, dz -0.5 gives EAST.
        return Direction.getNearest(dx, 0, dz);
    }

    /** Lowest log of the tree, the one nearest the cut among equals; the block above the cut
     *  if the tree has no logs. */
    private static BlockPos lowestLogNear(TreeScanner.Tree tree, BlockPos cut) {
        // On an exact tie in height and distance, the first log in iteration order wins.
        BlockPos best = null;
        for (BlockPos log : tree.logs()) {
            if (best == null
                    || log.getY() < best.getY()
                    || (log.getY() == best.getY() && log.distSqr(cut) < best.distSqr(cut))) {
                best = log;
            }
        }
        // Every caller here returns early on an empty tree, so the fallback is not reached from
        // this class.
        return best != null ? best : cut.above();
    }
}
