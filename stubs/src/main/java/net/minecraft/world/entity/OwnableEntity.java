// Stand-in for net.minecraft.world.entity.OwnableEntity (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();
}
