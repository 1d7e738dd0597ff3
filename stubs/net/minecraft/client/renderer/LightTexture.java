// Stand-in for Minecraft's LightTexture: packed light, block light in bits 4-7, sky in 20-23.
package net.minecraft.client.renderer;

public final class LightTexture {
    private LightTexture() {
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return packedLight >>> 4 & 0xF;
    }

    public static int sky(int packedLight) {
        return packedLight >>> 20 & 0xF;
    }
}
