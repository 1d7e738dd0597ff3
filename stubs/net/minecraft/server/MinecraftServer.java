// Stand-in for Minecraft's MinecraftServer: the registries, the advancements and the saved data
// files of its levels (kept in memory across a level's restart).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Map<ResourceKey<Level>, Map<String, CompoundTag>> files = new HashMap<>();
    private final PlayerList playerList = new PlayerList();

    public PlayerList getPlayerList() { return playerList; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public Map<String, CompoundTag> worldFiles(ResourceKey<Level> dimension) {
        return files.computeIfAbsent(dimension, k -> new HashMap<>());
    }
}
