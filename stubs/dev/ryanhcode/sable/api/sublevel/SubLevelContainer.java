// Stand-in for Sable's SubLevelContainer: the bodies of a level. A client level sees the bodies
// of the server level it mirrors.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer<T extends SubLevel> {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.computeIfAbsent(level, ServerSubLevelContainer::new);
    }

    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return new ClientSubLevelContainer(getContainer(level.server));
    }

    /** The server container behind either side's level. */
    public static ServerSubLevelContainer of(Level level) {
        return getContainer(level instanceof ClientLevel client ? client.server : (ServerLevel) level);
    }

    public abstract Collection<T> getAllSubLevels();

    public SubLevel getSubLevel(UUID id) {
        for (SubLevel s : getAllSubLevels()) if (s.getUniqueId().equals(id)) return s;
        return null;
    }
}
