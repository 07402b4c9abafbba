// Stand-in for com.mojang.authlib.GameProfile (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

/**
 * Equality here is identity, unlike authlib, which compares id and name.
 */
public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + ", properties=" + properties + "]";
    }
}
