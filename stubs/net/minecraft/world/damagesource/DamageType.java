// Stand-in for Minecraft's DamageType, read from a data pack's damage_type file.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;

public record DamageType(String msgId, float exhaustion) {
    public static DamageType read(JsonObject json) {
        return json == null ? null : new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat());
    }
}
