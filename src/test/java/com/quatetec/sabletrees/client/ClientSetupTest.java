/*
 * Checks the mod's client hooks by posting mod-bus and game-bus events into the test harness and
 * inspecting what the handlers registered, replaced or drew. The tests cover three areas: root
 * overlay models wrapped around upright logs, block tints and the chopping block renderer, and the
 * lighting and remeshing of felled tree bodies. Each test takes a fresh server world from
 * SableTreesExample.world(). The Minecraft singleton is shared by all tests, so any client level
 * or player a test installs on it is cleared afterwards.
 */
package com.quatetec.sabletrees.client;

import static example.SableTreesExample.MOD_BUS;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.quatetec.sabletrees.ModContent;
import com.quatetec.sabletrees.block.ChoppingBlockEntity;
import com.quatetec.sabletrees.block.NotchedLogBlock;
import com.quatetec.sabletrees.block.RottenLogBlock;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import example.SableTreesExample;

import java.io.InputStreamReader;
import java.util.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientSetupTest {
	/**
	 * One client instance for the whole class; tests assign its level and player directly.
	 */
	private static final Minecraft MC = Minecraft.getInstance();

	@AfterEach
	void leaveWorld() {
		// Without this reset, a later test would see the ClientLevel and player left by
		// felledBodyTakesWorldLightAndIsRemeshed.
		MC.level = null;
		MC.player = null;
	}

	/**
	 * A model that returns the same one-quad list for every query, with a new quad instance per
	 * call, so the test can tell which placeholder a quad in a combined result came from.
	 */
	private static BakedModel placeholder() {
		List<BakedQuad> quads = List.of(new BakedQuad());
		return (state, side, rand, data, type) -> quads;
	}

	/**
	 * Gives the key under which the baking map stores a block state's model.
	 */
	private static ModelResourceLocation at(BlockState state) {
		return BlockModelShaper.stateToModelLocation(state);
	}

	/**
	 * Fetches the model data for this position first and passes it to getQuads, so a wrapping
	 * model can vary its quads by position; random seed 0 keeps the result fixed.
	 */
	private static List<BakedQuad> quads(BakedModel model, ServerLevel level, BlockPos pos, BlockState state) {
		return model.getQuads(state, null, RandomSource.create(0), model.getModelData(level, pos, state, ModelData.EMPTY), null);
	}

	@Test
	void rootModelsWrapUprightLogsAndRootedNotches() {
		ServerLevel level = SableTreesExample.world();
		Set<ModelResourceLocation> extra = new HashSet<>();
		// The handler must add standalone roots models for oak and for rotten dark oak, and none
		// whose path ends in bf_plum.
		MOD_BUS.post(new ModelEvent.RegisterAdditional(extra));
		ModelResourceLocation rootsB = ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("sabletrees", "block/roots_b_oak"));
		assertTrue(extra.contains(rootsB));
		assertTrue(extra.contains(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("sabletrees", "block/roots_rotten_d_dark_oak"))));
		assertFalse(extra.stream().anyMatch(m -> m.id().getPath().endsWith("bf_plum")));

		Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
		BlockState up = Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
		BlockState rooted = ModContent.NOTCHED_LOG.get().defaultBlockState().setValue(NotchedLogBlock.ROOTED, true);
		List<BlockState> kept = List.of(up.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X),
				Blocks.STRIPPED_OAK_LOG.defaultBlockState(), rooted.setValue(NotchedLogBlock.ROOTED, false));
		// Every key gets a placeholder before the baking result is modified, so the handler has
		// models to wrap; the copy in before keeps the originals for identity checks.
		extra.forEach(m -> models.put(m, placeholder()));
		for (BlockState s : List.of(up, rooted, kept.get(0), kept.get(1), kept.get(2))) models.put(at(s), placeholder());
		Map<ModelResourceLocation, BakedModel> before = new HashMap<>(models);
		MOD_BUS.post(new ModelEvent.ModifyBakingResult(models));

		// A horizontal log, a stripped log and an unrooted notched log must come back as the very
		// same model objects.
		kept.forEach(s -> assertSame(before.get(at(s)), models.get(at(s))));
		assertEquals(RootsOverlayModel.class, models.get(at(rooted)).getClass());
		BakedModel log = models.get(at(up));
		assertInstanceOf(RootedLogModel.class, log);
		BakedQuad bark = before.get(at(up)).getQuads(up, null, null, ModelData.EMPTY, null).get(0);
		BakedQuad root = before.get(rootsB).getQuads(up, null, null, ModelData.EMPTY, null).get(0);
		// The wrapped upright log yields the original bark quad followed by the roots_b quad at y
		// 64, and only the bark quad at y 70.
		assertEquals(List.of(bark, root), quads(log, level, new BlockPos(1, 64, 0), up));
		assertEquals(List.of(bark), quads(log, level, new BlockPos(1, 70, 0), up));
	}

	private static JsonObject json(String path) {
		// Reads a JSON resource from the test classpath under assets/sabletrees; the path is given
		// without the .json suffix.
		return JsonParser.parseReader(new InputStreamReader(ClientSetupTest.class.getResourceAsStream("/assets/sabletrees/" + path + ".json"))).getAsJsonObject();
	}

	@Test
	void tintsAndTheChoppingBlockLog() {
		Map<Block, BlockColor> colors = new HashMap<>();
		MOD_BUS.post(new RegisterColorHandlersEvent.Block(colors));
		BlockState rotten = ModContent.ROTTEN_LOG.get().defaultBlockState().setValue(RottenLogBlock.STAGE, 2);
		// Tint layer 0 gets a colour chosen by rot stage, while any other layer gets -1, meaning
		// untinted; stage 3 and the stump share one value.
		assertEquals(0xB3A88E, colors.get(ModContent.ROTTEN_LOG.get()).getColor(rotten, null, null, 0));
		assertEquals(-1, colors.get(ModContent.ROTTEN_LOG.get()).getColor(rotten, null, null, 1));
		assertEquals(0x7A7058, colors.get(ModContent.ROTTEN_LOG.get()).getColor(rotten.setValue(RottenLogBlock.STAGE, 3), null, null, 0));
		BlockState notched = ModContent.NOTCHED_LOG.get().defaultBlockState().setValue(NotchedLogBlock.DECAY, 3);
		assertEquals(0x968A6F, colors.get(ModContent.NOTCHED_LOG.get()).getColor(notched, null, null, 0));
		Block stump = ModContent.ROTTEN_STUMP.get();
		assertEquals(0x7A7058, colors.get(stump).getColor(stump.defaultBlockState(), null, null, 0));
		// The game asks the handler only for faces whose model sets tint index 0.
		for (Block block : List.of(ModContent.NOTCHED_LOG.get(), ModContent.ROTTEN_LOG.get(), stump)) {
			// Each blockstate variant's model is loaded, and every element must list all six faces
			// with tintindex 0, so the colour handler reaches every face.
			for (JsonElement variant : json("blockstates/" + BuiltInRegistries.BLOCK.getKey(block).getPath()).getAsJsonObject("variants").asMap().values()) {
				String model = ResourceLocation.parse(variant.getAsJsonObject().get("model").getAsString()).getPath();
				for (JsonElement element : json("models/" + model).getAsJsonArray("elements")) {
					Map<String, JsonElement> faces = element.getAsJsonObject().getAsJsonObject("faces").asMap();
					assertEquals(6, faces.size());
					faces.values().forEach(f -> assertEquals(0, f.getAsJsonObject().get("tintindex").getAsInt()));
				}
			}
		}

		Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> renderers = new HashMap<>();
		// Registration fills the map; the chopping block provider is then built with a default
		// context.
		MOD_BUS.post(new EntityRenderersEvent.RegisterRenderers(renderers));
		@SuppressWarnings("unchecked")
		BlockEntityRenderer<ChoppingBlockEntity> renderer = ((BlockEntityRendererProvider<ChoppingBlockEntity>)
				renderers.get(ModContent.CHOPPING_BLOCK_ENTITY.get())).create(new BlockEntityRendererProvider.Context());
		ServerLevel level = SableTreesExample.world();
		BlockPos pos = new BlockPos(0, 64, 0);
		level.setBlock(pos, ModContent.CHOPPING_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
		ChoppingBlockEntity chopper = (ChoppingBlockEntity) level.getBlockEntity(pos);
		// The block renderer records each block it draws; clearing the list first means only this
		// test's draws are counted.
		List<BlockRenderDispatcher.Drawn> drawn = MC.getBlockRenderer().drawn;
		drawn.clear();
		renderer.render(chopper, 0, new PoseStack(), null, 0, 0);
		assertTrue(drawn.isEmpty());
		// Using a stack of three oak logs on the block loads it; the next render must then draw an
		// oak log.
		level.getBlockState(pos).useItemOn(new ItemStack(Items.OAK_LOG, 3), level, null, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
		renderer.render(chopper, 0, new PoseStack(), null, 0, 0);
		assertEquals(Blocks.OAK_LOG.defaultBlockState(), drawn.get(0).state());
		// Pins the transform by one point: the model's (1, 1, 1) corner must land at (0.75, 1.5,
		// 0.75).
		assertEquals(new Vector3f(0.75F, 1.5F, 0.75F), drawn.get(0).pose().transformPosition(new Vector3f(1, 1, 1)));
	}

	/**
	 * Clears the dirty render sections, runs 20 client ticks and returns the sections marked dirty
	 * during them.
	 */
	private static Set<BlockPos> relit() {
		MC.levelRenderer.dirtySections.clear();
		for (int i = 0; i < 20; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
		return Set.copyOf(MC.levelRenderer.dirtySections);
	}

	@Test
	void felledBodyTakesWorldLightAndIsRemeshed() {
		ServerLevel level = SableTreesExample.world();
		BlockPos base = new BlockPos(0, 64, 0);
		SableTreesExample.oak(level, base, 5);
		ServerPlayer player = SableTreesExample.player(level, 0, 64, 0, 0, 0);
		ServerSubLevel body = SableTreesExample.fell(level, player, base);
		BlockPos torch = new BlockPos(1, 65, 0);
		level.setBlock(torch, Blocks.TORCH.defaultBlockState(), Block.UPDATE_ALL);
		MC.level = new ClientLevel(level);

		// Maps the world centre of the block above the stump, (0.5, 65.5, 0.5), into the body's
		// plot coordinates to find the log that stood there.
		Vector3d local = body.logicalPose().transformPositionInverse(new Vector3d(0.5, 65.5, 0.5));
		BlockPos plotLog = BlockPos.containing(local.x, local.y, local.z);
		BlockState log = level.getBlockState(plotLog);
		// LightTexture.pack takes block light then sky light. Block light 2 is raised to 13 for
		// the plot log, which sits next to the torch at (1, 65, 0); a plain world block at the
		// base is left at 2.
		int dim = LightTexture.pack(2, 15);
		assertEquals(LightTexture.pack(13, 15), TreeLighting.adjust(dim, MC.level, log, plotLog));
		assertEquals(dim, TreeLighting.adjust(dim, MC.level, level.getBlockState(base), base));

		MC.player = player;
		player.setPos(300, 64, 0);
		// With the player 300 blocks away nothing is remeshed; once the player is near, the
		// section holding the plot box's minimum corner is dirtied (block to section by >> 4, e.g.
		// 64 >> 4 = 4).
		assertEquals(Set.of(), relit());
		player.setPos(2.5, 64, 0.5);
		BoundingBox3ic b = body.getPlot().getBoundingBox();
		assertTrue(relit().contains(new BlockPos(b.minX() >> 4, b.minY() >> 4, b.minZ() >> 4)));
		// An unchanged body is not remeshed again, but removing the torch changes its light and
		// triggers another remesh.
		assertEquals(Set.of(), relit());
		level.destroyBlock(torch, false);
		assertFalse(relit().isEmpty());
	}
}
