// The host's part, standing in for FML and the game: builds the buses, constructs the mod,
// registers its subscribers, fires the registration and command events, lays ground with a
// natural oak, and lets a player notch and back-cut it, ticking the level until the fall settles.
package example;

import com.mojang.brigadier.CommandDispatcher;
import com.quatetec.sabletrees.SableTrees;
import com.quatetec.sabletrees.client.ClientSetup;
import com.quatetec.sabletrees.fell.FellRules;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.javafmlmod.AutomaticEventSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Vector3d;

public final class SableTreesExample {
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    public static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();

    static {
        System.setProperty("org.slf4j.simpleLogger.log.com.quatetec", "debug");
        ModList.get().mods.addAll(List.of("sable", SableTrees.MOD_ID));
        new SableTrees(MOD_BUS);
        AutomaticEventSubscriber.register(ClientSetup.class, MOD_BUS);
        List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE)
                .forEach(registry -> MOD_BUS.post(new RegisterEvent(registry)));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
    }

    private SableTreesExample() {}

    private static int worlds;

    /** A new world (a dimension of its own) with grass from -8 to 8 at y 63. */
    public static ServerLevel world() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), worlds++ == 0 ? Level.OVERWORLD
                : ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("world_" + worlds)));
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        return level;
    }

    /** A natural oak: a trunk of the given height and a canopy of non-persistent leaves on top. */
    public static void oak(ServerLevel level, BlockPos base, int height) {
        for (int y = 0; y < height; y++) level.setBlock(base.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos top = base.above(height - 1);
        for (int x = -2; x <= 2; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -2; z <= 2; z++) {
                    BlockPos p = top.offset(x, y, z);
                    if (level.getBlockState(p).isAir()) level.setBlock(p, Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);
                }
    }

    /** A survival player at the position, looking along yaw and pitch, holding an iron axe. */
    public static ServerPlayer player(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerPlayer player = new ServerPlayer(level);
        player.setPos(x, y, z);
        player.setRot(yaw, pitch);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        level.addFreshEntity(player);
        return player;
    }

    /** One game tick: the level's tick, then a physics step in which the host reports contacts. */
    public static void tick(ServerLevel level, Runnable contacts) {
        level.tick();
        SubLevelContainer.getContainer(level).physicsSystem().step(0.05, contacts);
    }

    /** Degrees the body's up axis leans from world up. */
    public static double tilt(ServerSubLevel body) {
        Vector3d up = body.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
        return Math.toDegrees(Math.acos(Math.min(1, up.y)));
    }

    /** The player notches the trunk at base from the west and back-cuts it from the east; returns the new body. */
    public static ServerSubLevel fell(ServerLevel level, ServerPlayer player, BlockPos base) {
        player.setPos(base.getX() - 2.5, base.getY(), base.getZ() + 0.5);
        player.setRot(-90, 20);
        player.gameMode.destroyBlock(base);
        player.setPos(base.getX() + 2.5, base.getY(), base.getZ() + 0.5);
        player.setRot(90, 20);
        player.gameMode.destroyBlock(base);
        List<ServerSubLevel> bodies = List.copyOf(SubLevelContainer.getContainer(level).getAllSubLevels());
        return bodies.get(bodies.size() - 1);
    }

    /**
     * Ticks until the body has been still for 60 ticks (at most 400 ticks). No gravity here: the
     * host lands the body on the ground once the mod counts it as lying. False if it never came to rest.
     */
    public static boolean settle(ServerLevel level, ServerSubLevel body) {
        int still = 0;
        for (int t = 1; t <= 400 && still < 60; t++) {
            if (tilt(body) > FellRules.LYING_TILT_DEG) body.linearVelocity.zero();
            tick(level, () -> {});
            still = body.angularVelocity.length() < 0.01 && body.linearVelocity.length() < 0.01 ? still + 1 : 0;
        }
        return still == 60;
    }

    public static void main(String[] args) {
        ServerLevel level = world();
        BlockPos base = new BlockPos(0, 64, 0);
        oak(level, base, 5);
        ServerPlayer player = player(level, 0, 64, 0, 0, 0);
        ServerSubLevel body = fell(level, player, base);
        System.out.println("Notched from the west, back cut from the east: stump " + level.getBlockState(base)
                + ", axe wear " + player.getMainHandItem().getDamageValue());
        System.out.println("The tree is one body of mass " + body.getMassTracker().getMass()
                + ", moving " + body.linearVelocity + " m/s, turning " + body.angularVelocity + " rad/s");

        System.out.println("Came to rest: " + settle(level, body));
        long drops = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity).count();
        var fell = player.getAdvancements().getOrStartProgress(level.getServer().getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath(SableTrees.MOD_ID, "fell")));
        System.out.printf("Settled at %.0f degrees, centre of mass %s; %d leaf drops; advancement fell done: %s%n",
                tilt(body), body.logicalPose().position(), drops, fell.isDone());
    }
}
