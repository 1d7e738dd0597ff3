// Stand-in for Minecraft's network Packet (no network here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
