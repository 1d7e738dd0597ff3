// Stand-in for Minecraft's ServerAdvancementManager: advancements read from the data packs'
// advancement files.
package net.minecraft.server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> loaded = new HashMap<>();

    public AdvancementHolder get(ResourceLocation id) {
        return loaded.computeIfAbsent(id, k -> {
            // Reads files on first request, not at data pack load.
            JsonObject json = DataFiles.read(k, "advancement");
            return json == null ? null : new AdvancementHolder(k, json.getAsJsonObject("criteria").keySet());
        });
    }
}
