// Stand-in for net.minecraft.world.entity.TraceableEntity (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity m_19749_();
}
