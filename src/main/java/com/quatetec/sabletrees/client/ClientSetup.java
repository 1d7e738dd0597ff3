/*
 * Connects the mod's client side to NeoForge events. Each client tick runs the tree lighting pass.
 * When the sabletrees.perflog system property is set, it also logs frame rate, heap use, lighting
 * counters and sound bursts once every 20 ticks. It registers the chopping block renderer and
 * colour handlers that tint rotten and notched logs by decay stage. For each wood whose mod is
 * loaded it registers four root overlay models of each kind, and after baking it wraps upright
 * rootable log models and rooted notched log models with them.
 */
package com.quatetec.sabletrees.client;

import com.quatetec.sabletrees.ModContent;
import com.quatetec.sabletrees.SableTrees;
import com.quatetec.sabletrees.block.NotchedLogBlock;
import com.quatetec.sabletrees.block.Roots;
import com.quatetec.sabletrees.block.RottenLogBlock;
import com.quatetec.sabletrees.block.Wood;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

@EventBusSubscriber(modid = SableTrees.MOD_ID, value = Dist.CLIENT)
public final class ClientSetup {
	private ClientSetup() {
	}

	// Diagnostic logging, enabled with -Dsabletrees.perflog=true.
	private static final boolean PERF_LOG = Boolean.getBoolean("sabletrees.perflog");

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		TreeLighting.tick();
		// Because of the short-circuit, perfTicks only counts while PERF_LOG is on; the
		// pre-increment makes the first report land on the 20th tick and then every 20th after.
		if (PERF_LOG && ++perfTicks % 20 == 0) {
			Runtime rt = Runtime.getRuntime();
			// Used heap is total minus free, in whole MiB; for example 512 MiB total with 128 MiB
			// free gives 384.
			long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
			SableTrees.LOGGER.info("[SableTrees] perf: fps={} heapMB={} maxMB={}",
					Minecraft.getInstance().getFps(),
					usedMb, rt.maxMemory() / (1024 * 1024));
			// getAndSet(0) reads and resets each counter in one step, so every report covers only
			// the ticks since the previous one.
			int raised = TreeLighting.RAISED.getAndSet(0);
			int relit = TreeLighting.RELIT.getAndSet(0);
			if (raised > 0 || relit > 0) {
				SableTrees.LOGGER.info("[SableTrees] perf: tree light raised {}x, {} bodies re-meshed", raised, relit);
			}
			int total = soundCounts.values().stream().mapToInt(Integer::intValue).sum();
			// Only bursts of SOUND_BURST or more sounds since the last report are logged, listing
			// the five most frequent sound ids.
			if (total >= SOUND_BURST) {
				SableTrees.LOGGER.info("[SableTrees] perf: {} sounds in the last second, top: {}",
						total, soundCounts.entrySet().stream()
								.sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
								.limit(5).map(e -> e.getKey() + "=" + e.getValue()).toList());
			}
			// Cleared after every report, logged or not, so counts never carry into the next one.
			soundCounts.clear();
		}
	}
	private static int perfTicks;
	private static final int SOUND_BURST = 30;

	private static final Map<String, Integer> soundCounts = new HashMap<>();

	@SubscribeEvent
	public static void onPlaySound(PlaySoundEvent event) {
		// Sounds are counted only in perf mode, keyed by their location string; events without a
		// sound are skipped.
		if (PERF_LOG && event.getSound() != null) {
			soundCounts.merge(event.getSound().getLocation().toString(), 1, Integer::sum);
		}
	}

	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerBlockEntityRenderer(ModContent.CHOPPING_BLOCK_ENTITY.get(), ChoppingBlockRenderer::new);
	}

	private static final int ROT_TINT = 0x7A7058;
	private static final int MOLD_TINT = 0x6F7B4C;
	// Tint per decay stage, from none to darkest.
	private static final int[] DECAY_TINTS = {0xFFFFFF, 0xD9D2C2, 0xB3A88E, 0x968A6F};

	/**
	 * Colour handlers for the notched log and the rotten stump and log.
	 */
	@SubscribeEvent
	public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
		registerStumpColors(event, ModContent.NOTCHED_LOG.get(),
				ModContent.ROTTEN_STUMP.get(), ModContent.ROTTEN_LOG.get());
	}

	public static void registerStumpColors(RegisterColorHandlersEvent.Block event,
			Block notchedLog,
			Block rottenStump,
			Block rottenLog) {
		// Returning -1 leaves every layer other than tint index 0 untinted.
		event.register((state, level, pos, tintIndex) -> tintIndex == 0 ? ROT_TINT : -1, rottenStump);
		// Fully rotted thin woods take the mould tint instead of the rot tint.
		event.register((state, level, pos, tintIndex) -> {
			if (tintIndex != 0) {
				return -1;
			}
			// Stages below 3 index DECAY_TINTS; the last stage, 3, is fully rotted and takes the
			// rot or mould tint instead.
			int stage = state.getValue(RottenLogBlock.STAGE);
			if (stage >= 3) {
				return state.getValue(RottenLogBlock.WOOD).isThin() ? MOLD_TINT : ROT_TINT;
			}
			// For example, stage 1 gives 0xD9D2C2, and stage 0 gives white, which leaves the
			// texture unchanged.
			return DECAY_TINTS[stage];
		}, rottenLog);
		// Only tint index 0 takes the decay tint; the rest stay untinted.
		event.register((state, level, pos, tintIndex) -> tintIndex == 0
				? DECAY_TINTS[state.getValue(NotchedLogBlock.DECAY)] : -1, notchedLog);
	}

	// Root overlay models in four variants: "roots_" for rootable logs, "roots_rotten_"
	// for rooted notched logs.
	private static final String[] ROOT_VARIANTS = {"a", "b", "c", "d"};
	private static final String ROOTS = "roots_";
	private static final String ROOTS_ROTTEN = "roots_rotten_";

	/**
	 * Builds a standalone model id in the mod's namespace such as block/roots_a_oak, so it is
	 * loaded even though no block state points at it.
	 */
	private static ModelResourceLocation rootsModel(String prefix, String variant, Wood wood) {
		return ModelResourceLocation.standalone(
				ResourceLocation.fromNamespaceAndPath(SableTrees.MOD_ID,
						"block/" + prefix + variant + "_" + wood.getSerializedName()));
	}

	@SubscribeEvent
	public static void registerAdditionalModels(ModelEvent.RegisterAdditional event) {
		for (Wood wood : Wood.values()) {
			// Models are registered only for woods whose owning mod is loaded.
			if (ModList.get().isLoaded(wood.modId())) {
				for (String variant : ROOT_VARIANTS) {
					event.register(rootsModel(ROOTS, variant, wood));
					event.register(rootsModel(ROOTS_ROTTEN, variant, wood));
				}
			}
		}
	}

	@SubscribeEvent
	public static void wrapLogModels(ModelEvent.ModifyBakingResult event) {
		Map<ModelResourceLocation, BakedModel> models = event.getModels();
		int wrapped = 0;
		// Walks every registered block. Wood.of maps logs from unknown mods to oak, so such logs
		// use oak's root models.
		for (Block block : BuiltInRegistries.BLOCK) {
			if (!Roots.isRootableLog(block)) {
				continue;
			}
			// A null result means at least one of the four variants failed to load, and the whole
			// block is left unwrapped.
			BakedModel[] roots = rootsFor(models, ROOTS, Wood.of(block.defaultBlockState()));
			if (roots == null) {
				continue;
			}
			for (BlockState state : block.getStateDefinition().getPossibleStates()) {
				// Only upright logs get roots.
				if (state.hasProperty(RotatedPillarBlock.AXIS)
						&& state.getValue(RotatedPillarBlock.AXIS)
						!= Direction.Axis.Y) {
					// Skips logs lying along x or z; states without an AXIS property are still
					// wrapped.
					continue;
				}
				ModelResourceLocation modelLocation = BlockModelShaper.stateToModelLocation(state);
				BakedModel original = models.get(modelLocation);
				// Skips states with no baked model, and models already wrapped, so wrappers are
				// never nested.
				if (original == null || original instanceof RootedLogModel) {
					continue;
				}
				models.put(modelLocation, new RootedLogModel(original, roots));
				wrapped++;
			}
		}
		SableTrees.LOGGER.debug("[SableTrees] Roots added to {} log models", wrapped);
		// Runs after the rootable logs, using the roots_rotten_ overlays rather than roots_.
		wrapNotchedLogs(models, ModContent.NOTCHED_LOG.get());
	}

	public static void wrapNotchedLogs(Map<ModelResourceLocation, BakedModel> models, Block notchedLog) {
		for (BlockState state : notchedLog.getStateDefinition().getPossibleStates()) {
			if (!state.getValue(NotchedLogBlock.ROOTED)) {
				continue; // only rooted stumps get the overlay
			}
			// The wood comes from the state's WOOD property, because the one notched log block
			// covers every wood.
			BakedModel[] roots = rootsFor(models, ROOTS_ROTTEN, state.getValue(NotchedLogBlock.WOOD));
			ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
			BakedModel original = models.get(location);
			// States whose overlay set is incomplete or whose own model is missing keep their
			// original model.
			if (roots == null || original == null) {
				continue;
			}
			models.put(location, new RootsOverlayModel(original, roots));
		}
	}

	/**
	 * All or nothing: returns the four models in ROOT_VARIANTS order, or null as soon as one is
	 * missing.
	 */
	private static BakedModel[] rootsFor(Map<ModelResourceLocation, BakedModel> models, String prefix, Wood wood) {
		BakedModel[] roots = new BakedModel[ROOT_VARIANTS.length];
		for (int i = 0; i < ROOT_VARIANTS.length; i++) {
			roots[i] = models.get(rootsModel(prefix, ROOT_VARIANTS[i], wood));
			if (roots[i] == null) return null;
		}
		return roots;
	}

}
