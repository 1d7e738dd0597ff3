// Stand-in for Minecraft's BakedQuad: one face a model draws, told apart by identity.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
