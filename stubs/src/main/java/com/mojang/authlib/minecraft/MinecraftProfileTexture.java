// Stand-in for com.mojang.authlib.minecraft.MinecraftProfileTexture (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getUrl() {
        return url;
    }

    public String getMetadata(String key) {
        return metadata == null ? null : metadata.get(key);
    }

    /** The last path segment of the url. */
    public String getHash() {
        int slash = url.lastIndexOf('/');
        return slash < 0 ? url : url.substring(slash + 1);
    }

    public enum Type {
        SKIN,
        CAPE,
        ELYTRA
    }
}
