// Stand-in for Minecraft's MultiBufferSource: where draws go; nothing is drawn here.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
