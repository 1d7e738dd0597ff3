package com.quatetec.sabletrees.compat;

import net.neoforged.bus.api.IEventBus;

/** The hook where integrations with other mods register (TreeMods.register, mod-bus listeners). */
public final class Compat {

    private Compat() {
    }

    public static void init(IEventBus modBus) {
        // Nothing to register: the code has no addon TreeMod, and the one other mod it knows of,
        // Bountiful Fares, is only named in Wood, which reads its logs by their ids.
    }
}
