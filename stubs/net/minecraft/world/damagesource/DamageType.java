// Stand-in for Minecraft's DamageType: there when a data pack's damage_type file is.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;

public final class DamageType {
    public static DamageType read(JsonObject json) {
        return json == null ? null : new DamageType();
    }
}
