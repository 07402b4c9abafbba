// Stand-in for net.minecraft.client.resources.DefaultPlayerSkin (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");

    /** getDefaultSkin(uuid): one of the two default skins, picked by the id */
    public static ResourceLocation m_118627_(UUID id) {
        return (id.hashCode() & 1) == 1 ? ALEX : STEVE;
    }
}
