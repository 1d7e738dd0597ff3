// Stand-in for Minecraft's ClientLevel: the level the client shows, mirroring the integrated
// server's level.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), server.registryAccess(), server);
        this.server = server;
    }

    @Override
    public long getGameTime() { return server.getGameTime(); }
}
