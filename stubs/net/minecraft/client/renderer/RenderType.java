// Stand-in for Minecraft's RenderType: the layer a model's quads are asked for.
package net.minecraft.client.renderer;

public class RenderType {
}
