// Stand-in for Minecraft's ClientGamePacketListener (no network here).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
