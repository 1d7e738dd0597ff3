// Stand-in helper of the server's data pack loading: reads data/<namespace>/<kind>/<path>.json
// from the classpath, as the real server reads the mod's data pack.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

public final class DataFiles {
    private DataFiles() {}

    /** The file's JSON, or null when the data pack has no such file. */
    public static JsonObject read(ResourceLocation id, String kind) {
        String path = "/data/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json";
        try (InputStream in = DataFiles.class.getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
