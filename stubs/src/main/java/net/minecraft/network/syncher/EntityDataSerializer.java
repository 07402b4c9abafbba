// Stand-in for net.minecraft.network.syncher.EntityDataSerializer (Minecraft 1.20.1): the value type of a synced entity field.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
