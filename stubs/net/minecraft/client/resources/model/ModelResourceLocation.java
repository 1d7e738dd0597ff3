// Stand-in for Minecraft's ModelResourceLocation: the key a baked model is kept under.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    /** A model loaded by its own id rather than from a blockstate. */
    public static ModelResourceLocation standalone(ResourceLocation id) {
        return new ModelResourceLocation(id, "standalone");
    }
}
