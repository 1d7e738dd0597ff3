// Stand-in for Sable's ClientSubLevelContainer: the bodies a client sees.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.List;

public class ClientSubLevelContainer extends SubLevelContainer<SubLevel> {
    private final ServerSubLevelContainer server;

    ClientSubLevelContainer(ServerSubLevelContainer server) { this.server = server; }

    @Override
    public Collection<SubLevel> getAllSubLevels() { return List.copyOf(server.getAllSubLevels()); }
}
