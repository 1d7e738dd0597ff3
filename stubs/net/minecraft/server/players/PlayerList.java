// Stand-in for Minecraft's PlayerList: the online players of the server's levels.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    public final List<ServerLevel> levels = new ArrayList<>();

    public ServerPlayer getPlayer(UUID id) {
        for (ServerLevel level : levels) for (ServerPlayer p : level.players()) if (p.getUUID().equals(id)) return p;
        return null;
    }
}
