// Stand-in for Minecraft's ServerLevel: the level with game time, players, saved data and its
// server. tick() is the host's: it advances time and posts LevelTickEvent.Post.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), null);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.worldFiles(dimension), server.registryAccess());
        server.getPlayerList().levels.add(this);
    }

    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public long getGameTime() { return gameTime; }

    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer && !e.isRemoved()).map(e -> (ServerPlayer) e).toList();
    }

    /**
     * Minecraft's level tick also ticks chunks, blocks and entities, but this only advances time
     * and drops removed entities.
     */
    public void tick() {
        gameTime++;
        entities.removeIf(Entity::isRemoved);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
}
